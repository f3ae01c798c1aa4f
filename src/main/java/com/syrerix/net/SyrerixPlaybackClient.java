/*
 * Runs the client side of a playback session over three links: a TCP control link to a server, one
 * UDP socket for public address discovery, device probes and pings, and a second TCP link that
 * carries SD card configs, XML blocks and AVI file blocks. connectPlayback opens the control link,
 * and each JSON reply handled in processTcpInstruction starts the next step: register, UDP public
 * address requests, device info, direct or forwarded probing, device status, SD card forward id,
 * and finally the SD card link and its config request. Repeating UDP sends run as fixed-rate tasks
 * on tcpLoop while their replies arrive on udpLoop, so the task futures are shared across event
 * loop threads. AVI blocks are written to a caller-supplied stream on a HandlerThread.
 * disconnectPlayback undoes the session in a fixed order: SD card link, AVI writer, an offline
 * notice, then both loops.
 */
package com.syrerix.net;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixCode;
import com.syrerix.SyrerixDevice;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixLog;
import com.syrerix.bean.SyrerixControlBean;
import com.syrerix.callbacks.PlaybackConnectListener;
import com.syrerix.callbacks.SdcardConfigListener;
import com.syrerix.callbacks.SdcardMediaListener;
import com.syrerix.config.SyrerixSdCardConfigParser;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;
import io.netty.util.concurrent.ScheduledFuture;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Holds all session state in plain fields shared by Netty handlers, scheduled tasks and the AVI
 * thread; one instance serves one session at a time, because connectPlayback refuses to run while
 * tcpLoop is set.
 */
public class SyrerixPlaybackClient {

    private static final String TAG = "SyrerixNet";
    /**
     * Pipeline names for the two processors and the idle handler; they are only used as names in
     * addLast.
     */
    private static final String TCP_CHANNEL_HANDLER_PROTO_PROCESSOR = "TcpProtoProcessor";
    private static final String TCP_CHANNEL_HANDLER_HEART_BEAT = "HeartBeat";
    private static final String UDP_CHANNEL_HANDLER_PROTO_PROCESSOR = "UdpProtoProcessor";

    /**
     * connectCount reaches this value on the third failed connect in a row; the listener then gets
     * RT_CODE_SERVER_CONNECT_TIMEOUT and the count resets, while the first two failures retry at
     * once.
     */
    private static final int TCP_MAX_CONNECT = 3;
    /**
     * Connect timeout in milliseconds, used for both the control link and the SD card link.
     */
    private static final int TCP_NET_CONNECT_TIMEOUT = 3000;
    /**
     * Delay before a register or forward id request reports a timeout, unless the matching reply
     * cancels it first.
     */
    private static final int TCP_NET_REQUEST_TIMEOUT = 3000;//3s
    /**
     * Writer idle time for both TCP links; IdleStateHandler counts any write, so requests also
     * push the next heartbeat back.
     */
    private static final int TCP_INTERVAL_HEART_BEAT = 10000;

    //UDP Timer周期内请求次数
    //requestUdpTask
    private static final int UDP_MAX_REQ_NUM = 6;
    /**
     * Six requests at 500 ms apart go out at 0, 500, 1000, 1500, 2000 and 2500 ms, so the public
     * address request gives up about 2.5 s after it starts.
     */
    private static final long UDP_INTERVAL_REQ_UDP_INFO = 500;//500ms

    //probeDeviceTask
    private static final int UDP_MAX_PROBE_NUM = 10;
    /**
     * Direct probing stops after UDP_MAX_PROBE_NUM / 2 = 5 runs (0 to 2000 ms). Forwarded probing
     * uses all 10 runs (0 to 4500 ms).
     */
    private static final long UDP_INTERVAL_PROBE = 500;//500ms

    //pingDeviceTask
    private static final long UDP_INTERVAL_PING = 4 * 1000;//4s


    private static final String TEST_PCM_FILE = "test.pcm";
    private static final String TEST_XML_FILE = "test.xml";
    /**
     * Name of the HandlerThread that writes AVI blocks to the caller's stream.
     */
    private static final String THREAD_AVI = "AviThread";

    /**
     * testGenSimSample repeats the 40-entry sine table this many times: 40 × 8 = 320 samples, 640
     * bytes.
     */
    private static final int TEST_FILL_COUNT = 8;
    // one period of a 200Hz sine wave as 16-bit samples
    private static final short TEST_SIN_200HZ[] = {
            0, 5126, 10126, 14876, 19260, 23170,
            26509, 29196, 31163, 32364,
            32767, 32364, 31163, 29196,
            26509, 23170, 19260, 14876,
            10126, 5126, 0, -5125, -10125, -14875, -19259,
            -23169, -26508, -29195, -31162, -32363, -32766, -32363,
            -31162, -29195, -26508, -23169, -19259, -14875, -10125, -5125};

    /**
     * Passed to every future cancel here, so a task run already in progress finishes instead of
     * being interrupted.
     */
    private static final boolean mayInterruptIfRunning = false;
    /**
     * Created by connectPlayback and nulled by disconnectPlayback; a non-null value makes a second
     * connectPlayback fail. Its executor also runs the UDP request, probe and ping tasks.
     */
    private EventLoopGroup tcpLoop;
    /**
     * Created only after the control link connects. NioEventLoopGroup(10) allows ten threads,
     * though the single datagram channel is bound to one of them.
     */
    private EventLoopGroup udpLoop;
    /**
     * Replaced on each code 37 success reply and shut down first in disconnectPlayback.
     */
    private EventLoopGroup sdCardTcpLoop;
    /**
     * Set when the control link becomes active and cleared when it goes inactive; every sender
     * checks it for null and returns without sending.
     */
    private Channel tcpChannel;
    /**
     * Set and cleared by TcpSdCardProtoProcessor; the SD card request methods check it for null
     * before writing.
     */
    private Channel tcpSdCardChannel;
    /**
     * Assigned as soon as bind(0) is issued and cleared in UdpProtoProcessor.channelInactive;
     * every UDP task checks it for null on each run.
     */
    private Channel udpChannel;
    /**
     * Volatile because the task on tcpLoop and the code 21 reply on udpLoop both read and clear
     * it; non-null means the begin method refuses a second task.
     */
    private volatile ScheduledFuture<?> udpInfoFuture;
    /**
     * Shared by direct and forwarded probing, so only one of them can run at a time; volatile for
     * the same cross-loop access as udpInfoFuture.
     */
    private volatile ScheduledFuture<?> probeFuture;
    /**
     * Non-null once a probe answer has started pings; processUdpInstruction then ignores every
     * later code 51 reply.
     */
    private ScheduledFuture<?> pingFuture;
    /**
     * One timer thread shared by all instances; each client keeps at most one pending timeout in
     * tcpRequestTimeout.
     */
    private static final HashedWheelTimer TCP_REQUEST_TIMER = new HashedWheelTimer();
    /**
     * The pending request timeout; setTcpRequestTimeout cancels any earlier one, so a new request
     * replaces the old deadline.
     */
    private Timeout tcpRequestTimeout;
    /**
     * Stream handed in by requestSdCardAvi. saveAviFileBlock writes it on AviThread. It is closed
     * on completion, on a code 405 error, or by disconnectPlayback.
     */
    private FileOutputStream aviFileOs;
    /**
     * Expected AVI byte count from the code 405 reply; the transfer ends only when
     * aviFileSizeCount equals it exactly. It goes back to 0 after each finished or failed
     * transfer.
     */
    private int aviFileSize;
    /**
     * Bytes written so far; requestSdCardAvi resets it, and so does each finished or failed
     * transfer.
     */
    private int aviFileSizeCount;
    /**
     * Path handed back with onAviReceiveFinish, then cleared.
     */
    private String fullFilePath;
    /**
     * Opened on first use by testWriteLocalPcmFile under the external storage directory.
     */
    private OutputStream pcmFileOs;

    /**
     * Running total of UDP bytes received, counted before decoding; testBytesPerSecond returns it
     * and resets it to 0.
     */
    private int testBytesPerSecond;

    // begin xml var
    private final byte[] xmlBuf = new byte[1024 * 1024];
    /**
     * Date from the code 403 reply; clearXmlVars resets it.
     */
    private int curDate;
    /**
     * XML byte count from the code 403 reply. The parse runs only when the running offset lands
     * exactly on it.
     */
    private int xmlFileSize;
    /**
     * Bytes counted into xmlBuf since the last code 403 reply or completed parse.
     */
    private int xmlFileOffset;
    /**
     * SAX content handler reused for every parse; the PROTOCOL_CMD_XML branch reads its config
     * bean right after each parse.
     */
    private final SyrerixSdCardConfigParser configParser = new SyrerixSdCardConfigParser();
    // end xml var

    private String cliId;
    private String cliToken;
    private String devId;
    private String devToken;
    /**
     * Public UDP address reported in the code 21 reply; code 10 and code 30 requests send it to
     * the server.
     */
    private String cliPubIp;
    private int cliPubPort;
    /**
     * Local address of the control socket, captured in channelActive and sent with the code 10
     * request.
     */
    private String cliNatIp;
    private int cliNatPort;
    /**
     * Consecutive failed connect attempts; reset on success or after the third failure.
     */
    private int connectCount;
    /**
     * Set once a failed code 13 reply has triggered one extra code 10 request.
     * TcpChannel.initChannel clears it for each new control connection.
     */
    private boolean retryConnect;
    /**
     * Cleared when the control link goes inactive, which silences later callbacks. Several steps
     * in processTcpInstruction also run only while it is set.
     */
    private PlaybackConnectListener connectListener;
    /**
     * Set by requestSdCardConfig; it receives both the code 401 date list and the list parsed from
     * the XML.
     */
    private SdcardConfigListener sdcardConfigListener;
    private SdcardMediaListener sdcardMediaListener;
    /**
     * Started by requestSdCardAvi and stopped on completion, on a write failure or on disconnect;
     * null when no transfer is under way.
     */
    private HandlerThread aviThread;
    /**
     * Handler on aviThread's looper; it is null whenever aviThread is, and AVI blocks arriving
     * then are dropped.
     */
    private AviThreadHandler aviThreadHandler;

    public SyrerixPlaybackClient() {
    }

    /**
     * Stores the credentials and listener, then connects asynchronously, so the method returns
     * before the outcome is known. On failure the listener tears down with disconnectPlayback and
     * calls connectPlayback again with the same arguments. On success it only opens the UDP
     * socket; registration starts from TcpProtoProcessor.channelActive.
     */
    public void connectPlayback(String srvIp, int srvPort, String userId, String userToken,
                                String deviceId, String deviceToken, PlaybackConnectListener listener) {
        // A live tcpLoop means a session already exists; the caller must call disconnectPlayback
        // first.
        if (tcpLoop != null) {
            SyrerixLog.w(TAG, "tcp NioEventLoopGroup not null");
            if (listener != null) {
                listener.onError(SyrerixCode.RT_CODE_SERVER_ALREADY_CONNECT, "tcpLoop not null");
            }
            return;
        }
        cliId = userId;
        cliToken = userToken;
        devId = deviceId;
        devToken = deviceToken;
        connectListener = listener;
        tcpLoop = new NioEventLoopGroup();
        Bootstrap bs = new Bootstrap();
        bs.group(tcpLoop)
                .remoteAddress(srvIp, srvPort)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
                .handler(new TcpChannel())
                .connect()
                .addListener((ChannelFutureListener) channelFuture -> {
                    if (!channelFuture.isSuccess()) {
                        SyrerixLog.w(TAG, "tcp client connect fail reconnect again...");
                        channelFuture.channel().close();
                        // disconnectPlayback nulls tcpLoop; the guard at the top of
                        // connectPlayback needs that before the retry below can proceed.
                        disconnectPlayback(devId);
                        // Pre-increment: the first failure makes 1 and retries, the second makes 2
                        // and retries, and the third makes 3 and reports, so there are three
                        // attempts in all.
                        if (TCP_MAX_CONNECT == ++connectCount) {
                            SyrerixLog.e(TAG, "重连次数已达到最大");
                            connectCount = 0;
                            if (listener != null) {
                                listener.onError(SyrerixCode.RT_CODE_SERVER_CONNECT_TIMEOUT, "conn srv timeout");
                            }
                        } else {
                            // Retries at once with no delay; each retry builds a new event loop
                            // group and a new bootstrap.
                            connectPlayback(srvIp, srvPort, userId, userToken,
                                    devId, devToken, listener);
                        }
                    } else {
                        // Reset so a later session starts with a full set of attempts.
                        connectCount = 0;
                        udpLoop = new NioEventLoopGroup(10);
                        Bootstrap udpBootstrap = new Bootstrap();
                        // bind(0) lets the system pick any free local port. The 8 << 20 options
                        // ask for 8 MiB (8 × 1,048,576 bytes) of receive and send buffer each.
                        udpChannel = udpBootstrap.group(udpLoop)
                                .channel(NioDatagramChannel.class)
                                .option(ChannelOption.SO_BROADCAST, true)
                                .option(ChannelOption.SO_RCVBUF, 8 << 20)
                                .option(ChannelOption.SO_SNDBUF, 8 << 20)
                                .handler(new UdpChannel())
                                .bind(0)
                                .channel();
                    }
                });
    }

    /**
     * Tears down in a fixed order: SD card link, AVI stream and thread, offline notice over the
     * control link, then the UDP and TCP loops. The parameter names the device reported offline,
     * while the token comes from the session. Every step checks for null, so with nothing open it
     * only logs that tcpChannel is null.
     */
    public void disconnectPlayback(String devId) {
        if (sdCardTcpLoop != null) {
            sdCardTcpLoop.shutdownGracefully();
            sdCardTcpLoop = null;
        }
        // An AVI transfer still under way ends with the session.
        closeAviFile();
        stopAviThread();
        // Must come before the tcpLoop shutdown so the control channel can still carry the write;
        // the shutdowns below are asynchronous.
        tcpSendOnline(devId, devToken, SyrerixProtocol.STATUS_CODE_OFFLINE);

        if (udpLoop != null) {
            udpLoop.shutdownGracefully();
            udpLoop = null;
        }

        if (tcpLoop != null) {
            tcpLoop.shutdownGracefully();
            tcpLoop = null;
        }
    }


    /**
     * The listener gets onAviReceiveFinish or onError, both called on AviThread.
     */
    public void setSdcardMediaListener(SdcardMediaListener listener) {
        this.sdcardMediaListener = listener;
    }

    /**
     * Builds the SD card link's pipeline: length framing, decoding to SyrerixProtocol, encoding of
     * outgoing frames, a heartbeat on writer idle, then a processor bound to this forward id.
     */
    private class SdCardTcpChannel extends ChannelInitializer<SocketChannel> {

        private String forwardId;
        public SdCardTcpChannel(String forwardId) {
            this.forwardId = forwardId;
        }

        @Override
        protected void initChannel(SocketChannel ch) throws Exception {
            ChannelPipeline p = ch.pipeline();
            // Cuts the stream into whole frames from the little-endian length field.
            // initialBytesToStrip 0 keeps the header in each frame so the decoder below can read
            // the length again, and failFast rejects an over-long frame as soon as its length is
            // read.
            p.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, SyrerixProtocol.MAX_BUF_SIZE,
                    SyrerixProtocol.LEN_FIELD_OFFSET, SyrerixProtocol.LEN_FIELD_LEN, SyrerixProtocol.LEN_ADJUSTMENT, 0, true));
            //decoder
            p.addLast(new ByteToMessageDecoder() {
                @Override
                protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
                    // Reads the header in order: 4-byte length, 2-byte cmd, two flag bytes, 8-byte
                    // forward id, 4-byte package id, then payloadLen bytes. That is 20 header
                    // bytes, with every multi-byte field little-endian.
                    SyrerixProtocol proto = new SyrerixProtocol();
                    try {
                        proto.setPayloadLen(in.readIntLE());
                        proto.setCmd(in.readShortLE());
                        proto.setMsgFlag(in.readByte());
                        proto.setDealFlag(in.readByte());
                        //forwardId
                        byte[] temp = new byte[8];
                        in.readBytes(temp);
                        proto.setForwardId(temp);
                        proto.setPkgId(in.readIntLE());
                        temp = new byte[proto.getPayloadLen()];
                        in.readBytes(temp);
                        proto.setPayload(temp);
                        out.add(proto);
                    } catch (IndexOutOfBoundsException e) {
                        SyrerixLog.e(TAG, "tcp protocol decoder: " + e.getMessage());
                        in.clear();
                    }
                }
            });
            //encoder
            p.addLast(new MessageToByteEncoder<SyrerixProtocol>() {
                @Override
                protected void encode(ChannelHandlerContext ctx, SyrerixProtocol msg, ByteBuf out) throws Exception {
                    // Writes the same 20-byte header layout the decoder reads. payloadLen comes
                    // from the object, not from the payload array, so the two must agree.
                    out.writeIntLE(msg.getPayloadLen());
                    out.writeShortLE(msg.getCmd());
                    out.writeByte(msg.getMsgFlag());
                    out.writeByte(msg.getDealFlag());
                    out.writeBytes(msg.getForwardId());
                    out.writeIntLE(msg.getPkgId());
                    out.writeBytes(msg.getPayload());
                }
            });
            //心跳事件
            p.addLast(TCP_CHANNEL_HANDLER_HEART_BEAT,
                    new IdleStateHandler(0, TCP_INTERVAL_HEART_BEAT, 0, TimeUnit.MILLISECONDS));
            //消息处理
            p.addLast(TCP_CHANNEL_HANDLER_PROTO_PROCESSOR, new TcpSdCardProtoProcessor(forwardId));
        }
    }

    /**
     * Builds the control link's pipeline with the same framing and codec as the SD card link, plus
     * a processor with no forward id.
     */
    private class TcpChannel extends ChannelInitializer<SocketChannel> {
        @Override
        protected void initChannel(SocketChannel ch) throws Exception {
            ChannelPipeline p = ch.pipeline();
            p.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, SyrerixProtocol.MAX_BUF_SIZE,
                    SyrerixProtocol.LEN_FIELD_OFFSET, SyrerixProtocol.LEN_FIELD_LEN, SyrerixProtocol.LEN_ADJUSTMENT, 0, true));
            //decoder
            p.addLast(new ByteToMessageDecoder() {
                @Override
                protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
                    SyrerixProtocol proto = new SyrerixProtocol();
                    try {
                        proto.setPayloadLen(in.readIntLE());
                        proto.setCmd(in.readShortLE());
                        proto.setMsgFlag(in.readByte());
                        proto.setDealFlag(in.readByte());
                        //forwardId
                        byte[] temp = new byte[8];
                        in.readBytes(temp);
                        proto.setForwardId(temp);
                        proto.setPkgId(in.readIntLE());
                        temp = new byte[proto.getPayloadLen()];
                        in.readBytes(temp);
                        proto.setPayload(temp);
                        out.add(proto);
                    } catch (IndexOutOfBoundsException e) {
                        SyrerixLog.e(TAG, "tcp protocol decoder: " + e.getMessage());
                        in.clear();
                    }
                }
            });
            //encoder
            p.addLast(new MessageToByteEncoder<SyrerixProtocol>() {
                @Override
                protected void encode(ChannelHandlerContext ctx, SyrerixProtocol msg, ByteBuf out) throws Exception {
                    out.writeIntLE(msg.getPayloadLen());
                    out.writeShortLE(msg.getCmd());
                    out.writeByte(msg.getMsgFlag());
                    out.writeByte(msg.getDealFlag());
                    out.writeBytes(msg.getForwardId());
                    out.writeIntLE(msg.getPkgId());
                    out.writeBytes(msg.getPayload());
                }
            });
            //心跳事件
            p.addLast(TCP_CHANNEL_HANDLER_HEART_BEAT,
                    new IdleStateHandler(0, TCP_INTERVAL_HEART_BEAT, 0, TimeUnit.MILLISECONDS));
            //消息处理
            p.addLast(TCP_CHANNEL_HANDLER_PROTO_PROCESSOR, new TcpProtoProcessor());
            //重置状态
            retryConnect = false;
        }
    }

    /**
     * The datagram pipeline has no framing; UdpProtoProcessor decodes each packet whole through
     * SyrerixProtocol.ByteBuf2Proto.
     */
    private class UdpChannel extends ChannelInitializer<NioDatagramChannel> {
        @Override
        protected void initChannel(NioDatagramChannel ch) throws Exception {
            ChannelPipeline p = ch.pipeline();
            p.addLast(UDP_CHANNEL_HANDLER_PROTO_PROCESSOR, new UdpProtoProcessor());
        }
    }

    /**
     * Runs on aviThread. Each message carries one payload array, and the single looper writes
     * blocks in the order they were posted.
     */
    private class AviThreadHandler extends Handler {

        public AviThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            byte[] data = (byte[]) msg.obj;
            saveAviFileBlock(data);
        }
    }

    /**
     * Drives the SD card link: registers with the forward id on connect, sends heartbeats stamped
     * with it, routes JSON to processTcpInstruction, hands AVI blocks to AviThread and gathers XML
     * blocks into xmlBuf.
     */
    private class TcpSdCardProtoProcessor extends SimpleChannelInboundHandler<SyrerixProtocol> {

        private final String forwardId;

        public TcpSdCardProtoProcessor(String forwardId) {
            this.forwardId = forwardId;
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            Channel ch = ctx.channel();
            InetSocketAddress addr = (InetSocketAddress) ch.remoteAddress();
            IdleState state = ((IdleStateEvent) evt).state();
            // Only WRITER_IDLE leads to a send; other idle states are ignored.
            if (state == IdleState.WRITER_IDLE) {
                SyrerixProtocol reqProto = SyrerixProtocol.NewHeartBeatProtoObj(forwardId);
                SyrerixLog.d(TAG, "tcp(code:100dev)-->" + addr.toString());
                ch.writeAndFlush(reqProto);
            }
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);
            Channel ch = ctx.channel();
            SyrerixLog.w(TAG, "tcp sdCard channelActive local:" + ch.localAddress()
                    + " remote:" + ch.remoteAddress());
            // Published before registering, because tcpRequestSdCardRegister reads the field
            // rather than ctx.
            tcpSdCardChannel = ch;
            tcpRequestSdCardRegister(forwardId);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            super.channelInactive(ctx);
            Channel ch = ctx.channel();
            SyrerixLog.w(TAG, "tcp sdCard channelInactive local:" + ch.localAddress()
                    + " remote:" + ch.remoteAddress());
            // After this, SD card requests log and return instead of writing.
            tcpSdCardChannel = null;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, SyrerixProtocol proto) throws Exception {
            Channel ch = ctx.channel();
            short cmd = proto.getCmd();
            int len = proto.getPayloadLen();
            byte[] data = proto.getPayload();
            switch (cmd) {
                case SyrerixProtocol.PROTOCOL_CMD_JSON:
                    // instruction
                    processTcpInstruction(ch, data);
                    break;
                case SyrerixProtocol.PROTOCOL_CMD_HEARTBEAT:
                    // heartbeat
                    break;
                case SyrerixProtocol.PROTOCOL_CMD_AVI:
                    // AVI data block
                    SyrerixLog.i(TAG, "收到AVI数据包 size:" + proto.getPayloadLen());
                    // Blocks that arrive with no AVI thread running are dropped. The payload array
                    // is posted as is through a pooled Message.
                    if (aviThreadHandler != null) {
                        Message msg = Message.obtain();
                        msg.obj = data;
                        aviThreadHandler.sendMessage(msg);
                    }
                    break;
                case SyrerixProtocol.PROTOCOL_CMD_XML:
                    // SD card xml file block
                    SyrerixLog.v(TAG, "tcp sdcard xml file block");
                    // A block is copied only when it fits inside the 1 MiB xmlBuf; the offset
                    // advances by len either way.
                    if (xmlFileOffset + len <= xmlBuf.length) {
                        System.arraycopy(proto.getPayload(), 0, xmlBuf, xmlFileOffset, len);
                    }
                    xmlFileOffset += len;
                    // Equality, not >=: a size of 3000 sent as 1024, 1024 and 952 completes at
                    // exactly 3000. An offset that never lands on the size keeps collecting until
                    // the next code 403 reply resets it.
                    if (xmlFileOffset == xmlFileSize) {
                        // Parses before clearXmlVars, because readXmlData uses xmlFileOffset as
                        // the byte count. A parse exception leaves channelRead0 and reaches
                        // exceptionCaught, which closes the link.
                        readXmlData();
                        clearXmlVars();
                        if (sdcardConfigListener != null) {
                            // Takes the date-time list at index 0 from the bean the parse just
                            // filled.
                            List<String> datas = configParser.getConfigBean().getDateTimeStringList(0);
                            sdcardConfigListener.onSdCardConfig(datas);
                        }
                    }
                    break;
                default:
                    SyrerixLog.e(TAG, "tcp sdcard other cmd type: " + cmd);
                    break;
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            SyrerixLog.e(TAG, "tcp exception caught " + cause.toString());
            // Any pipeline exception closes the SD card link; channelInactive then clears
            // tcpSdCardChannel.
            ctx.close();
        }
    }

    /**
     * Drives the control link: records the local address, starts registration, sends heartbeats
     * with no forward id, routes JSON replies and reports exceptions to the connect listener.
     */
    private class TcpProtoProcessor extends SimpleChannelInboundHandler<SyrerixProtocol> {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            Channel ch = ctx.channel();
            InetSocketAddress addr = (InetSocketAddress) ch.remoteAddress();
            IdleState state = ((IdleStateEvent) evt).state();
            if (state == IdleState.WRITER_IDLE) {
                // Control-link heartbeats carry no forward id, unlike those on the SD card link.
                SyrerixProtocol reqProto = SyrerixProtocol.NewHeartBeatProtoObj(null);
                SyrerixLog.d(TAG, "tcp(code:100hb)-->" + addr.toString());
                ch.writeAndFlush(reqProto);
            }
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);
            Channel ch = ctx.channel();
            InetSocketAddress addr = (InetSocketAddress) ch.localAddress();
            // The local end of this socket becomes the NAT address sent with code 10.
            cliNatIp = addr.getHostString();
            cliNatPort = addr.getPort();
            SyrerixLog.w(TAG, "tcp channelActive local:" + addr
                    + " remote:" + ch.remoteAddress());
            // Set before tcpRequestRegister so later senders that read the field find the channel.
            tcpChannel = ch;
            if (connectListener != null)
                connectListener.onProgress(SyrerixCode.CODE_STATUS_CHANNEL_ACTIVE);
            // Registration starts the chain: the code 101 reply begins the UDP public address
            // requests.
            tcpRequestRegister(tcpChannel);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            super.channelInactive(ctx);
            Channel ch = ctx.channel();
            SyrerixLog.w(TAG, "tcp channelInactive local:" + ch.localAddress()
                    + " remote:" + ch.remoteAddress());
            // Dropping the listener silences later callbacks and also skips the listener-gated
            // steps in processTcpInstruction and ProbeDeviceInfoTask.
            connectListener = null;
            tcpChannel = null;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, SyrerixProtocol proto) throws Exception {
            Channel ch = ctx.channel();
            short cmd = proto.getCmd();
            switch (cmd) {
                case SyrerixProtocol.PROTOCOL_CMD_JSON:
                    // instruction
                    processTcpInstruction(ch, proto.getPayload());
                    break;
                default:
                    SyrerixLog.e(TAG, "tcp other cmd type: " + cmd);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            SyrerixLog.e(TAG, "tcp channel ERROR: " + cause.toString());
            // Closes first; the listener's onError comes after the close has been requested.
            ctx.close();
            if (connectListener != null) {
                connectListener.onError(SyrerixCode.RT_CODE_SYSTEM_ERROR, cause.getLocalizedMessage());
            }
        }
    }

    /**
     * Decodes each datagram and dispatches JSON to processUdpInstruction; pongs are only logged.
     */
    private class UdpProtoProcessor extends SimpleChannelInboundHandler<DatagramPacket> {
        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);
            SyrerixLog.w(TAG, "udp channelActive");
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            super.channelInactive(ctx);
            SyrerixLog.w(TAG, "udp channelInactive");
            // Stops all three repeating UDP tasks, since they all write through udpChannel.
            cancelRequestUdpInfoTask();
            cancelProbeDeviceTask();
            cancelPingDeviceTask();
            udpChannel = null;
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
            ByteBuf buf = msg.content();
            testBytesPerSecond += buf.readableBytes();
            InetSocketAddress addr = msg.sender();
            // Returns null when the packet cannot be decoded; the bytes are already counted above.
            SyrerixProtocol proto = SyrerixProtocol.ByteBuf2Proto(buf);
            if (proto == null) {
                SyrerixLog.e(TAG, "udp proto decode error");
                return;
            }
            switch (proto.getCmd()) {
                case SyrerixProtocol.PROTOCOL_CMD_JSON:
                    // instruction
                    processUdpInstruction(addr, proto.getPayload());
                    break;
                case SyrerixProtocol.PROTOCOL_CMD_PONG:
                    // pong
                    SyrerixLog.i(TAG, "udp(pong)<--" + addr.toString() + " " + proto.toString());
                    break;
                default:
                    SyrerixLog.e(TAG, "udp unknown cmd type:" + proto.getCmd() + addr.toString());
                    break;
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            SyrerixLog.e(TAG, "udp exception caught " + cause.toString());
            ctx.close();
        }
    }

    /**
     * Decodes the payload with the default charset, parses it into SyrerixControlBean and branches
     * on its code. Each branch may cancel the pending timeout, start the next request or task, or
     * report to a listener. Codes without a case are ignored. Replies from both TCP links come
     * through here.
     */
    private void processTcpInstruction(Channel channel, byte[] payload) {
        InetSocketAddress addr = (InetSocketAddress) channel.remoteAddress();
        String payloadStr = new String(payload);
        SyrerixControlBean controlBean = JSONObject.parseObject(payloadStr, SyrerixControlBean.class);
        // A switch on a null code would throw NullPointerException, so a reply without a code is
        // logged and dropped.
        if (controlBean.code == null) {
            SyrerixLog.e(TAG, "tcp processControlCmd JSON not contain 'code' property");
            return;
        }
        switch (controlBean.code) {
            case SyrerixProtocol.CODE_S2_REGISTER_RSP:
                // register response
                SyrerixLog.i(TAG, "tcp(code:101)<--" + addr.toString() + " " + payloadStr);
                // Cancels the register timeout armed in tcpRequestRegister.
                cancelTcpRequestTimeout();
                // Uses the replying server's address as the UDP target; its code 21 answer
                // supplies cliPubIp and cliPubPort.
                beginRequestUdpInfoTask(addr);
                if (connectListener != null) {
                    connectListener.onProgress(SyrerixCode.CODE_STATUS_REGISTER);
                }
                break;
            case SyrerixProtocol.CODE_S2C_DEV_INFO_RSP:
                SyrerixLog.i(TAG, "tcp(code:13)<--" + addr.toString() + " " + payloadStr);
                cancelTcpRequestTimeout();
                //如果连接失败重新连接一次，如果在探测过程中失败则不动作
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != controlBean.status && !retryConnect && SyrerixDeviceManager.reqBean != null) {
                    retryConnect = true;
                    tcpRequestNewConnect();
                }
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != controlBean.status) {
                    if (connectListener != null) {
                        connectListener.onError(controlBean.status, "13 fail");
                    }
                } else {
                    // Builds the device from both addresses in the reply, then registers it with
                    // the manager, where the code 51 answer looks it up by devTarget.
                    SyrerixDevice device = new SyrerixDevice(devId, devToken);
                    device.setDevPubIp(controlBean.devIp);
                    device.setDevPubPort(controlBean.devPort);
                    device.setDevNatIp(controlBean.devNatIp);
                    device.setDevNatPort(controlBean.devNatPort);
                    beginProbeDeviceTask(device);
                    SyrerixDeviceManager.instance().addDevice(device);
                    if (connectListener != null) {
                        connectListener.onProgress(SyrerixCode.CODE_STATUS_DEVICE_INFO);
                    }
                }
                break;
            case SyrerixProtocol.CODE_S2C_FORWARD_ID_RSP:
                // forward id response
                SyrerixLog.i(TAG, "tcp(code:31)<--" + addr.toString() + " " + payloadStr);
                cancelTcpRequestTimeout();
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != controlBean.status) {
                    SyrerixLog.e(TAG, "服务端：生成转发ID失败 devId:" + controlBean.target);
                    if (connectListener != null) {
                        connectListener.onError(controlBean.status, "31 fail");
                    }
                } else {
                    if (connectListener != null) {
                        // The forward probe task reads the forward id from the device returned
                        // here on each run.
                        SyrerixDevice device = SyrerixDeviceManager.instance()
                                .getDeviceWithForwardId(controlBean.target, controlBean.forwardId);
                        // Forwarded probes go to the control server's host and port, not to the
                        // device's addresses.
                        beginForwardProbeDeviceTask(
                                new InetSocketAddress(addr.getHostString(), addr.getPort()),
                                device);
                    }
                }
                break;
            case SyrerixProtocol.CODE_S2_DEVICE_STATUS:
                SyrerixLog.i(TAG, "tcp(code:53)<--" + addr.toString() + " " + payloadStr);
                // Only with a listener: offline status reports RT_CODE_DEVICE_OFFLINE, and any
                // other status reports success and asks for an SD card forward id for the target.
                if (connectListener != null) {
                    if (controlBean.status == SyrerixProtocol.STATUS_CODE_OFFLINE) {
                        SyrerixLog.e(TAG, "服务端：设备已下线 devId:" + controlBean.target);
                        connectListener.onError(SyrerixCode.RT_CODE_DEVICE_OFFLINE, "53 offline");
                    } else{
                        connectListener.onProgress(SyrerixCode.CODE_STATUS_SUCCESS);

                        tcpRequestSdCardForward(controlBean.target);

                    }
                }
                break;
            case SyrerixProtocol.CODE_S2C_SDCARD_FORWARD_ID:
                SyrerixLog.i(TAG, "tcp(code:37)<--" + addr.toString() + " " + payloadStr);
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != controlBean.status) {
                    SyrerixLog.e(TAG, "服务端：生成SD卡转发ID失败 devId:" + controlBean.target);
                    if (connectListener != null) {
                        connectListener.onError(controlBean.status, "37 fail");
                    }
                } else {
                    // keep the SD card forwardId with the device and open the SD card channel
                    if (connectListener != null) {
                        // Stores the SD card forward id, then opens the second link to the same
                        // host and port as the control link.
                        SyrerixDeviceManager.instance().setDeviceSdCardForwardId(controlBean.target, controlBean.forwardId);
                        requestSdCardForwardRegister(addr.getHostString(), addr.getPort(), controlBean.forwardId);
                    }
                }
                break;
            case SyrerixProtocol.CODE_CMD_RSP_ALL_SDCARD_CONFIG:
                SyrerixLog.i(TAG, "tcp(code:401)<--" + addr.toString() + " " + payloadStr);
                // Both listeners hear of the result. With a config listener and a failed status
                // the method returns, so the connect listener is not told. With no config
                // listener, the connect listener gets the error.
                if (sdcardConfigListener != null) {
                    if (SyrerixProtocol.STATUS_CODE_SUCCESS != controlBean.status) {
                        SyrerixLog.e(TAG, "获取SD卡所有配置失败");
                        sdcardConfigListener.onError(controlBean.status);
                        return;
                    } else {
                        sdcardConfigListener.onSdCardConfig(controlBean.dates);
                    }
                }
                if (connectListener != null) {
                    if (SyrerixProtocol.STATUS_CODE_SUCCESS != controlBean.status) {
                        SyrerixLog.e(TAG, "获取SD卡所有配置失败");
                        connectListener.onError(controlBean.status, "401 fail");
                    } else {
                        connectListener.onSdCardConfig(controlBean.dates);
                    }
                }
                break;
            case SyrerixProtocol.CODE_CMD_RSP_SDCARD_CONFIG:
                SyrerixLog.i(TAG, "tcp(code:403)<--" + addr.toString() + " " + payloadStr);
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != controlBean.status) {
                    SyrerixLog.e(TAG, "获取SD卡日期范围配置失败");
                    if (connectListener != null) {
                        connectListener.onError(controlBean.status, "403 fail");
                    }
                } else {
                    //SD文件日期范围
                    clearXmlVars();
                    curDate = controlBean.date;
                    xmlFileSize = controlBean.fileSize;
                }
                break;
            case SyrerixProtocol.CODE_CMD_RSP_SDCARD_AVI:
                SyrerixLog.i(TAG, "tcp(code:405)<--" + addr.toString() + " " + payloadStr);
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != controlBean.status) {
                    SyrerixLog.e(TAG, "获取AVI文件失败");
                    // No file comes, so the writer closes here and the fifo's reader sees the end.
                    closeAviFile();
                    if (connectListener != null) {
                        connectListener.onError(controlBean.status, "405 fail");
                    }
                } else {
                    //SD文件 AVI
                    SyrerixLog.d(TAG, "success recv avi file info");
                    // Only the size is stored. Blocks written before this reply still count toward
                    // aviFileSizeCount, because completion is checked by equality.
                    aviFileSize = controlBean.fileSize;
                }
                break;
            case SyrerixProtocol.CODE_S2C_NEW_REGISTER_FORWARD:
                SyrerixLog.i(TAG, "tcp(code:111)<--" + addr.toString() + " " + payloadStr);
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != controlBean.status) {
                    SyrerixLog.e(TAG, "服务端：注册SD卡连接失败 forwardId:" + controlBean.forwardId);
                    if (connectListener != null) {
                        connectListener.onError(controlBean.status, "111 fail");
                    }
                } else {
                    // The SD card link is now registered, so the next request asks over it for
                    // every SD card config, with the forward id in the frame header.
                    tcpRequestAllSdCardConfig(controlBean.forwardId);
                }
                break;
            case SyrerixProtocol.CODE_CMD_FORWARD:
                // Code 301 is only logged.
                SyrerixLog.i(TAG, "tcp(code:301)<--" + addr.toString() + " " + payloadStr);
                break;
        }
    }

    /**
     * Arms the 3 s timeout, then writes code 100 to the given channel rather than tcpChannel. The
     * timer task runs on the timer thread and only reports; it does not close the link.
     */
    private void tcpRequestRegister(Channel channel) {
        SyrerixLog.v(TAG, "tcpRequestRegister");
        setTcpRequestTimeout(timeout -> {
            SyrerixLog.e(TAG, "tcp request register TIMEOUT!!!");
            if (connectListener != null)
                connectListener.onError(SyrerixCode.RT_CODE_REQUEST_TIMEOUT, "req register timeout");
        });
        SyrerixControlBean controlBean = SyrerixControlBean.NewRegister(cliId, cliToken);
        String payloadStr = JSONObject.toJSONString(controlBean);
        SyrerixProtocol reqProto = SyrerixProtocol.NewControlProtoObj(payloadStr, null);
        SyrerixLog.d(TAG, "tcp(code:100)-->" + ((InetSocketAddress) channel.remoteAddress()).toString()
                + " " + payloadStr);
        channel.writeAndFlush(reqProto);
    }

    /**
     * Sends code 10 with the public address learned over UDP and the NAT address from
     * channelActive; the code 13 reply carries the device addresses. It runs after code 21, and
     * once more on a failed code 13.
     */
    private void tcpRequestNewConnect() {
        if (tcpChannel == null) {
            SyrerixLog.e(TAG, "playback client TCP channel null");
            return;
        }
        SyrerixControlBean controlBean = SyrerixControlBean.NewConnect(cliPubIp, cliPubPort,
                cliNatIp, cliNatPort, devId, devToken);
        String payloadStr = JSONObject.toJSONString(controlBean);
        SyrerixProtocol reqProto = SyrerixProtocol.NewControlProtoObj(payloadStr, null);
        SyrerixLog.d(TAG, "tcp(code:10)-->" + ((InetSocketAddress) tcpChannel.remoteAddress()).toString()
                + " " + payloadStr);
        tcpChannel.writeAndFlush(reqProto);
    }

    /**
     * Reports the device online after a probe answer, or offline from disconnectPlayback; nothing
     * is sent once the control link is gone.
     */
    private void tcpSendOnline(String deviceId, String token, int online) {
        SyrerixLog.v(TAG, "tcpSendOnline " + online);
        if (tcpChannel == null) {
            SyrerixLog.e(TAG, "tcp tcpSendOnline channel null");
            return;
        }
        SyrerixControlBean controlBean = SyrerixControlBean.NewOnline(deviceId, token, online);
        String payloadStr = JSONObject.toJSONString(controlBean);
        SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(payloadStr, null);
        SyrerixLog.d(TAG, "tcp(code:52)-->" + ((InetSocketAddress) tcpChannel.remoteAddress()).toString()
                + " " + payloadStr);
        tcpChannel.writeAndFlush(proto);
    }


    /**
     * Runs after direct probing gives up. It sends the public UDP address with the control
     * server's host and port. The code 31 reply cancels the 3 s timeout and starts forwarded
     * probing.
     */
    private void tcpRequestForwardId(String deviceId, String token) {
        SyrerixLog.v(TAG, "tcpRequestForwardId");
        if (tcpChannel == null) {
            SyrerixLog.e(TAG, "tcp requestForwardId channel null");
            return;
        }
        setTcpRequestTimeout(timeout -> {
            SyrerixLog.e(TAG, "tcp request forwardId TIMEOUT!!!");
            if (connectListener != null) {
                connectListener.onError(SyrerixCode.RT_CODE_REQUEST_TIMEOUT, "req forwardId timeout");
            }
        });
        InetSocketAddress addr = (InetSocketAddress) tcpChannel.remoteAddress();
        SyrerixControlBean controlBean = SyrerixControlBean.NewRequestForwardId(cliPubIp, cliPubPort,
                addr.getHostString(), addr.getPort(), deviceId, token);
        String payloadStr = JSONObject.toJSONString(controlBean);
        SyrerixProtocol reqProto = SyrerixProtocol.NewControlProtoObj(payloadStr, null);
        SyrerixLog.d(TAG, "tcp(code:30)-->" + addr.toString() + " " + payloadStr);
        tcpChannel.writeAndFlush(reqProto);
    }

    /**
     * Sends code 36 for the device; the code 37 reply carries the SD card forward id. No timeout
     * is armed for this request.
     */
    private void tcpRequestSdCardForward(String deviceId) {
        SyrerixLog.v(TAG, "tcpRequestSdCardForward");
        if (tcpChannel == null) {
            SyrerixLog.e(TAG, "tcp tcpRequestSdCardForward channel null");
            return;
        }
        SyrerixControlBean controlBean = SyrerixControlBean.NewRequestSdCardForward(deviceId);
        String payloadStr = JSONObject.toJSONString(controlBean);
        SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(payloadStr, null);
        SyrerixLog.d(TAG, "tcp(36)-->" + ((InetSocketAddress) tcpChannel.remoteAddress()).toString()
                + " " + payloadStr);
        tcpChannel.writeAndFlush(proto);
    }


    /**
     * Sends code 110 over the SD card link as soon as it becomes active; the code 111 reply leads
     * to the config request.
     */
    private void tcpRequestSdCardRegister(String forwardId) {
        SyrerixLog.v(TAG, "tcpRequestSdCardRegister");
        if (tcpSdCardChannel == null) {
            SyrerixLog.e(TAG, "tcp tcpRequestSdCardRegister channel null");
            return;
        }
        SyrerixControlBean controlBean = SyrerixControlBean.NewRequestSdCardRegister(forwardId);
        String payloadStr = JSONObject.toJSONString(controlBean);
        SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(payloadStr, null);
        SyrerixLog.d(TAG, "tcp(110)-->" + ((InetSocketAddress) tcpSdCardChannel.remoteAddress()).toString()
                + " " + payloadStr);
        tcpSdCardChannel.writeAndFlush(proto);
    }

    private void tcpRequestAllSdCardConfig(String forwardId) {
        SyrerixLog.v(TAG, "tcpRequestAllSdCardConfig");
        if (tcpSdCardChannel == null) {
            SyrerixLog.e(TAG, "tcp tcpRequestAllSdCardConfig channel null");
            return;
        }
        // A fixed JSON literal instead of a bean; only the frame header carries the forward id.
        String payloadStr = "{\"code\":400}";
        SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(payloadStr, forwardId);
        SyrerixLog.d(TAG, "tcp(400)-->" + ((InetSocketAddress) tcpSdCardChannel.remoteAddress()).toString()
                + " " + payloadStr);
        tcpSdCardChannel.writeAndFlush(proto);
    }

    /**
     * The code 403 reply to this request sets the XML size, and the XML blocks follow on the same
     * link.
     */
    private void tcpRequestSdCardXmlByDate(String deviceId, String forwardId, int date) {
        SyrerixLog.v(TAG, "tcpRequestSdCardXmlByDate " + date);
        if (tcpSdCardChannel == null) {
            SyrerixLog.e(TAG, "tcp tcpRequestSdCardXmlByDate channel null");
            return;
        }
        SyrerixControlBean controlBean = SyrerixControlBean.NewRequestSdCardConfig(deviceId, forwardId, date);
        String payloadStr = JSONObject.toJSONString(controlBean);
        SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(payloadStr, forwardId);
        SyrerixLog.d(TAG, "tcp(402)-->" + ((InetSocketAddress) tcpSdCardChannel.remoteAddress()).toString()
                + " " + payloadStr);
        tcpSdCardChannel.writeAndFlush(proto);
    }

    /**
     * Resets curDate and both XML counters. xmlBuf keeps its old bytes, but only the first
     * xmlFileOffset bytes are ever parsed.
     */
    private void clearXmlVars() {
        curDate = 0;
        xmlFileOffset = xmlFileSize = 0;
    }

    /**
     * Builds a new SAX parser on each call and feeds exactly the first xmlFileOffset bytes of
     * xmlBuf to the shared configParser; checked exceptions go to the caller.
     */
    private void readXmlData() throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader xmlReader = parser.getXMLReader();
        xmlReader.setContentHandler(configParser);
        // never resolve external entities
        xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

        ByteArrayInputStream bin = new ByteArrayInputStream(xmlBuf, 0, xmlFileOffset);
        InputSource source = new InputSource(bin);

        xmlReader.parse(source);
    }

    /**
     * Sends code 404 over the SD card link for the given date, hour and minute, with a null
     * forward id in both the bean and the frame; the code 405 reply gives the file size.
     */
    private void tcpRequestSdCardAviFile(int date, int hours, int minute) {
        if (tcpSdCardChannel == null) {
            SyrerixLog.e(TAG, "playback client TCP sdcard channel null");
            return;
        }
        SyrerixControlBean controlBean = SyrerixControlBean.NewRequestSdCardAvi(devId, null,
                date, hours, minute);
        String payloadStr = JSONObject.toJSONString(controlBean);
        SyrerixProtocol reqProto = SyrerixProtocol.NewControlProtoObj(payloadStr, null);
        SyrerixLog.d(TAG, "tcp(code:404)-->" + ((InetSocketAddress) tcpSdCardChannel.remoteAddress()).toString()
                + " " + payloadStr);
        tcpSdCardChannel.writeAndFlush(reqProto);
    }

    /**
     * Handles the two UDP replies that drive the session: code 21 gives the public address, and
     * code 51 is a device answer to a probe.
     */
    private void processUdpInstruction(InetSocketAddress addr, byte[] payload) {
        String payloadStr = new String(payload);
        SyrerixControlBean controlBean = JSONObject.parseObject(payloadStr, SyrerixControlBean.class);
        if (controlBean.code == null) {
            SyrerixLog.e(TAG, "udp processControlCmd JSON not contain 'code' property");
            return;
        }
        switch (controlBean.code) {
            case SyrerixProtocol.CODE_S2C_UDP_RSP:
                // public address response
                SyrerixLog.i(TAG, "udp(code:21)<--" + addr.toString() + " " + payloadStr);
                // Stops the repeats so no more code 20 requests go out after the answer.
                cancelRequestUdpInfoTask();
                cliPubIp = controlBean.ip;
                cliPubPort = controlBean.port;
                tcpRequestNewConnect();
                break;
            case SyrerixProtocol.CODE_D2C_PROBE_RSP:
                // probe response
                SyrerixLog.i(TAG, "udp(code:51)<--" + addr.toString() + " " + payloadStr);
                // The device answers each probed address; once it has answered, pings run and a
                // further answer opens nothing more.
                if (pingFuture != null) {
                    break;
                }
                // A first answer ends probing, whether direct or forwarded, because both share
                // probeFuture.
                cancelProbeDeviceTask();
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != controlBean.status) {
                    SyrerixLog.e(TAG, "code:51 status not 200");
                    if (connectListener != null) {
                        connectListener.onError(controlBean.status, "51 fail");
                    }
                    return;
                }
                SyrerixDevice dev = SyrerixDeviceManager.instance().getDevice(controlBean.devTarget);
                if (dev == null) {
                    if (connectListener != null) {
                        connectListener.onError(SyrerixCode.RT_CODE_DEVICE_NOT_EXIST, "51 fail");
                    }
                    return;
                }
                // Pings go to the address the answer came from, not to the addresses probed.
                beginPingDeviceTask(addr, dev);
                // The device's token comes from the manager's copy looked up above.
                tcpSendOnline(controlBean.devTarget, dev.getDevToken(), SyrerixProtocol.STATUS_CODE_ONLINE);
                break;
        }
    }

    /**
     * Schedules on tcpLoop with no initial delay and a 500 ms period; if a task is already
     * running, it is kept and no new one starts.
     */
    private void beginRequestUdpInfoTask(InetSocketAddress addr) {
        if (udpInfoFuture != null) {
            SyrerixLog.e(TAG, "udp request udp pub info task running...");
            return;
        }
        udpInfoFuture = tcpLoop.scheduleAtFixedRate(new RequestUdpPublicInfoTask(addr),
                0, UDP_INTERVAL_REQ_UDP_INFO, TimeUnit.MILLISECONDS);
    }

    /**
     * Does nothing when no task is scheduled.
     */
    private void cancelRequestUdpInfoTask() {
        // Read once: the code 21 reply on udpLoop and the task on tcpLoop may both clear it.
        ScheduledFuture<?> future = udpInfoFuture;
        if (future == null) {
            return;
        }
        future.cancel(mayInterruptIfRunning);
        udpInfoFuture = null;
    }

    /**
     * count belongs to this instance, so each beginRequestUdpInfoTask starts a fresh count of six.
     */
    private class RequestUdpPublicInfoTask implements Runnable {
        private int count = 0;
        private final InetSocketAddress address;

        public RequestUdpPublicInfoTask(InetSocketAddress address) {
            this.address = address;
        }

        @Override
        public void run() {
            // A missing channel skips the send without counting, so the task keeps running until
            // it is cancelled elsewhere.
            if (udpChannel == null) {
                SyrerixLog.e(TAG, "udp channel null (RequestUdpInfoTask)");
                return;
            }
            SyrerixControlBean controlBean = new SyrerixControlBean();
            controlBean.code = SyrerixProtocol.CODE_C2S_UDP_REQ;
            String payloadStr = JSON.toJSONString(controlBean);
            SyrerixProtocol reqProto = SyrerixProtocol.NewControlProtoObj(payloadStr, null);
            ByteBuf buf = SyrerixProtocol.Proto2ByteBuf(reqProto);
            DatagramPacket pack = new DatagramPacket(buf, address);
            SyrerixLog.d(TAG, "udp(code:20)-->" + address.toString() + " " + payloadStr);
            udpChannel.writeAndFlush(pack);
            // On the sixth send the task cancels itself and reports RT_CODE_UDP_TIMEOUT, after
            // that last packet has gone out.
            if (UDP_MAX_REQ_NUM == ++count) {
                SyrerixLog.w(TAG, "udp request udp info timeout");
                udpInfoFuture.cancel(mayInterruptIfRunning);
                udpInfoFuture = null;
                if (connectListener != null) {
                    connectListener.onError(SyrerixCode.RT_CODE_UDP_TIMEOUT, "req pub info fail");
                }
            }
        }
    }

    /**
     * Requires the UDP channel up front, then schedules on tcpLoop every 500 ms; a probe already
     * running keeps its slot.
     */
    private void beginProbeDeviceTask(SyrerixDevice device) {
        if (udpChannel == null) {
            SyrerixLog.e(TAG, "udp beginProbeDeviceTask channel null");
            return;
        }
        if (probeFuture != null) {
            SyrerixLog.e(TAG, "udp probe device task running...");
            return;
        }
        probeFuture = tcpLoop.scheduleAtFixedRate(new ProbeDeviceInfoTask(device),
                0, UDP_INTERVAL_PROBE, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels whichever probe task holds probeFuture, direct or forwarded.
     */
    private void cancelProbeDeviceTask() {
        // Read once: the code 51 reply on udpLoop and the task on tcpLoop may both clear it.
        ScheduledFuture<?> future = probeFuture;
        if (future == null) {
            return;
        }
        future.cancel(mayInterruptIfRunning);
        probeFuture = null;
    }

    /**
     * Probes the device directly at both of its addresses. It counts runs and, after five,
     * switches to the forwarded path.
     */
    private class ProbeDeviceInfoTask implements Runnable {
        private final SyrerixDevice devRef;
        private int count = 0;

        public ProbeDeviceInfoTask(SyrerixDevice device) {
            this.devRef = device;
        }

        @Override
        public void run() {
            if (devRef == null) {
                SyrerixLog.e(TAG, "设备对象引用为空");
                probeFuture.cancel(mayInterruptIfRunning);
                probeFuture = null;
                return;
            }
            // Once the device has a forward id, each run returns without sending or counting until
            // the task is cancelled.
            if (devRef.getForwardId() != null) {
                SyrerixLog.e(TAG, "转发ID不为空");
                return;
            }
            if (udpChannel == null) {
                SyrerixLog.e(TAG, "udp channel null (udpSendProbeDevice)");
                probeFuture.cancel(mayInterruptIfRunning);
                probeFuture = null;
                return;
            }
            SyrerixControlBean controlBean = SyrerixControlBean.NewProbeDevice(cliId, cliToken,
                    devRef.getDevId(), devRef.getDevToken());
            String payloadStr = JSONObject.toJSONString(controlBean);
            SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(payloadStr, null);
            // Each run sends two packets, first to the public address and then to the NAT address;
            // this first NAT address is only logged.
            InetSocketAddress addr = new InetSocketAddress(devRef.getDevNatIp(), devRef.getDevNatPort());
            SyrerixLog.d(TAG, "udp(code:50 nat)-->" + addr.toString() + " " + payloadStr
                    + proto.toString());
            addr = new InetSocketAddress(devRef.getDevPubIp(), devRef.getDevPubPort());
            SyrerixLog.d(TAG, "udp(code:50 pub)-->" + addr.toString() + " " + payloadStr
                    + proto.toString());
            udpChannel.writeAndFlush(new DatagramPacket(SyrerixProtocol.Proto2ByteBuf(proto), addr));
            udpChannel.writeAndFlush(new DatagramPacket(SyrerixProtocol.Proto2ByteBuf(proto),
                    new InetSocketAddress(devRef.getDevNatIp(), devRef.getDevNatPort())));
            ++count;
            // direct probing gave up, fall back to a forwarded connection
            if (UDP_MAX_PROBE_NUM / 2 == count) {
                probeFuture.cancel(mayInterruptIfRunning);
                probeFuture = null;
                if (connectListener != null) {
                    // Asked only while a connect listener exists. probeFuture is already null, so
                    // the forwarded probe can take the slot.
                    tcpRequestForwardId(devId, devToken);
                }
            }
        }
    }

    /**
     * Uses the same probeFuture slot as direct probing, so a direct probe still running blocks
     * this start.
     */
    private void beginForwardProbeDeviceTask(InetSocketAddress address, SyrerixDevice device) {
        if (probeFuture != null) {
            SyrerixLog.e(TAG, "udp forward probe device task running...");
            return;
        }
        probeFuture = tcpLoop.scheduleAtFixedRate(new ForwardProbeDeviceInfoTask(address, device),
                0, UDP_INTERVAL_PROBE, TimeUnit.MILLISECONDS);
    }

    /**
     * Clears the same probeFuture as cancelProbeDeviceTask.
     */
    private void cancelForwardProbeDeviceTask() {
        // Read once: the code 51 reply on udpLoop and the task on tcpLoop may both clear it.
        ScheduledFuture<?> future = probeFuture;
        if (future == null) {
            return;
        }
        future.cancel(mayInterruptIfRunning);
        probeFuture = null;
    }

    /**
     * Sends probes through the given server address with the device's forward id in the frame
     * header; the id is read fresh on each run.
     */
    private class ForwardProbeDeviceInfoTask implements Runnable {
        private final SyrerixDevice devRef;
        private final InetSocketAddress address;
        private int count = 0;

        public ForwardProbeDeviceInfoTask(InetSocketAddress address, SyrerixDevice device) {
            this.address = address;
            this.devRef = device;
        }

        @Override
        public void run() {
            String forwardId = devRef.getForwardId();
            // Waits without counting until the device carries a forward id.
            if (forwardId == null) {
                SyrerixLog.e(TAG, "转发ID为空");
                return;
            }
            if (udpChannel == null) {
                SyrerixLog.e(TAG, "udp channel null (udpForwardSendProbeDevice)");
                probeFuture.cancel(mayInterruptIfRunning);
                probeFuture = null;
                return;
            }
            SyrerixControlBean controlBean = SyrerixControlBean.NewProbeDevice(cliId, cliToken,
                    devRef.getDevId(), devRef.getDevToken());
            String payloadStr = JSONObject.toJSONString(controlBean);
            SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(payloadStr, forwardId);
            ByteBuf buf = SyrerixProtocol.Proto2ByteBuf(proto);
            SyrerixLog.d(TAG, "udp(code:50 forward)-->" + address.toString() + " " + payloadStr +
                    proto.toString());
            udpChannel.writeAndFlush(new DatagramPacket(buf, address));
            ++count;
            // Ten sends at 500 ms apart give up about 4.5 s after the first and report
            // RT_CODE_DEVICE_PROBE_FAIL.
            if (UDP_MAX_PROBE_NUM == count) {
                SyrerixLog.w(TAG, "udp forward probe device timeout");
                probeFuture.cancel(mayInterruptIfRunning);
                probeFuture = null;
                SyrerixLog.e(TAG, "使用转发探测失败:" + forwardId);
                if (connectListener != null) {
                    connectListener.onError(SyrerixCode.RT_CODE_DEVICE_PROBE_FAIL, "forward probe device timeout");
                }
            }
        }
    }

    /**
     * Pings every 4 s from now; UdpProtoProcessor.channelInactive cancels the task.
     */
    private void beginPingDeviceTask(InetSocketAddress addr, SyrerixDevice device) {
        if (pingFuture != null) {
            SyrerixLog.e(TAG, "udp ping device task running...");
            return;
        }
        pingFuture = tcpLoop.scheduleAtFixedRate(new PingDeviceTask(addr, device),
                0, UDP_INTERVAL_PING, TimeUnit.MILLISECONDS);
    }

    private void cancelPingDeviceTask() {
        if (pingFuture == null) {
            return;
        }
        pingFuture.cancel(mayInterruptIfRunning);
        pingFuture = null;
    }

    /**
     * Sends a ping stamped with the device's forward id, read on each run, to the address that
     * answered the probe.
     */
    private class PingDeviceTask implements Runnable {
        private final InetSocketAddress address;
        private final SyrerixDevice devRef;

        public PingDeviceTask(InetSocketAddress address, SyrerixDevice device) {
            this.address = address;
            this.devRef = device;
        }

        @Override
        public void run() {
            // A missing channel skips that ping, and the task keeps its schedule.
            if (udpChannel == null) {
                SyrerixLog.e(TAG, "udp channel null (PingDeviceTask)");
                return;
            }
            SyrerixProtocol proto = SyrerixProtocol.NewPingProtoObj(devRef.getForwardId());
            ByteBuf buf = SyrerixProtocol.Proto2ByteBuf(proto);
            SyrerixLog.d(TAG, "udp(ping)-->" + address.toString() + " " + proto.toString());
            udpChannel.writeAndFlush(new DatagramPacket(buf, address));
        }
    }


    /**
     * Runs on AviThread. It appends and flushes each block, and when the count equals aviFileSize
     * it closes the stream, stops the thread and reports the path. For example, a size of 10000
     * sent as 4096, 4096 and 1808 finishes on the third block.
     */
    private void saveAviFileBlock(byte[] payload) {
        // Blocks arriving after the stream is gone, such as after a code 405 error, are dropped.
        if (aviFileOs == null) {
            return;
        }
        try {
            aviFileOs.write(payload);
            aviFileOs.flush();
            aviFileSizeCount += payload.length;
            if (aviFileSize == aviFileSizeCount) {
                SyrerixLog.w(TAG, "AVI文件接收完毕 size:" + aviFileSizeCount);
                aviFileOs.close();
                aviFileOs = null;
                // quitSafely still lets queued messages run, but with aviFileOs null the check
                // above drops them.
                stopAviThread();
                if (sdcardMediaListener != null) {
                    sdcardMediaListener.onAviReceiveFinish(aviFileSizeCount, fullFilePath);
                }
                // Counters are reset after the callback, which still receives the final count.
                aviFileSizeCount = aviFileSize = 0;
                fullFilePath = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write ends the transfer: the writer closes and the listener is told.
            closeAviFile();
            stopAviThread();
            aviFileSizeCount = aviFileSize = 0;
            if (sdcardMediaListener != null) {
                sdcardMediaListener.onError(SyrerixCode.RT_CODE_SYSTEM_ERROR);
            }
        }
    }


    public void requestSdCardForwardRegister(String host, int port, String forwardId) {
        // A separate event loop group for the SD card link, which disconnectPlayback shuts down
        // first. Each read gets a fixed 40 KiB (10 * 1024 * 4) buffer, room for several 4096-byte
        // frames. Only a successful connect is logged. A link from an earlier reply is shut down.
        if (sdCardTcpLoop != null) {
            // The old group's shutdown is asynchronous, and the new group starts right away.
            sdCardTcpLoop.shutdownGracefully();
        }
        sdCardTcpLoop = new NioEventLoopGroup();
        Bootstrap bs = new Bootstrap();
        // SO_RCVBUF asks the kernel for 10,240 bytes, smaller than the 40,960-byte read buffer.
        bs.group(sdCardTcpLoop)
                .remoteAddress(host, port)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_RCVBUF, 10 * 1024)
                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(10 * 1024 * 4))
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
                .handler(new SdCardTcpChannel(forwardId))
                .connect()
                .addListener((ChannelFutureListener) channelFuture -> {
                    if (channelFuture.isSuccess()) {
                        SyrerixLog.v(TAG, "另一条TCP通道开辟成功");
                    }
                });
    }


    /**
     * Replaces the config listener, then sends code 402. The listener hears from the parsed XML
     * and from any code 401 reply. With no SD card link, nothing is sent.
     */
    public void requestSdCardConfig(String deviceId, String forwardId, int date, SdcardConfigListener listener) {
        sdcardConfigListener = listener;
        tcpRequestSdCardXmlByDate(deviceId, forwardId, date);

    }

    /**
     * Takes over fos: it is written on AviThread and closed once the byte count reaches the size
     * from code 405, or when code 405 reports an error. The thread starts before the request goes
     * out, so the first blocks already have a handler. aviFileSize is not set here; it comes from
     * the 405 reply.
     */
    public void requestSdCardAvi(int date, int hours, int minute, String fullFilePath, FileOutputStream fos) {
        startAviThread();
        this.fullFilePath = fullFilePath;
        aviFileOs = fos;
        aviFileSizeCount = 0;
        tcpRequestSdCardAviFile(date, hours, minute);
    }

    /**
     * getLooper blocks until the thread's looper exists, so the handler is bound before the method
     * returns; a running thread is reused.
     */
    private void startAviThread() {
        if (aviThread != null) return;
        aviThread = new HandlerThread(THREAD_AVI);
        aviThread.start();
        aviThreadHandler = new AviThreadHandler(aviThread.getLooper());
    }

    /**
     * Nulls the field even when close throws, so later blocks are dropped.
     */
    private void closeAviFile() {
        try {
            if (aviFileOs != null) {
                aviFileOs.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        aviFileOs = null;
    }

    /**
     * quitSafely ends the looper after messages already due. The fields clear at once, so new AVI
     * frames are dropped in channelRead0.
     */
    private void stopAviThread() {
        if (aviThread == null) return;
        aviThread.quitSafely();
        aviThread = null;
        aviThreadHandler = null;
    }

    /**
     * Writes the sine table TEST_FILL_COUNT times through a little-endian ShortBuffer view of the
     * same array: 40 × 8 samples × 2 bytes = 640 bytes.
     */
    private byte[] testGenSimSample() {
        byte[] buffer = new byte[TEST_SIN_200HZ.length * TEST_FILL_COUNT * Short.BYTES];
        ShortBuffer samples = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        for (int i = 0; i < TEST_FILL_COUNT; i++) {
            samples.put(TEST_SIN_200HZ);
        }
        return buffer;
    }

    /**
     * Returns the bytes counted since the previous call and starts a new count.
     */
    public int testBytesPerSecond() {
        int bytes = testBytesPerSecond;
        testBytesPerSecond = 0;
        return bytes;
    }

    /**
     * Opens the file on the first call and appends every later buffer to it; errors are only
     * logged.
     */
    private void testWriteLocalPcmFile(String fileName, byte[] buffer, int offset, int len) {
        try {
            if (pcmFileOs == null) {
                File file = new File(Environment.getExternalStorageDirectory(), fileName);
                pcmFileOs = new FileOutputStream(file);
            }
            pcmFileOs.write(buffer, offset, len);
        } catch (IOException e) {
            SyrerixLog.e(TAG, "tcp " + e.getMessage());
        }
    }

    private void testCloseLocalPcmFile() {
        try {
            if (pcmFileOs != null) {
                pcmFileOs.flush();
                pcmFileOs.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous MediaCodec callback that logs the index of each input and output buffer the
     * codec reports.
     */
    private class G711DecoderCallback extends MediaCodec.Callback {

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int i) {
            SyrerixLog.i(TAG, "decode input buffer available i: " + i);
            final ByteBuffer inBuffer = codec.getInputBuffer(i);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int i,
                                            MediaCodec.BufferInfo bufferInfo) {
            SyrerixLog.i(TAG, "decode output buffer available i: " + i);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {

        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat mediaFormat) {

        }

    }

    /**
     * Cancelling a timeout whose task has already run has no effect; the field is cleared either
     * way.
     */
    private void cancelTcpRequestTimeout() {
        if (tcpRequestTimeout != null) {
            tcpRequestTimeout.cancel();
            tcpRequestTimeout = null;
        }
    }

    /**
     * Cancels any pending timeout first, so only the latest request's task can fire, 3 s later on
     * the shared timer thread.
     */
    private void setTcpRequestTimeout(TimerTask timerTask) {
        cancelTcpRequestTimeout();
        tcpRequestTimeout = TCP_REQUEST_TIMER.newTimeout(timerTask, TCP_NET_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
    }

}
