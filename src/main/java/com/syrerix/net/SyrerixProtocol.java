/*
 * Models one frame of a little-endian binary protocol and converts it to and from Netty buffers.
 * Each frame is a 20-byte header followed by the payload: a 4-byte payload length, a 2-byte
 * command, a message flag byte, a deal flag byte, an 8-byte forward ID and a 4-byte package ID.
 * The static factories fill every header field for outgoing JSON control, PCM audio, ping and
 * heartbeat frames. Proto2ByteBuf writes any instance in header order, and ByteBuf2Proto parses
 * one frame back, returning null on short or inconsistent input. Instances sort by package ID.
 */
package com.syrerix.net;

import com.syrerix.SyrerixLog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Locale;

public class SyrerixProtocol implements Comparable<SyrerixProtocol>{

    private static final String TAG = "SyreRix";

    /**
     * The length field sits at byte 0 and is 4 bytes long; 16 is the number of header bytes after
     * it (2+1+1+8+4), so a frame spans 4 + 16 + payloadLen bytes, e.g. 20 bytes for an empty
     * heartbeat.
     */
    public static final int LEN_FIELD_OFFSET = 0;
    public static final int LEN_FIELD_LEN = 4;
    public static final int LEN_ADJUSTMENT = 16;
    /**
     * Initial capacity of the buffer Proto2ByteBuf allocates; larger frames still fit because an
     * unpooled heap buffer grows as it is written.
     */
    public static final int AUDIO_BUFFER_SIZE = 2048;
    public static final int FRAME_SIZE_PCM_A_LAW = 160;
    public static final int MAX_BUF_SIZE = 1024*4;
    public static final int MJPEG_PADDING_LENGTH = 5;
    public static final int MJPEG_TAIL_OFFSET = 4;

    /**
     * Deal flag 0 marks frames sent with the default forward ID, and 1 marks frames sent with a
     * caller-supplied ID; heartbeats keep 1 even when they fall back to the default ID.
     */
    private static final byte DEAL_FLAG_0 = 0;
    private static final byte DEAL_FLAG_1 = 1;
    private static final byte DEAL_FLAG_FF = (byte)0xff;
    private static final byte DEFAULT_MSG_FLAG = (byte)0x00;
    /**
     * Eight ASCII characters, which fill the fixed 8-byte forward-ID slot exactly.
     */
    private static final String DEFAULT_FORWARD_ID = "00000000";
    private static final int DEFAULT_PKG_ID = 0;

    /**
     * Values of the 2-byte cmd header field; the factories here produce only JSON, PCM, ping and
     * heartbeat frames.
     */
    public static final short PROTOCOL_CMD_JSON       = 0;
    public static final short PROTOCOL_CMD_JPEG       = 1;
    public static final short PROTOCOL_CMD_RGB        = 2;
    public static final short PROTOCOL_CMD_AAC        = 3;
    public static final short PROTOCOL_CMD_PCM        = 4;
    public static final short PROTOCOL_CMD_RAW        = 5;
    public static final short PROTOCOL_CMD_G711       = 6;
    public static final short PROTOCOL_CMD_AVI        = 7;
    public static final short PROTOCOL_CMD_XML        = 8;   /* Xml协议   */
    public static final short PROTOCOL_CMD_HEARTBEAT  = 100;   /* 心跳   */
    public static final short PROTOCOL_CMD_PING       = 101;   /* 发送Device Id  */
    public static final short PROTOCOL_CMD_PONG       = 102;   /* 回复Device Ping */

    public static final int CODE_2S_REGISTER_REQ       = 100; /* device注册  */
    public static final int CODE_S2_REGISTER_RSP      = 101; /* device注册应答  */
    public static final int CODE_S2_DEVICE_STATUS     = 53;
    public static final int CODE_C2S_NAT_REQ           = 10;  /* 穿透请求  */

    public static final int CODE_D2S_NAT_RSP           = 12;  /* 穿透响应  */
    public static final int CODE_S2D_NAT_REQ           = 11;  /* 穿透请求  */
    public static final int CODE_C2S_UDP_REQ           = 20;  /* udp穿透请求  */
    public static final int CODE_S2C_UDP_RSP           = 21;  /* udp穿透响应  */
    public static final int CODE_C2S_FORWARD_ID_REQ    = 30; /* ID角色注册请求  */
    public static final int CODE_S2C_FORWARD_ID_RSP    = 31; /* ID角色注册响应  */

    public static final int CODE_S2C_DEV_INFO_RSP      = 13;
    public static final int CODE_C2S_SDCARD_FORWARD_ID = 36; /* ID角色注册请求  */
    public static final int CODE_S2C_SDCARD_FORWARD_ID = 37; /* ID角色注册响应  */
    public static final int CODE_D2C_FORWARD_ID_FAIL   = 44; /* ID角色数据传输失败  */

    public static final int CODE_C2S_NEW_REGISTER_FORWARD = 110; /* 新的ID注册请求  */
    public static final int CODE_S2C_NEW_REGISTER_FORWARD = 111; /* 新的ID注册响应  */

    public static final int CODE_C2D_PROBE_REQ         = 50; /* P2P探测  */
    public static final int CODE_D2C_PROBE_RSP         = 51; /* P2P探测应答  */

    public static final int CODE_2S_ONLINE             = 52; /* device在线通知  */

    public static final int CODE_C2D_TIMESTAMP          = 54; /* 设置时间戳 */
    public static final int CODE_D2C_TIMESTAMP          = 55; /* 时间戳响应  */

    /* 104-读取目录下所有的照片,105-读取目录下所有的avi视频文件,106-读取目录下所有的avi视频文件和照片,107-相册网页版，获取录像节点时间 */


    /* cmd */
    public final static int CODE_FORWARD_CLOSE_A_CLOSE_V =       0;
    public final static int CODE_FORWARD_OPEN_A_CLOSE_V =        1;
    public final static int CODE_FORWARD_CLOSE_A_OPEN_V =        2;
    public final static int CODE_FORWARD_OPEN_A_OPEN_V =         3;
    public final static int CODE_REQ_DEV_BASE_INFO        =      4;
    public final static int CODE_RSP_DEV_BASE_INFO        =      5;
    public final static int CODE_FORWARD_DYNAMIC_SPEED    =      6;
    public final static int CODE_CMD_FORWARD              =     301; /* 转发 */
    public final static int CODE_CMD_REQ_ALL_SDCARD_CONFIG =    400;
    public final static int CODE_CMD_RSP_ALL_SDCARD_CONFIG =    401;
    public final static int CODE_CMD_REQ_SDCARD_CONFIG   =      402;
    public final static int CODE_CMD_RSP_SDCARD_CONFIG   =      403;
    public final static int CODE_CMD_REQ_SDCARD_AVI      =      404;
    public final static int CODE_CMD_RSP_SDCARD_AVI      =      405;

    public final static int CODE_D2C_ALL_PICTURE =              104;
    public final static int CODE_D2C_ALL_AVIS =                 105;
    public final static int CODE_D2C_ALL_PIC_AVI =              106;
    public final static int CODE_D2C_ALL_AVI_VIDEO_TIME_NODE =  107;

    public static final int STATUS_CODE_OFFLINE = 0;
    public static final int STATUS_CODE_ONLINE = 1;
    public static final int STATUS_CODE_SUCCESS = 200;
    public static final int STATUS_CODE_DEV_OFFLINE = 400;
    public static final int STATUS_CODE_FAILURE = 500;

    /**
     * Header fields in wire order; payloadLen is written exactly as stored, so it must equal
     * payload.length for the frame to parse back.
     */
    private int payloadLen;
    private short cmd;
    private byte msgFlag;
    private byte dealFlag;
    private byte[] forwardId;
    private int pkgId;
    private byte[] payload;

    @Override
    public String toString(){
        // Flags print as two-digit hex; forwardId must already be set, because it is decoded to
        // text with the platform default charset.
        return "SyrerixProtocol:" + String.format(Locale.getDefault(),"payloadLen:%d,cmd:%d,msgFlag:0x%02x,dealFlag:0x%02x,forwardId:%s,pkgId:%d",
                payloadLen, cmd, msgFlag, dealFlag, new String(forwardId), pkgId);
    }

    @Override
    public int compareTo(SyrerixProtocol o) {
        // Sorts ascending by pkgId: comparing package 3 with package 5 gives -2, so package 3
        // comes first.
        return this.getPkgId() - o.getPkgId();
    }

    public int getPayloadLen() {
        return payloadLen;
    }

    public void setPayloadLen(int payloadLen) {
        this.payloadLen = payloadLen;
    }

    public short getCmd() {
        return cmd;
    }

    public void setCmd(short cmd) {
        this.cmd = cmd;
    }

    public byte getMsgFlag() {
        return msgFlag;
    }

    public void setMsgFlag(byte msgFlag) {
        this.msgFlag = msgFlag;
    }

    public byte getDealFlag() {
        return dealFlag;
    }

    public void setDealFlag(byte dealFlag) {
        this.dealFlag = dealFlag;
    }

    public byte[] getForwardId() {
        return forwardId;
    }

    public void setForwardId(byte[] forwardId) {
        this.forwardId = forwardId;
    }

    public int getPkgId() {
        return pkgId;
    }

    public void setPkgId(int pkgId) {
        this.pkgId = pkgId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Builds a JSON control frame with package ID 0; payloadLen counts bytes encoded in the
     * platform default charset, not characters, so non-ASCII text gives a length larger than
     * jsonStr.length().
     */
    public static SyrerixProtocol NewControlProtoObj(String jsonStr,String newId){
        SyrerixProtocol naxProtoObj = new SyrerixProtocol();
        naxProtoObj.cmd = PROTOCOL_CMD_JSON;
        naxProtoObj.payloadLen  = jsonStr.getBytes().length;
        naxProtoObj.msgFlag = DEFAULT_MSG_FLAG;
        // A null or empty ID selects deal flag 0 and the default ID; any other ID is sent as its
        // raw bytes without a length check, while the reader always consumes exactly 8, so the ID
        // must encode to 8 bytes.
        if((newId == null)||(newId.isEmpty())) {
            naxProtoObj.dealFlag = DEAL_FLAG_0;
            naxProtoObj.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }else{
            naxProtoObj.dealFlag = DEAL_FLAG_1;
            naxProtoObj.forwardId = newId.getBytes();
        }
        naxProtoObj.pkgId = DEFAULT_PKG_ID;
        naxProtoObj.payload =  jsonStr.getBytes();
        return naxProtoObj;
    }

    /**
     * Builds a PCM audio frame; the caller's array becomes the payload without copying, and pkgId
     * is used as given, so package numbering is up to the caller.
     */
    public static SyrerixProtocol NewPcmProtoObj(byte[] pcm,String newId,int pkgId){
        SyrerixProtocol naxProtoObj = new SyrerixProtocol();
        naxProtoObj.cmd = PROTOCOL_CMD_PCM;
        naxProtoObj.payloadLen  = pcm.length;
        naxProtoObj.msgFlag = DEFAULT_MSG_FLAG;
        if((newId == null)||(newId.isEmpty())) {
            naxProtoObj.dealFlag = DEAL_FLAG_0;
            naxProtoObj.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }else{
            naxProtoObj.dealFlag = DEAL_FLAG_1;
            naxProtoObj.forwardId = newId.getBytes();
        }
        naxProtoObj.pkgId = pkgId;
        naxProtoObj.payload =  pcm;
        return naxProtoObj;
    }
    /**
     * Builds a ping with an empty payload whose forward-ID slot carries the device ID itself.
     */
    public static SyrerixProtocol NewPingProtoObj(String dev_id){
        SyrerixProtocol naxProtoObj = new SyrerixProtocol();
        naxProtoObj.cmd = PROTOCOL_CMD_PING;
        naxProtoObj.payloadLen  = 0;
        naxProtoObj.msgFlag = DEFAULT_MSG_FLAG;
        if((dev_id == null)||(dev_id.isEmpty())) {
            naxProtoObj.dealFlag = DEAL_FLAG_0;
            naxProtoObj.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }else{
            naxProtoObj.dealFlag = DEAL_FLAG_1;
            naxProtoObj.forwardId = dev_id.getBytes();
        }
        naxProtoObj.pkgId = DEFAULT_PKG_ID;
        naxProtoObj.payload = new byte[0];
        return naxProtoObj;
    }

    public static SyrerixProtocol NewHeartBeatProtoObj(String newId){
        SyrerixProtocol naxProtoObj = new SyrerixProtocol();
        naxProtoObj.payloadLen = 0;
        naxProtoObj.cmd = PROTOCOL_CMD_HEARTBEAT;
        naxProtoObj.msgFlag = DEFAULT_MSG_FLAG;
        if((newId == null)||(newId.isEmpty())) {
            naxProtoObj.dealFlag = DEAL_FLAG_0;
            naxProtoObj.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }else{
            naxProtoObj.dealFlag = DEAL_FLAG_1;
            final int forward_len = 8;
            // The check counts characters: an ID that is not 8 characters long is replaced by the
            // default ID while deal flag stays 1, so a 6-character ID sends "00000000" with flag
            // 1.
            if(forward_len != newId.length()) {
                naxProtoObj.forwardId = DEFAULT_FORWARD_ID.getBytes();
            }else{
                naxProtoObj.forwardId = newId.getBytes();
            }
        }
        naxProtoObj.pkgId = DEFAULT_PKG_ID;
        naxProtoObj.payload = new byte[0];
        return naxProtoObj;
    }

    /**
     * Writes the header and then the payload, with multi-byte fields little-endian; e.g. a default
     * heartbeat produces 20 bytes, with cmd 100 written as 0x64 0x00. The returned buffer starts
     * at reader index 0 and is not released here.
     */
    public static ByteBuf Proto2ByteBuf(SyrerixProtocol naxProtoObj){
        ByteBuf buf = Unpooled.buffer(AUDIO_BUFFER_SIZE);
        buf.writeIntLE(naxProtoObj.getPayloadLen());
        buf.writeShortLE(naxProtoObj.getCmd());
        buf.writeByte(naxProtoObj.getMsgFlag());
        buf.writeByte(naxProtoObj.getDealFlag());
        buf.writeBytes(naxProtoObj.getForwardId());
        buf.writeIntLE(naxProtoObj.getPkgId());
        buf.writeBytes(naxProtoObj.getPayload());
        return buf;
    }

    /**
     * Parses one frame starting at the reader index and, on success, advances it by 20 plus
     * payloadLen; any bytes after the payload stay unread for the caller.
     */
    public static SyrerixProtocol ByteBuf2Proto(final ByteBuf byteBuf) {
        final SyrerixProtocol naxProtoObj = new SyrerixProtocol();
        try {
            // If fewer than 20 header bytes remain, one of these reads throws
            // IndexOutOfBoundsException and the method returns null, with the reader index already
            // moved past the bytes read.
            naxProtoObj.setPayloadLen(byteBuf.readIntLE());
            naxProtoObj.setCmd(byteBuf.readShortLE());
            naxProtoObj.setMsgFlag(byteBuf.readByte());
            naxProtoObj.setDealFlag(byteBuf.readByte());

            // The forward ID is read as exactly 8 bytes, the same size as DEFAULT_FORWARD_ID.
            byte[] forwardId = new byte[8];
            byteBuf.readBytes(forwardId);
            naxProtoObj.setForwardId(forwardId);
            naxProtoObj.setPkgId(byteBuf.readIntLE());

            int payloadLen = naxProtoObj.getPayloadLen();
            // Rejects a negative length, such as wire bytes FF FF FF FF read as -1, and any length
            // larger than the bytes left, so the payload array is never sized beyond the data
            // present.
            if (payloadLen < 0 || payloadLen > byteBuf.readableBytes()) {
                SyrerixLog.e(TAG, "ByteBuf2Proto error: invalid payloadLen " + payloadLen);
                return null;
            }
            byte[] content = new byte[payloadLen];
            byteBuf.readBytes(content);
            naxProtoObj.setPayload(content);

        } catch (IndexOutOfBoundsException exception) {
            SyrerixLog.e(TAG, "ByteBuf2Proto error:"+exception.getMessage());
            return null;
        }
        return naxProtoObj;
    }

}
