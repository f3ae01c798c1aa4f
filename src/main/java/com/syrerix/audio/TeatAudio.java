/*
 * Records 16-bit PCM into test.wav on external storage as an 8000 Hz mono WAV file. Opening
 * reserves a 44-byte zeroed header and each write appends samples as little-endian bytes. Closing
 * rewrites the header with sizes taken from writeLen, the running byte count, which includes the
 * header. Calls must come in open, write, close order: writes and close do nothing until open has
 * created the stream, and a second open is refused while one is active.
 */
package com.syrerix.audio;

import android.os.Environment;

import com.syrerix.SyrerixLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TeatAudio {

    private static final String TAG = "SyreRix";

    private final static String RIFF = "RIFF";
    private final static String WAVE = "WAVE";
    private final static String FMT = "fmt ";
    private final static String DATA = "data";

    private static final int HEADER_SIZE = 44;

    private static final String TEST_WAV_FILE_NAME = "test.wav";

    /**
     * Counts every byte written since the last open, header included.
     */
    private static int writeLen;

    private static File recordFile;

    private static FileOutputStream testFileOutputStream;

    public static void testOpenWavRecordFile() {
        if (null != testFileOutputStream) {
            SyrerixLog.e(TAG, "tcp local file handle has been created!");
            return;
        }
        writeLen = 0;
        try {
            recordFile = new File(Environment.getExternalStorageDirectory(), TEST_WAV_FILE_NAME);
            testFileOutputStream = new FileOutputStream(recordFile, false);
            // Placeholder so the audio starts at offset 44; close overwrites it once the length is
            // known.
            testFileOutputStream.write(new byte[HEADER_SIZE]);
            writeLen += HEADER_SIZE;
        } catch (IOException e) {
            // On failure the stream stays null, so later writes and the close are skipped.
            SyrerixLog.e(TAG, "tcp " + e.getMessage());
        }
    }

    public static void testWriteWavFile(short[] audio) {
        if (null == testFileOutputStream) {
            return;
        }
        byte[] pcmBytes = new byte[audio.length * 2];
        for (int i = 0; i < audio.length; i++) {
            // Low byte then high byte, the byte order of WAV sample data.
            pcmBytes[i * 2] = (byte) (audio[i] & 0xFF);
            pcmBytes[i * 2 + 1] = (byte) ((audio[i] & 0xFF00) >> 8);
        }
        try {
            testFileOutputStream.write(pcmBytes);
            writeLen += pcmBytes.length;
        } catch (IOException e) {
            SyrerixLog.e(TAG, "tcp " + e.getMessage());
        }
    }

    public static void testCloseWavRecordFile() {
        if (null == testFileOutputStream) {
            return;
        }
        try {
            testFileOutputStream.close();
            testFileOutputStream = null;
            RandomAccessFile file = new RandomAccessFile(recordFile, "rw");
            file.seek(0);
            byte[] wavHeaderByte = createWavHeaderBytes(8000, (short) 1, (short) 16, 8);
            file.write(wavHeaderByte);
            file.close();
        } catch (IOException e) {
            SyrerixLog.e(TAG, "tcp " + e.getMessage());
        } finally {
            // Runs after createWavHeaderBytes has read writeLen, so resetting it here does not
            // affect the header.
            writeLen = 0;
        }
    }

    private static byte[] createWavHeaderBytes(int sampleRate, short channel, short dataWidth, int bitsPerByte) {
        byte[] riffBuffer = RIFF.getBytes();
        byte[] waveBuffer = WAVE.getBytes();
        byte[] fmtBuffer = FMT.getBytes();
        byte[] dataBuffer = DATA.getBytes();
        // Worked case: with 8000 samples written, writeLen is 16044, so chunkSize is 16036 and
        // totalAudioLen is 16000. blockAlign is 1 * 16 / 8 = 2 bytes and byteRate is 16000.
        int chunkSize = writeLen - 8;
        int fmtFrameSize = 16; // 16或18都有可能
        int totalAudioLen = writeLen - HEADER_SIZE;
        short blockAlign = (short) (channel * dataWidth / bitsPerByte);
        int byteRate = sampleRate * blockAlign;
        // The field order follows the 44-byte RIFF/WAVE layout; the short 1 after the fmt size
        // marks uncompressed PCM.
        return ByteBuffer
                .allocate(HEADER_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(riffBuffer)
                .putInt(chunkSize)
                .put(waveBuffer)
                .put(fmtBuffer)
                .putInt(fmtFrameSize)
                .putShort((short) 1)
                .putShort(channel)
                .putInt(sampleRate)
                .putInt(byteRate)
                .putShort(blockAlign)
                .putShort(dataWidth)
                .put(dataBuffer)
                .putInt(totalAudioLen)
                .array();
    }
}
