/*
 * Round-trips SyrerixProtocol frames through Netty ByteBufs. Each frame is a 20-byte header
 * followed by the payload, with the payload length as the first little-endian int. Frames that are
 * short or whose length field does not fit are refused with null. The deal flag and forward id
 * depend on whether a forward id was given.
 */
package com.syrerix.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.Test;

public class SyrerixProtocolTest {

    @Test
    public void frameSurvivesTheWireWithItsForwardId() {
        SyrerixProtocol sent = SyrerixProtocol.NewControlProtoObj("{\"code\":30}", "AB12CD34");
        ByteBuf wire = SyrerixProtocol.Proto2ByteBuf(sent);
        // The header is 20 bytes, and its first 4 bytes carry the payload length in little-endian
        // order.
        assertEquals(20 + sent.getPayloadLen(), wire.readableBytes());
        assertEquals(sent.getPayloadLen(), wire.getIntLE(0));

        SyrerixProtocol got = SyrerixProtocol.ByteBuf2Proto(wire);
        assertEquals(SyrerixProtocol.PROTOCOL_CMD_JSON, got.getCmd());
        // Giving a forward id sets the deal flag to 1 and carries the id intact.
        assertEquals(1, got.getDealFlag());
        assertEquals("AB12CD34", new String(got.getForwardId()));
        assertEquals("{\"code\":30}", new String(got.getPayload()));

        // A PCM frame with a null forward id and package id 7.
        SyrerixProtocol plain = SyrerixProtocol.ByteBuf2Proto(
                SyrerixProtocol.Proto2ByteBuf(SyrerixProtocol.NewPcmProtoObj(new byte[]{1, 2}, null, 7)));
        // Without a forward id, the deal flag is 0 and the id reads as eight '0' characters.
        assertEquals(0, plain.getDealFlag());
        assertEquals("00000000", new String(plain.getForwardId()));
        assertEquals(7, plain.getPkgId());
        assertArrayEquals(new byte[]{1, 2}, plain.getPayload());
    }

    @Test
    public void shortOrLyingFramesAreRefused() {
        // 19 bytes is one short of a header.
        assertNull(SyrerixProtocol.ByteBuf2Proto(Unpooled.wrappedBuffer(new byte[19])));

        ByteBuf tooLong = SyrerixProtocol.Proto2ByteBuf(SyrerixProtocol.NewPingProtoObj(null));
        // The length field is overwritten with 1, so it no longer matches the bytes of the frame
        // and decoding returns null.
        tooLong.setIntLE(0, 1);
        assertNull(SyrerixProtocol.ByteBuf2Proto(tooLong));

        ByteBuf negative = SyrerixProtocol.Proto2ByteBuf(SyrerixProtocol.NewPingProtoObj(null));
        // A negative length is refused rather than used as a size.
        negative.setIntLE(0, -1);
        assertNull(SyrerixProtocol.ByteBuf2Proto(negative));
    }

    @Test
    public void heartbeatKeepsOnlyAnEightCharacterForwardId() {
        // A five-character id is dropped and replaced by eight '0's; an id of exactly eight
        // characters is kept.
        assertEquals("00000000", new String(SyrerixProtocol.NewHeartBeatProtoObj("short").getForwardId()));
        assertEquals("ABCDEFGH", new String(SyrerixProtocol.NewHeartBeatProtoObj("ABCDEFGH").getForwardId()));
    }
}
