/*
 * Converts between 16-bit little-endian PCM and 8-bit A-law bytes, with one code byte for each
 * sample. The encoder reads samples through a little-endian ByteBuffer and passes each one to
 * linear2alaw. linear2alaw finds the sample's segment with search over seg_end. The decoder
 * reverses this through alaw2linear and writes little-endian shorts. The encoder prints the stack
 * trace and returns null if the input ends in the middle of a sample.
 */
package com.syrerix.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class G711Codec {

    final private static int SIGN_BIT = 0x80;
    final private static int QUANT_MASK = 0xf;
    final private static int SEG_SHIFT = 4;
    final private static int SEG_MASK = 0x70;

    /**
     * Upper bound of each of the eight segments: segment n covers magnitudes up to seg_end[n].
     */
    static short[] seg_end = {
            0xFF,
            0x1FF,
            0x3FF,
            0x7FF,
            0xFFF,
            0x1FFF,
            0x3FFF,
            0x7FFF
    };

    /**
     * Linear scan that returns the index of the first entry not below val, or size when val is
     * above all of them.
     */
    private static short search(short val, short[] table, short size) {
        short i;

        for (i = 0; i < size; i++) {
            if (val <= table[i])
                return i;
        }
        return size;
    }

    private static byte linear2alaw(short pcm_val) {
        short mask;
        short seg;
        char aval;

        // Both masks flip alternate bits, and 0xD5 also sets bit 0x80, so positive samples encode
        // with the top bit set.
        if (pcm_val >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            pcm_val = (short) (-pcm_val - 1);
            if (pcm_val < 0)
                pcm_val = 32767;
        }

        seg = search(pcm_val, seg_end, (short) 8);

        if (seg >= 8) {
            return ((byte) (0x7F ^ mask));
        } else {
            // Worked case: 1000 falls in segment 2 (up to 0x3FF), so aval is 0x20 | ((1000 >> 5) &
            // 0xF) = 0x2F, and 0x2F ^ 0xD5 gives 0xFA.
            aval = (char) (seg << SEG_SHIFT);
            if (seg < 2)
                aval |= (pcm_val >> 4) & QUANT_MASK;
            else
                aval |= (pcm_val >> (seg + 3)) & QUANT_MASK;
            return ((byte) (aval ^ mask));
        }
    }


    public static byte[] G711aEncoder(byte[] pcm, int offset, int pcm_size) {
        // With an odd pcm_size the last getShort underflows, which lands in the catch and returns
        // null.
        byte[] code = new byte[pcm_size / 2];

        ByteBuffer bf = ByteBuffer.wrap(pcm, offset, pcm_size);
        bf.order(ByteOrder.LITTLE_ENDIAN);

        int i = 0;
        try {
            while (bf.hasRemaining()) {
                code[i++] = linear2alaw(bf.getShort());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return code;
    }

    public static byte[] G711aDecoder(byte[] code, int offset, int code_size) {

        ByteBuffer bf = ByteBuffer.wrap(code, offset, code_size);
        byte[] pcm = new byte[code_size * 2];
        ByteBuffer wf = ByteBuffer.wrap(pcm);
        wf.order(ByteOrder.LITTLE_ENDIAN);
        try {
            while (bf.hasRemaining()) {
                wf.putShort(alaw2linear(bf.get()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return pcm;
    }

    private static short alaw2linear(byte a_val) {
        short t;
        short seg;

        // Removing the encoder's mask from 0xFA gives 0xAF, which is mantissa 15 and segment 2. So
        // t = 240 + 0x108 = 504, shifted left once to 1008, and it is returned positive because
        // bit 0x80 is set.
        a_val ^= 0x55;

        t = (short) ((a_val & QUANT_MASK) << 4);
        seg = (short) ((a_val & SEG_MASK) >> SEG_SHIFT);
        switch (seg) {
            case 0:
                t += 8;
                break;
            case 1:
                t += 0x108;
                break;
            default:
                t += 0x108;
                t <<= seg - 1;
                break;
        }
        return ((a_val & SIGN_BIT) != 0 ? t : (short) (-t));
    }

}
