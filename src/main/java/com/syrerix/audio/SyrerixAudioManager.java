/*
 * Wraps the system AudioManager behind a lazily created shared instance. It switches routing
 * between the loudspeaker and call-style modes, stores an audio-effect flag, and boosts 16-bit
 * little-endian PCM in place. Init must run first with a Context; until then setSpeakerphoneOn
 * only logs an error and returns.
 */
package com.syrerix.audio;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.syrerix.SyrerixLog;

public class SyrerixAudioManager {

    private static final String TAG = "SyreRix";

    private static SyrerixAudioManager mInstance;

    private AudioManager audioManager;

    private boolean audioEffect;

    private static final int db = 8;

    private final short SHORT_MAX = 32512;

    /**
     * Evaluates as -32768 + (257 << 8) = 33024, which narrows to -32512, so the clamp range is
     * symmetric with SHORT_MAX.
     */
    private final short SHORT_MIN = (short) (Short.MIN_VALUE + ((1 << db) + 1 << db));

    /**
     * Double-checked lazy creation: the lock is taken only while no instance exists yet.
     */
    public static SyrerixAudioManager instance() {
        if (mInstance == null) {
            synchronized (SyrerixAudioManager.class) {
                if (mInstance == null) {
                    mInstance = new SyrerixAudioManager();
                }
            }
        }
        return mInstance;
    }

    public void Init(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            SyrerixLog.e(TAG, "get audio manager fail");
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    }


    public void setSpeakerphoneOn(boolean on) {
        if (audioManager == null) {
            SyrerixLog.e(TAG, "audio manager null");
            return;
        }
        if (on) {
            audioManager.setSpeakerphoneOn(true);
            // Speaker mode also raises STREAM_MUSIC to its maximum; flag 0 sets the volume without
            // showing the volume UI.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        } else {
            audioManager.setSpeakerphoneOn(false);
            // Turning the speaker off selects MODE_IN_COMMUNICATION on API 11 and newer and
            // MODE_IN_CALL below that. The music volume is left as it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }

        }
    }

    public void setAudioEffect(boolean audioEffect) {
        this.audioEffect = audioEffect;
    }

    public boolean isAudioEffect() {
        return this.audioEffect;
    }

    /**
     * 增益扩大
     */
    public void amplifyPCMData(byte[] data) {
        double times = 1.5d; // 扩大倍数
        // Walks the buffer two bytes per sample, so data needs an even length; with an odd length
        // getShort reads past the end.
        for (int i = 0; i < data.length; i += 2) {
            // The cast truncates toward zero. For example, 30000 becomes 45000 and is then clamped
            // to 32512, while -3 becomes -4.5 and then -4.
            int volume = (int) (getShort(data, i) * times);
            // Keeps every written sample within plus or minus 32512; the product is clamped
            // before it is narrowed, so a loud sample does not wrap.
            if (volume < SHORT_MIN) {
                volume = SHORT_MIN;
            } else if (volume > SHORT_MAX) {
                volume = SHORT_MAX;
            }
            data[i] = (byte) (volume & 0xff);
            data[i + 1] = (byte) (volume >> 8 & 0xff);
        }
    }

    /**
     * The low byte comes first and only the high byte keeps its sign, so 0xFF, 0x7F reads as
     * 32767.
     */
    private short getShort(byte[] array, int index) {
        return (short) ((array[index] & 0xff) | (array[index + 1] << 8));
    }
}
