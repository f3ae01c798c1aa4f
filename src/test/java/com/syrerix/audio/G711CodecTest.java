/*
 * Encodes 16-bit little-endian PCM to G.711 A-law at one byte per sample, then decodes it back
 * within a per-sample tolerance. A byte count that cannot hold whole samples is refused with null.
 */
package com.syrerix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class G711CodecTest {

    @Test
    public void aLawRoundTripStaysWithinOneQuantisationStep() {
        // Includes both extremes of a short, -32768 and 32767.
        short[] samples = {0, 1000, -1000, 12000, -32768, 32767};
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) {
            pcm.putShort(s);
        }

        byte[] code = G711Codec.G711aEncoder(pcm.array(), 0, pcm.capacity());
        assertEquals(samples.length, code.length);
        // Pins the encoded byte for the sample 1000.
        assertEquals((byte) 0xFA, code[1]);

        ByteBuffer back = ByteBuffer.wrap(G711Codec.G711aDecoder(code, 0, code.length)).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) {
            // The tolerance is the larger of 16 and |s|/16. For example, 12000 allows 750 and 1000
            // allows 62.
            int step = Math.max(16, Math.abs(s) / 16);
            assertTrue("sample " + s, Math.abs(back.getShort() - s) <= step);
        }
    }

    @Test
    public void oddByteCountIsRefused() {
        // Three bytes cannot hold whole 16-bit samples.
        assertNull(G711Codec.G711aEncoder(new byte[3], 0, 3));
    }
}
