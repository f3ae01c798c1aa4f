/*
 * Checks three audio paths. TeatAudio's WAV recording writes an 8 kHz mono 16-bit file and ignores
 * writes after close. The manager's gain raises samples by half and clamps without wrapping.
 * SyrerixAudioPlayer writes to an AudioTrack only between init and release.
 */
package com.syrerix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class SyrerixAudioTest {

    @Test
    public void recordedSamplesBecomeAnEightKilohertzWav() throws Exception {
        // Order matters here: open, two writes, close, and then one more write that must not reach
        // the file.
        TeatAudio.testOpenWavRecordFile();
        TeatAudio.testWriteWavFile(new short[]{1, -2, 300});
        TeatAudio.testWriteWavFile(new short[]{-32768});
        TeatAudio.testCloseWavRecordFile();
        TeatAudio.testWriteWavFile(new short[]{5});

        try (AudioInputStream wav = AudioSystem.getAudioInputStream(
                new File(Environment.getExternalStorageDirectory(), "test.wav"))) {
            AudioFormat format = wav.getFormat();
            assertEquals(8000f, format.getSampleRate(), 0f);
            assertEquals(1, format.getChannels());
            assertEquals(16, format.getSampleSizeInBits());
            // 3 + 1 samples make 4 frames; the sample written after close is not among them.
            assertEquals(4, wav.getFrameLength());
            // Little-endian bytes: 1 gives 1,0; -2 (0xFFFE) gives -2,-1; 300 (0x012C) gives 44,1;
            // -32768 (0x8000) gives 0,-128.
            assertArrayEquals(new byte[]{1, 0, -2, -1, 44, 1, 0, -128}, wav.readAllBytes());
        }
    }

    @Test
    public void gainRaisesSamplesByHalfAndClampsLoudOnesWithoutWrapping() {
        // Little-endian pairs: {100,0} is 100, {0,100} is 25600, and {0,-100} (0x9C00) is -25600.
        byte[] pcm = {100, 0, 0, 100, 0, -100}; // 100, 25600, -25600
        SyrerixAudioManager.instance().amplifyPCMData(pcm);
        // 100 × 1.5 = 150, which is the bytes -106,0. ±38400 does not fit in a short, so the
        // result stays at ±32512 (0x7F00 and 0x8100) and never wraps to the other sign.
        assertArrayEquals(new byte[]{-106, 0, 0, 127, 0, -127}, pcm); // 150, 32512, -32512
    }

    @Test
    public void playerWritesOnlyWhileItHasATrack() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener collects the bytes written to any AudioTrack during the test.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> played.writeBytes(audio);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // Before init there is no track, so this write is dropped.
            SyrerixAudioPlayer.playWithData(new byte[]{9, 9}, 0, 2);
            SyrerixAudioPlayer.init();
            // The same track is stopped and then started again.
            SyrerixAudioPlayer.stop();
            SyrerixAudioPlayer.start();
            // Offset 1 and length 2 select {2,3}, the only bytes expected at the end.
            SyrerixAudioPlayer.playWithData(new byte[]{1, 2, 3, 4}, 1, 2);
            SyrerixAudioPlayer.release();
            // After release the write is dropped again.
            SyrerixAudioPlayer.playWithData(new byte[]{9, 9}, 0, 2);
        } finally {
            // The listener is static in the shadow, so it is removed even if a step throws.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        assertArrayEquals(new byte[]{2, 3}, played.toByteArray());
    }
}
