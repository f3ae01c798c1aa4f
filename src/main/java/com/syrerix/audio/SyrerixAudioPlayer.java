/*
 * Plays 16-bit mono PCM at 8000 Hz through one AudioTrack held in a static field that all callers
 * share. init creates the track in stream mode and starts it at once. start and stop toggle
 * playback and skip the call when the track is already in that state. playWithData writes raw
 * bytes, and release tears the track down so a later init can build a new one. Every method except
 * init logs and returns when no track exists.
 */
package com.syrerix.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.syrerix.SyrerixLog;

public class SyrerixAudioPlayer {

    private static final String TAG = "SyreRix";

    private static AudioTrack audioTrack;

    public static void init() {
        if (audioTrack != null) {
            return;
        }
        try {
            final int minbuffer = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            SyrerixLog.d(TAG, "audio AudioTrack min buffer size:" + minbuffer);
            // The buffer is four times the minimum size the platform reports for this format.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 4 * minbuffer, AudioTrack.MODE_STREAM);
            audioTrack.play();
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG, "audio init() " + e.getMessage());
        }
    }

    public static void release() {
        if (null == audioTrack) {
            SyrerixLog.d(TAG, "audio AudioTrack instance null");
            return;
        }
        try {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            // The field is cleared only after all three calls succeed. If one of them throws, the
            // reference stays set and init will not build a new track.
            audioTrack = null;
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG, "audio release() " + e.getMessage());
        }
    }

    public static void start() {
        if (null == audioTrack) {
            SyrerixLog.d(TAG, "audio AudioTrack instance null");
            return;
        }
        if (AudioTrack.PLAYSTATE_PLAYING == audioTrack.getPlayState()) {
            SyrerixLog.d(TAG, "audio AudioTrack already playing");
            return;
        }
        try {
            audioTrack.play();
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG, "audio start() " + e.getMessage());
        }
    }

    public static void stop() {
        if (null == audioTrack) {
            SyrerixLog.d(TAG, "audio AudioTrack instance null");
            return;
        }
        if (AudioTrack.PLAYSTATE_STOPPED == audioTrack.getPlayState()) {
            SyrerixLog.d(TAG, "audio AudioTrack already stopped");
            return;
        }
        try {
            audioTrack.stop();
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG, "audio stop() " + e.getMessage());
        }
    }

    public static void playWithData(byte[] buff, int offset, int length) {
        if (null == audioTrack) {
            SyrerixLog.d(TAG, "audio AudioTrack instance null");
            return;
        }
        // No length or state check is made here; buff, offset and length go to AudioTrack.write as
        // given.
        audioTrack.flush();
        audioTrack.write(buff, offset, length);
    }
}
