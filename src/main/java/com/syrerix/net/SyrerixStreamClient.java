/*
 * Runs a live session with a device through a server: a length-framed TCP link carries JSON
 * control, and a UDP socket, bound once TCP connects, carries control, audio and JPEG fragments.
 * The server's register reply starts UDP requests that learn the client's public address for the
 * new-connect request; the device-info reply starts probes, and initResources then starts pings,
 * optional timestamp checks and recording. Datagrams queue in udpCache, drained on a pool thread
 * that dispatches control, audio and sorted JPEG fragments, which a second pool thread joins into
 * frames for a Handler. Each timer field is created once by its begin method and cleared by its
 * cancel method.
 */
package com.syrerix.net;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixCode;
import com.syrerix.SyrerixDevice;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixJni;
import com.syrerix.SyrerixLog;
import com.syrerix.SyrerixUtils;
import com.syrerix.audio.G711Codec;
import com.syrerix.audio.SyrerixAudioManager;
import com.syrerix.bean.SyrerixContentBean;
import com.syrerix.bean.SyrerixControlBean;
import com.syrerix.callbacks.InternalCallback;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SyrerixStreamClient {
    ////////////////////////////////////// 测试 //////////////////////////////////////
    private static final String TEST_XML_FILE = "test.xml";
    private static final String TEST_PCM_FILE = "test.pcm";
    /**
     * Used with TEST_SIN_200HZ in testGenSimSample: 40 samples repeated 8 times give 320 shorts,
     * written as 640 little-endian bytes.
     */
    private static final int TEST_FILL_COUNT = 8;
    private static final short[] TEST_SIN_200HZ = {
            0, 5126, 10126, 14876, 19260, 23170, 26509, 29196, 31163, 32364,
            32767, 32364, 31163, 29196, 26509, 23170, 19260, 14876, 10126, 5126,
            0, -5125, -10125, -14875, -19259, -23169, -26508, -29195, -31162, -32363,
            -32766, -32363, -31162, -29195, -26508, -23169, -19259, -14875, -10125, -5125
    };

    ////////////////////////////////////// 其他 //////////////////////////////////////
    private static final String TAG = "SyrerixNet";
    /**
     * Names under which the heartbeat and protocol handlers are added to the TCP and UDP
     * pipelines.
     */
    private static final String TCP_CHANNEL_HANDLER_HEART_BEAT = "HeartBeat";
    private static final String TCP_CHANNEL_HANDLER_PROTO_PROCESSOR = "TcpProtoProcessor";
    private static final String UDP_CHANNEL_HANDLER_PROTO_PROCESSOR = "UdpProtoProcessor";
    /**
     * Names given to the recording thread and to the consumer thread built in initResources.
     */
    private static final String UDP_RECORD_THREAD = "RecordThread";
    private static final String UDP_RECORD_CONSUME_THREAD = "RecordConsumeThread";
    /**
     * Delay bands in ms for processDeltaTimestamp: below 250 counts toward raising quality, above
     * 600 toward lowering it, and above 1000 lowers at once. The threshold counts are compared
     * with a post-incremented counter, so the fifth counted sample acts.
     */
    private static final int LOW_LATENCY_MARK = 250;
    private static final int LOW_LATENCY_THRESHOLD = 3;
    private static final int HIGH_LATENCY_MARK = 600;
    private static final int HIGH_LATENCY_MARK_MAX = 1000;
    private static final int HIGH_LATENCY_THRESHOLD = 3;

    ////////////////////////////////////// 心跳 //////////////////////////////////////
    private static final int TCP_INTERVAL_HEART_BEAT = 10 * 1000;   // TCP心跳

    ////////////////////////////////////// TCP //////////////////////////////////////
    private static final int TCP_NET_CONNECT_TIMEOUT = 3 * 1000;        // TCP连接超时
    /**
     * Period of the TCP request timer; the TCP connect timeout above is also 3 s.
     */
    private static final int TCP_NET_REQUEST_TIMEOUT = 3 * 1000;        // TCP请求超时
    /**
     * connectStream reports a timeout after this many failed attempts in a row.
     */
    private static final int TCP_MAX_CONNECT = 3;                       // TCP最大重连数

    ////////////////////////////////////// UDP //////////////////////////////////////
    private static final int UDP_MAX_REQ_NUM = 6;                   // 请求设备信息最大次数
    /**
     * The forward probe stops after 10 sends; the direct probe sends two packets a round and stops
     * after half this, 5 rounds.
     */
    private static final int UDP_MAX_PROBE_NUM = 10;                // 探测设备最大次数
    /**
     * jpgCacheDo takes a fragment only once more than 10 are queued, so fragments arriving out of
     * order can still be sorted into place before they are used.
     */
    private static final int THRESHOLD_SIZE_JPEG = 10;              // 开始拼接JPEG图像的阙值
    /**
     * udpCacheDo drops the whole queue once it holds more than 100 packets instead of working
     * through the backlog.
     */
    private static final int UDP_PAK_THRESHOLD = 100;               // UDP数据包阙值
    /**
     * With this period and UDP_MAX_REQ_NUM of 6, the UDP info request goes out at 0, 500, ...,
     * 2500 ms before the task reports an error.
     */
    private static final long UDP_INTERVAL_REQ_UDP_INFO = 500;      // UDP请求设备信息间隔
    private static final long UDP_INTERVAL_PROBE = 500;             // UDP探测设备间隔
    private static final long UDP_INTERVAL_PING = 1000;             // UDP尝试连接设备间隔
    private static final long UDP_INTERVAL_TIMESTAMP = 330;         // UDP时间同步间隔
    /**
     * The timestamp task steps quality down when the latest reply time and the previous send time
     * differ by more than this many ms.
     */
    private static final long INTERVAL_LOST_SPEED_PAK = 2000;

    /**
     * Period of the PCM send timer. Each recorded buffer holds 80 ms of audio (1280 bytes of
     * 16-bit mono at 8000 Hz), so the timer drains slightly faster than recording fills.
     */
    private static final long UDP_INTERVAL_AUDIO = 78;              // UDP发送音频的间隔

    ////////////////////////////////////// 其他 //////////////////////////////////////
    private boolean retryConnect;                                   // 处于重连状态
    /**
     * Read by the record loop, which skips reads while it is false; set false when TCP connects,
     * true by RecordTask's constructor and startRecord.
     */
    private volatile boolean recordCtrl;

    private String cliId;                                           // 用户ID
    private String cliToken;                                        // 用户TOKEN
    private String cliPubIp;                                        // 用户公网IP
    private int cliPubPort;                                         // 用户公网端口
    /**
     * Taken from the TCP socket's local address in channelActive and sent in the new-connect
     * request.
     */
    private String cliNatIp;                                        // 用户NAT-IP (不准)
    private int cliNatPort;                                         // 用户NAT-PORT (不准)
    private String devId;                                           // 设备ID
    private String devToken;                                        // 设备TOKEN
    /**
     * Incremented once per PCM packet in sendPcmData, so the immediate send and its delayed copy
     * carry the same id; reset when a RecordConsumeTask is built.
     */
    private int pkgId = 0;                                          // 分包ID 声音单独计数

    /**
     * Send time of the previous timestamp round and arrival time of the latest code-55 reply,
     * compared by the timestamp task.
     */
    private long lastSendSpeedTestPakTime = 0;
    private long lastRecvSpeedTestPakTime = 0;

    /**
     * Shared by the UDP info, direct probe and forward probe tasks; each begin method resets it,
     * so tasks running at the same time advance the same count.
     */
    private int count;                                              // ===共用计数器===

    /**
     * Two of the three threads are held by udpCacheDo and jpgCacheDo for as long as the UDP
     * channel is open, leaving one for the delayed duplicate PCM sends.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(3);  // 线程池 要使用 多个线程同时发送消息
    private Channel tcpChannel;                                     // TCP通道
    private Channel udpChannel;                                     // UDP通道

    /**
     * Set in connectStream and cleared when the TCP channel goes inactive, which is why most uses
     * check it for null first.
     */
    private InternalCallback callback;                              // 内部回调

    /**
     * A non-null tcpLoop makes connectStream refuse a new connection; closeConnection shuts both
     * groups down and clears them.
     */
    private EventLoopGroup tcpLoop;                                 // TCP长连接事件循环组
    private EventLoopGroup udpLoop;                                 // UDP长连接事件循环组

    /**
     * Counts consecutive failed connects; reset to 0 on success and when the limit is reached.
     */
    private int connectCount;                                       // TCP当前重连次数(总次数)

    /**
     * Each timer below is created by its begin method only when the field is null, and is
     * cancelled and cleared by its cancel method, so a begin call while one runs does nothing.
     */
    private Timer tcpRequestTimer;      // TCP请求定时器
    private Timer udpTimer;             // UDP请求定时器(获取设备UDP信息)
    private Timer udpKeepAliveTimer;    // UDP保存连接定时器
    private Timer deviceProbeTimer;     // UDP探测设备定时器
    private Timer forwardProbeTimer;     // UDP转发探测设备定时器
    private Timer pingTimer;            // UDP尝试联系设备定时器(ping)
    private Timer timestampTimer;       // UDP时间同步定时器
    private Timer sendPCMDataTimer;     // UDP声音发送定时器
    private Timer playPCMDataTimer;

    /**
     * recording keeps the record loop running; stopRecordTask clears it and joins recordThread.
     */
    private RecordTask recordTask;      // 录音任务
    private Thread recordThread;        // 录音线程
    private volatile boolean recording;          // 正在录音
    /**
     * Chooses how RecordTask sends audio: true queues buffers in recordBufList for the send timer,
     * false sends each buffer as soon as it is read.
     */
    private boolean recordConsumeFlag;
    private RecordConsumeTask recordConsumeTask;
    private Thread recordConsumeThread;


    private AudioRecord audioRecord;    // 录音器
    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler echoCanceler;
    private AudioTrack audioTrack;      // 播放器

    /**
     * Bytes of every received datagram, added on the UDP event loop and read and reset by
     * testBytesPerSecond().
     */
    private int testBytesPerSecond;     // 网速计数 Bytes/Sec

    /**
     * Counters of samples in the high and low delay bands, kept across calls to
     * processDeltaTimestamp until a middle-band sample or an adjustment resets them.
     */
    private int highLatencyCount;
    private int lowLatencyCount;

    /**
     * Set when quality has been cut to audio only, so the switch and the switch back are each
     * requested once, not on every sample.
     */
    private boolean isChangeToAudioOnly = false; // 是否切换声音模式

    /**
     * Frames joined from JPEG fragments are posted to this Handler; with none set they are
     * dropped.
     */
    public void setLiveJpgFrameHandler(Handler handler) {
        jpgFrameHandler = handler;
    }

    /**
     * Loop condition of udpCacheDo, jpgCacheDo and the PCM play task; set true when the UDP
     * channel activates and false when it goes inactive.
     */
    private volatile boolean isUDPChannelOpen = true;   // UDP通道开启状态
    /**
     * Gates whether initResources starts the timestamp task and whether that task adjusts quality.
     */
    private boolean isOpenRateFit = false;

    /**
     * Written by the UDP event loop and drained by udpCacheDo on a pool thread, so the two sides
     * run on different threads.
     */
    private final List<UdpPackEntity> udpCache = new CopyOnWriteArrayList<>();     // UDP缓存数据队列
    /**
     * Plain list reached through the synchronized addOrGetSyrerixProtocol by both the thread that
     * adds and the thread that takes.
     */
    private final List<SyrerixProtocol> jpgCache = new ArrayList<>();              // 图像数据队列
    /**
     * Payloads of received audio packets; the play task takes the oldest and discards the rest.
     */
    private final List<byte[]> pcmCache = new CopyOnWriteArrayList<>();            // 声音缓存
    /**
     * Collects fragments of the frame in progress; cleared at each frame start, after each
     * finished or failed frame, and when the UDP channel changes state.
     */
    private final ByteBuf jpgFrameBuf = Unpooled.buffer();

    /**
     * Speed grade from the latest code-55 reply, starting at 3; the timestamp task lowers it by
     * one with each step down it makes.
     */
    private int lastSpeedGrade = 3;

    private Handler jpgFrameHandler;

    /**
     * Pairs a recorded buffer with how long its read took.
     */
    private class RecordBufEntity {
        private byte[] buf;
        private long readTime;
        public RecordBufEntity(byte[] buf, long readTime) {
            this.buf = buf;
            this.readTime = readTime;
        }
    }

    /**
     * Filled by the record thread and drained by the PCM send timer; RecordTask keeps it at six
     * entries or fewer by dropping the oldest.
     */
    private final List<RecordBufEntity> recordBufList = new CopyOnWriteArrayList<>();
    private final List<RecordBufEntity> recordBufListLocal = new ArrayList<>();

    long recordConsumeLastSendTime = 0;

    ////////////////////////////////////// 线程相关 //////////////////////////////////////
    public void initResources(InetSocketAddress address, SyrerixDevice device) {
        // Pings go once a second to the address the probe found; the timestamp task starts only
        // with rate fitting on.
        beginPingDeviceTask(address, device);
        if (isOpenRateFit) {
            beginTimestampTask(address, device);
        }

        // 上线
        tcpSendOnline(device, SyrerixProtocol.STATUS_CODE_ONLINE);

        // Built before startRecordTask, because RecordTask and the PCM send timer read the
        // destination and device from recordConsumeTask; a consumer left from an earlier session
        // is reused as is.
        if (null == recordConsumeThread) {
            recordConsumeTask = new RecordConsumeTask(address, device);
            recordConsumeThread = new Thread(recordConsumeTask, UDP_RECORD_CONSUME_THREAD);
        }

        // 音频任务
        startRecordTask(device);
    }

    /**
     * Connects to the server and, on success, binds the UDP socket; the register request and
     * everything after it start from the TCP processor's channelActive. A failed attempt retries
     * by calling this method again, up to TCP_MAX_CONNECT attempts.
     */
    public void connectStream(String host, int port, String clientId, String clientToken, String deviceId, String deviceToken, InternalCallback callback) {
        // A call while a loop exists is rejected through the passed callback, not the stored one.
        if (null != tcpLoop) {
            SyrerixLog.w(TAG, "tcp NioEventLoopGroup not null");
            if (null != callback) {
                callback.onError(SyrerixCode.RT_CODE_SERVER_ALREADY_CONNECT);
            }
            return;
        }

        this.cliId = clientId;
        this.cliToken = clientToken;
        this.devId = deviceId;
        this.devToken = deviceToken;
        this.callback = callback;

        // 构造TCP长连接
        tcpLoop = new NioEventLoopGroup();
        // Keepalive, no Nagle delay and a 3 s connect timeout; TcpChannel sets up framing, codec,
        // heartbeat and processing.
        Bootstrap client = new Bootstrap();
        client.group(tcpLoop)
                .remoteAddress(host, port)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
                .handler(new TcpChannel());

        // 异步连接
        client.connect().addListener((ChannelFuture future) -> {
            if (!future.isSuccess()) {
                SyrerixLog.w(TAG, "tcp client connect fail reconnect again...");
                // closeConnection clears tcpLoop before the retry; without that the retry would
                // hit the guard at the top and be rejected.
                future.channel().close();
                closeConnection();
                // Trace: failures 1 and 2 retry, failure 3 reaches the limit, reports a timeout
                // and resets the count so a later call gets three attempts again.
                if (TCP_MAX_CONNECT == ++connectCount) {
                    SyrerixLog.e(TAG, "重连次数已达到最大");
                    connectCount = 0;
                    if (null != callback) {
                        callback.onError(SyrerixCode.RT_CODE_SERVER_CONNECT_TIMEOUT);
                    }
                } else {
                    this.connectStream(host, port, clientId, clientToken, deviceId, deviceToken, callback);
                }
            } else {
                // Voice effect off and speakerphone on for the session; recordCtrl starts false
                // here and RecordTask's constructor turns it back on.
                SyrerixAudioManager.instance().setAudioEffect(false);
                SyrerixAudioManager.instance().setSpeakerphoneOn(true);
                recordCtrl = false;

                connectCount = 0;
                udpLoop = new NioEventLoopGroup(10);
                Bootstrap bs = new Bootstrap();
                // UDP gets its own group of 10 threads and 8 MiB (8 × 1024 × 1024 = 8,388,608
                // byte) socket buffers each way; port 0 lets the system pick a free local port.
                bs.group(udpLoop).channel(NioDatagramChannel.class)
                        .option(ChannelOption.SO_BROADCAST, true)
                        .option(ChannelOption.SO_RCVBUF, 8 * 1024 * 1024)
                        .option(ChannelOption.SO_SNDBUF, 8 * 1024 * 1024)
                        .handler(new UdpChannel());
                // channel() is available at once, before the asynchronous bind finishes, so
                // udpChannel is set as soon as TCP connects.
                udpChannel = bs.bind(0).channel();
            }
        });
    }

    /**
     * 停止实况
     *
     * @param deviceRef 设备
     */
    public void disconnectStream(SyrerixDevice deviceRef) {
        // The offline message goes out before closeConnection, while the TCP channel is still
        // open.
        if (null != deviceRef) {
            tcpSendOnline(deviceRef, SyrerixProtocol.STATUS_CODE_OFFLINE);
        }

        // Copied before closeConnection clears the fields, so the old groups can still be awaited.
        EventLoopGroup udp = udpLoop;
        EventLoopGroup tcp = tcpLoop;
        closeConnection();
        // Stop returns once both links have run their close, so that it can't reach the next start's link.
        if (null != udp) {
            udp.terminationFuture().awaitUninterruptibly();
        }
        if (null != tcp) {
            tcp.terminationFuture().awaitUninterruptibly();
        }
    }

    /**
     * 初始化探测设备
     *
     * @param devRef 设备
     */
    public void probeForwardDeviceInfo(String ip, int port, SyrerixDevice devRef) {
        // Starts the forward probe to the relay address; it sends nothing until devRef holds a
        // forward id.
        beginForwardProbeDeviceTask(new InetSocketAddress(ip, port), devRef);
    }

    public void requestForwardId(String devId, String devPwd, String devDirectIp, int devDirectPort) {
        // Asks the server over TCP for a forward id; the reply arrives as code 31 and reaches
        // onReceiveForwardId.
        tcpRequestForwardId(devId, devPwd, devDirectIp, devDirectPort);
    }

    /**
     * 设置设备模式信令
     */
    public void requestDeviceMode(SyrerixDevice devRef, int reqMode, int modeExtend) {
        // Sends the mode change to the device through the server, addressed by the device's
        // forward id.
        tcpRequestCmdForward(devRef, reqMode, modeExtend);
    }

    /**
     * Resumes reading the microphone in the record loop; stopRecord pauses reads without ending
     * the thread.
     */
    public void startRecord() {
        recordCtrl = true;
    }

    public void stopRecord() {
        recordCtrl = false;
    }

    /**
     * Feeds one delay sample into quality control. Trace for 700 ms samples: the counter goes from
     * 0 to 4 over four calls with no action, and the fifth call adjusts; a single 1200 ms sample
     * adjusts at once. Going down lowers the grade by one, or at grade 0 switches to audio only;
     * going up first brings video back, then raises the grade.
     */
    public void processDeltaTimestamp(SyrerixDevice device, long delayTime) {
        if (HIGH_LATENCY_MARK < delayTime) {
            // 超过阙值后计数连续三次调整
            if (HIGH_LATENCY_THRESHOLD < highLatencyCount++ || delayTime > HIGH_LATENCY_MARK_MAX) {
                SyrerixLog.e("Qos", "延迟统计大于阈值: " + HIGH_LATENCY_THRESHOLD + "次 " + device.getDevId());
                // 如果设备等级已经为0继续调整
                if (0 >= device.getSpeedGrade()) {
                    // The flag makes the audio-only request go out once; later high samples at
                    // grade 0 only reset the counter.
                    if (!isChangeToAudioOnly) {
                        isChangeToAudioOnly = true;
                        requestDeviceMode(device, SyrerixProtocol.CODE_FORWARD_OPEN_A_CLOSE_V, 0);
                    }
                } else {
                    // Steps the device's speed grade down by one through the server.
                    tcpSendDynamicAdjust(device, -1);
                }
                highLatencyCount = 0;
            }
        } else if (LOW_LATENCY_MARK > delayTime) {
            // 超过阙值后计数连续三次调整
            if (LOW_LATENCY_THRESHOLD < lowLatencyCount++) {
                SyrerixLog.e("Qos", "延迟统计小于阈值: " + LOW_LATENCY_THRESHOLD + "次 " + device.getDevId());
                // If audio-only was set earlier, the first upward step restores video instead of
                // raising the grade.
                if (isChangeToAudioOnly) {
                    isChangeToAudioOnly = false;
                    requestDeviceMode(device, SyrerixProtocol.CODE_FORWARD_OPEN_A_OPEN_V, 0);
                } else {
                    tcpSendDynamicAdjust(device, 1);
                }
                lowLatencyCount = 0;
            }
        } else {
            // A sample from 250 to 600 ms inclusive clears both counters, so only runs unbroken by
            // middle-band samples trigger.
            highLatencyCount = 0;
            lowLatencyCount = 0;
        }
    }


    /**
     * 关闭TCP和UDP长连接
     */
    private void closeConnection() {
        // shutdownGracefully returns at once, with no quiet period and up to 15 s to finish.
        // Closing the UDP group makes its channel go inactive, which stops recording and the UDP
        // timers; clearing the fields lets connectStream run again.
        if (null != udpLoop) {
            udpLoop.shutdownGracefully(0, 15, TimeUnit.SECONDS);
            udpLoop = null;
        }

        if (null != tcpLoop) {
            tcpLoop.shutdownGracefully(0, 15, TimeUnit.SECONDS);
            tcpLoop = null;
        }
    }

    /**
     * 停止所有UDP定时器
     */
    private void cancelUdpTimers() {
        // Called from UDP channelInactive after stopRecordTask has joined the record thread, the
        // only caller of beginPcmSendTask.
        cancelPcmSendTask();
        cancelPcmPlayTask();
        cancelTimestampTask();
        cancelForwardProbeDeviceTask();
        cancelProbeDeviceTask();
        cancelPingDeviceTask();
        cancelUdpKeepAliveTask();
        cancelRequestUdpInfoTask();
    }

    ///////////////////////////////////// 接收响应 //////////////////////////////////////////
    /************************************************************************
     * TcpProtoProcessor接收TCP指令
     ************************************************************************/
    private void processTcpInstruction(Channel channel, byte[] payloadBt) {
        // Handles one decoded JSON control message from the server. JSON that fastjson can't parse
        // throws out of channelRead0 into exceptionCaught, which closes the TCP channel.
        InetSocketAddress remoteAddr = (InetSocketAddress) channel.remoteAddress();
        String json = new String(payloadBt);
        SyrerixControlBean controlModel = JSONObject.parseObject(json, SyrerixControlBean.class);
        if (null == controlModel.code) {
            SyrerixLog.e(TAG, "tcp processControlCmd JSON not contain 'code' property");
            return;
        }
        switch (controlModel.code) {
            case SyrerixProtocol.CODE_S2C_DEV_INFO_RSP:            // 上线
                SyrerixLog.i(TAG, "tcp(code:13)<--" + remoteAddr.toString() + " " + json);
                // On a failed device-info reply, one new-connect request is resent per connection
                // when a request bean exists; retryConnect is cleared again in
                // TcpChannel.initChannel. The error is still reported below.
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != controlModel.status && !this.retryConnect && null != SyrerixDeviceManager.reqBean) {
                    this.retryConnect = true;
                    tcpRequestNewConnect();
                }
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != controlModel.status) {
                    SyrerixLog.e(TAG, "tcp(13) error status:" + controlModel.status);
                    if (null != this.callback) {
                        this.callback.onError(controlModel.status);
                    }
                    return;
                }
                // Builds the device from the stored id and token plus the addresses in the reply,
                // then probes its public and NAT addresses.
                SyrerixDevice reqDevice = new SyrerixDevice(devId, devToken);
                reqDevice.setDevPubIp(controlModel.devIp);
                reqDevice.setDevPubPort(controlModel.devPort);
                reqDevice.setDevNatIp(controlModel.devNatIp);
                reqDevice.setDevNatPort(controlModel.devNatPort);
                if (null != callback) {
                    callback.onDeviceInfo(reqDevice);
                }
                this.beginProbeDeviceTask(reqDevice);
                break;
            case SyrerixProtocol.CODE_S2_REGISTER_RSP:    // 客户端UDP信息
                SyrerixLog.i(TAG, "tcp(code:101)<--" + remoteAddr.toString() + " " + json);
                // The server's TCP address is reused as the UDP destination; the code-21 reply to
                // these requests carries the client's public address.
                this.beginRequestUdpInfoTask(remoteAddr);
                if (null != this.callback) {
                    this.callback.onServerRegister();
                }
                break;
            case SyrerixProtocol.CODE_S2_DEVICE_STATUS:           // 设备已下线
                // Keep-alive stops on any status message, online or offline.
                cancelUdpKeepAliveTask();
                SyrerixLog.i(TAG, "tcp(code:53)<--" + remoteAddr.toString() + " " + json);
                if (controlModel.status == SyrerixProtocol.STATUS_CODE_OFFLINE) {
                    SyrerixLog.e(TAG, "服务端：设备已下线 devId:" + controlModel.target);
                    if (null != this.callback) {
                        this.callback.onError(SyrerixCode.RT_CODE_SYSTEM_ERROR);
                    }
                } else {
                    if (null != this.callback) {
                        this.callback.onDeviceOnline(controlModel.target);
                    }
                }
                break;
            case SyrerixProtocol.CODE_S2C_FORWARD_ID_RSP:// 服务端返回转发ID
                SyrerixLog.i(TAG, "tcp(code:31)<--" + remoteAddr.toString() + " " + json);
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != controlModel.status) {
                    SyrerixLog.e(TAG, "服务端：生成转发ID失败 devId:" + controlModel.target);
                    if (null != this.callback) {
                        this.callback.onError(controlModel.status);
                    }
                    return;
                }
                if (null != this.callback) {
                    this.callback.onReceiveForwardId(controlModel.target, controlModel.forwardId);
                }
                break;
            default:
                // Code 301 is only logged.
                if (SyrerixProtocol.CODE_CMD_FORWARD == controlModel.code) { // 服务端通知错误
                    SyrerixLog.i(TAG, "tcp(code:301)<--" + remoteAddr.toString() + " " + json);
                }
                break;
        }
    }

    ///////////////////////////////////// 发送请求 //////////////////////////////////////////
    /**
     * 发送TCP注册信息
     */
    private void tcpRequestRegister(Channel channel) {
        // First message on a new TCP channel, sent from channelActive; the server's code-101 reply
        // starts the UDP phase.
        SyrerixControlBean reqModel = SyrerixControlBean.NewRegister(cliId, cliToken);
        String json = JSONObject.toJSONString(reqModel);
        SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(json, null);
        SyrerixLog.d(TAG, "tcp(code:100)-->" + ((InetSocketAddress) channel.remoteAddress()).toString() + " " + json);


        channel.writeAndFlush(proto);
    }

    /**
     * 发送TCP(10)请求新连接请求
     */
    private void tcpRequestNewConnect() {
        SyrerixLog.v(TAG, "tcp request new connect");
        // Sent after the code-21 reply has set the public address, or on the retry path; with no
        // TCP channel the request is dropped.
        SyrerixControlBean reqModel = SyrerixControlBean.NewConnect(cliPubIp, cliPubPort, cliNatIp, cliNatPort, devId, devToken);
        String json = JSONObject.toJSONString(reqModel);
        SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(json, null);
        Channel channel = this.tcpChannel;
        if (channel != null) {
            InetSocketAddress remoteAddr = (InetSocketAddress) channel.remoteAddress();
            SyrerixLog.d(TAG, "tcp(code:10)-->" + remoteAddr.toString() + " " + json);
            channel.writeAndFlush(proto);
        }
    }

    /**
     * 发送设备上下线命令(设备列表)
     *
     * @param deviceRef
     * @param isOnline  是否上线 1:上线 0:下线
     */
    private void tcpSendOnline(SyrerixDevice deviceRef, int isOnline) {
        // isOnline takes SyrerixProtocol.STATUS_CODE_ONLINE or STATUS_CODE_OFFLINE, as
        // initResources and disconnectStream pass it.
        SyrerixLog.v(TAG, "tcp发送上线命令:" + isOnline);
        SyrerixControlBean reqModel = SyrerixControlBean.NewOnline(deviceRef.getDevId(), deviceRef.getDevToken(), isOnline);
        String json = JSONObject.toJSONString(reqModel);
        SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(json, null);
        if (this.tcpChannel != null) {
            InetSocketAddress remoteAddr = (InetSocketAddress) this.tcpChannel.remoteAddress();
            SyrerixLog.d(TAG, "tcp(code:52)-->" + remoteAddr.toString() + " " + json);
            this.tcpChannel.writeAndFlush(proto);
        }
    }


    /**
     * 申请生成转发ID
     *
     * @param devId       设备ID
     * @param devToken    设备token
     * @param devDirectIp 设备直连IP
     */
    private void tcpRequestForwardId(String devId, String devToken, String devDirectIp, int port) {
        SyrerixLog.v(TAG, "开始申请转发ID来探测设备" + devId + " " + devDirectIp);
        // Uses the public address learned from the code-21 reply; before that cliPubIp is null and
        // cliPubPort is 0.
        SyrerixControlBean reqModel = SyrerixControlBean.NewRequestForwardId(this.cliPubIp, this.cliPubPort, devDirectIp, port, devId, devToken);
        String json = JSONObject.toJSONString(reqModel);
        SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(json, null);
        if (this.tcpChannel != null) {
            InetSocketAddress remoteAddr = (InetSocketAddress) this.tcpChannel.remoteAddress();
            SyrerixLog.d(TAG, "tcp(code:30)-->" + remoteAddr.toString() + " " + json);
            this.tcpChannel.writeAndFlush(proto);
        }
    }


    /************************************************************************
     * 通过服务端转发设备模式调整指令
     *
     * @param deviceRef 设备实体引用
     ***********************************************************************/
    private void tcpRequestCmdForward(SyrerixDevice deviceRef, int reqMode, int modeExtend) {
        // The mode content is wrapped in a forward request for the device, and the frame header
        // carries the device's forward id.
        SyrerixContentBean forward = SyrerixContentBean.NewAdjustContentBean(deviceRef.getDevId(), reqMode, modeExtend);
        SyrerixControlBean model = SyrerixControlBean.NewRequestForward(deviceRef.getDevId(), (JSONObject) JSONObject.toJSON(forward));
        String json = JSONObject.toJSONString(model);
        SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(json, deviceRef.getForwardId());
        if (this.tcpChannel != null) {
            InetSocketAddress remoteAddr = (InetSocketAddress) this.tcpChannel.remoteAddress();
            SyrerixLog.d(TAG, "tcp(301)-->" + remoteAddr.toString() + " " + json);
            this.tcpChannel.writeAndFlush(proto);
        }
    }

    private void tcpSendDynamicAdjust(SyrerixDevice deviceRef, int adjust) {
        // The target id comes from this.devId while the forward id comes from deviceRef; the
        // callers shown pass +1 or -1.
        SyrerixContentBean model = SyrerixContentBean.NewSpeedGradeContentBean(adjust);
        SyrerixControlBean control = SyrerixControlBean.NewRequestForward(this.devId, (JSONObject) JSONObject.toJSON(model));
        SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(JSONObject.toJSONString(control), deviceRef.getForwardId());
        if (this.tcpChannel != null) {
            this.tcpChannel.writeAndFlush(proto);
        }
    }


    ////////////////////////////////////// 音视频 ///////////////////////////////////////////
    /**
     * 缓存处理非视频类的数据
     */
    public void udpCacheDo() {
        // Runs on a pool thread from UDP channelActive until the channel goes inactive, checking
        // the queue without sleeping. Control goes to processUdpInstruction, audio to pcmCache and
        // the play timer, JPEG fragments to the sorted cache; pong and unknown commands are only
        // logged.
        while (isUDPChannelOpen) {
            if (UDP_PAK_THRESHOLD < udpCache.size()) {
                // Above 100 queued packets everything queued is dropped.
                udpCache.clear();
            } else if (udpCache.size() > 0) {
                UdpPackEntity udpEntity;
                SyrerixProtocol proto;
                try {
                    // The queue can be cleared by channelInactive or the overflow path between the
                    // size check and this remove, so a failed remove just starts the loop over.
                    udpEntity = udpCache.remove(0);
                    proto = udpEntity.proto;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                switch (proto.getCmd()) {
                    case SyrerixProtocol.PROTOCOL_CMD_JSON:        // 控制指令
                        this.processUdpInstruction(udpEntity.address, proto.getPayload());
                        break;
                    case SyrerixProtocol.PROTOCOL_CMD_PCM:            // 处理声音数据
                        // The first audio payload's length sets the play period; beginPcmPlayTask
                        // does nothing while its timer exists.
                        pcmCache.add(proto.getPayload());
                        beginPcmPlayTask(proto.getPayload().length);
                        break;
                    case SyrerixProtocol.PROTOCOL_CMD_JPEG:              // 接收JPEG数据
                        this.addOrGetSyrerixProtocol(proto);
                        break;
                    case SyrerixProtocol.PROTOCOL_CMD_PONG:
                        SyrerixLog.i(TAG, "udp(pong)<--" + udpEntity.address.toString() + " " + proto.toString());
                        break;
                    default:
                        SyrerixLog.e(TAG, "udp unknown cmd type:" + proto.getCmd() + udpEntity.address.toString());
                        break;
                }
            }
        }
    }

    /**
     * Runs on a pool thread. Waiting for more than 10 fragments gives late packets time to be
     * sorted ahead of later ones; trace: with 11 queued, the lowest-ordered fragment is taken and
     * added to the frame in progress.
     */
    private void jpgCacheDo() {
        while (isUDPChannelOpen) {
            if (THRESHOLD_SIZE_JPEG < jpgCache.size()) {
                SyrerixProtocol firstProto = this.addOrGetSyrerixProtocol(null);
                processUdpJpegData(firstProto.getPayload());
            } else {
                try {
                    // Short sleep while too few fragments are queued.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Synchronized because udpCacheDo adds and jpgCacheDo takes on different threads. A null
     * argument removes and returns the head; anything else is inserted, the list re-sorted by
     * SyrerixProtocol's natural order, and null returned.
     */
    private synchronized SyrerixProtocol addOrGetSyrerixProtocol(SyrerixProtocol proto) {
        if (null == proto) {
            return jpgCache.remove(0);
        } else {
            jpgCache.add(proto);
            Collections.sort(jpgCache);
        }
        return null;
    }

    /**
     * 处理UDP指令
     *
     * @param srcAddr 源地址
     * @param payload 数据载荷
     */
    private void processUdpInstruction(InetSocketAddress srcAddr, byte[] payload) {
        // Handles a JSON control message from UDP; JSON that can't be parsed is logged and
        // dropped.
        String json = new String(payload);
        SyrerixControlBean model;
        try {
            model = JSONObject.parseObject(json, SyrerixControlBean.class);
        } catch (Exception e) {
            SyrerixLog.e(TAG, e.getLocalizedMessage());
            return;
        }
        if (null == model.code) {
            SyrerixLog.e(TAG, "udp processControlCmd JSON not contain 'code' property");
            return;
        }
        switch (model.code) {
            case SyrerixProtocol.CODE_S2C_UDP_RSP:
                SyrerixLog.i(TAG, "udp(code:21)<--" + srcAddr.toString() + " " + json);
                // The one-shot info requests stop; heartbeats go to the server address that
                // answered, and the new-connect request carries the learned public address.
                this.cancelRequestUdpInfoTask();
                this.cliPubIp = model.ip;
                this.cliPubPort = model.port;
                // 停止一次性任务 开始保持连接任务
                this.beginUdpKeepAliveTask(srcAddr);
                this.tcpRequestNewConnect();
                break;
            case SyrerixProtocol.CODE_D2C_TIMESTAMP:// 设备同步时间戳
                SyrerixLog.i(TAG, "udp(code:55)<--" + json);
                this.lastSpeedGrade = model.speedGrade;
                this.lastRecvSpeedTestPakTime = System.currentTimeMillis();
                long currentTime = this.lastRecvSpeedTestPakTime;
                // Both this and the timestamp task's stamps are milliseconds mod 1,000,000. Trace:
                // a local value of 678901 against a stamp of 678500 gives 401 ms; if the local
                // value has wrapped to 120 against 999900, the delta is -999780.
                long deltaTime = currentTime % 1000000 - model.timerStamp;
                SyrerixLog.w("Qos", "delta timestamp:" + deltaTime);
                if (null != callback) {
                    callback.onDeviceTimestampCallback(model.devId, deltaTime, model.speedGrade);
                }
                break;
            case SyrerixProtocol.CODE_D2C_PROBE_RSP:
                SyrerixLog.i(TAG, "udp(code:51)<--" + srcAddr.toString() + " " + json);
                // The device answers each probed address; once it has answered, pings run and a
                // further answer changes nothing.
                if (null != this.pingTimer) {
                    break;
                }
                // 停止探测
                this.cancelProbeDeviceTask();
                // The forward probe stops too, so the first answer on either path ends probing.
                this.cancelForwardProbeDeviceTask();
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != model.status) {
                    SyrerixLog.e(TAG, "code:51 status not 200");
                    if (null != this.callback) {
                        this.callback.onError(model.status);
                    }
                    return;
                }
                if (null != this.callback) {
                    // Reports the address the answer actually came from.
                    this.callback.onDeviceProbeSuccess(model.devTarget, srcAddr);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 处理UDP JPEG数据
     *
     * @param payload 数据载荷
     */
    private void processUdpJpegData(byte[] payload) {
        // Joins fragments into frames. A fragment starting with the JPEG start-of-image marker
        // 0xFF 0xD8 restarts the frame; one whose end-of-image marker 0xFF 0xD9 sits 7 and 6 bytes
        // from its end closes it. The little-endian length in that fragment's tail must equal the
        // collected bytes minus MJPEG_PADDING_LENGTH, or the frame is dropped as incomplete.
        try {
            boolean isJpgHead = (((byte) 0xff == payload[0]) && ((byte) 0xd8 == payload[1]));
            // 如果是标头清空之前的序列
            if (isJpgHead) {
                jpgFrameBuf.clear();
            }
            // 添加到JPGBuf
            jpgFrameBuf.writeBytes(payload);
            boolean isJpgEnd = (((byte) 0xd9 == payload[payload.length - 6]) && ((byte) 0xff == payload[payload.length - 7]));
            // 如果是标尾处理图像
            if (isJpgEnd) {
                // 保持一帧完整
                ByteBuffer jpgFrameCheckBuf = ByteBuffer.wrap(payload);
                jpgFrameCheckBuf.order(ByteOrder.LITTLE_ENDIAN);
                int jpgLen = jpgFrameCheckBuf.getInt(payload.length - SyrerixProtocol.MJPEG_TAIL_OFFSET);
                int bufLen = jpgFrameBuf.readableBytes() - SyrerixProtocol.MJPEG_PADDING_LENGTH;
                if (jpgLen != bufLen) {
                    jpgFrameBuf.clear();
                    return;
                }

                // Only the frame bytes are copied; the padding after them stays in jpgFrameBuf
                // until the clear below.
                byte[] frame = new byte[bufLen];
                jpgFrameBuf.readBytes(frame);

                sendJpgFrameBuf(frame);

                jpgFrameBuf.clear();
            }
        } catch (IndexOutOfBoundsException e) {
            // An out-of-range index, such as a fragment shorter than 7 bytes, discards the partial
            // frame.
            SyrerixLog.e(TAG, "udp jpeg frame buf exception:" + e.getMessage());
            jpgFrameBuf.clear();
        }
    }

    /**
     * 处理UDP声音数据
     *
     * @param payload 数据载荷
     */
    private void processUdpAudioData(byte[] payload) {
        // The A-law payload is decoded, passed through the native noise step and written to the
        // AudioTrack; a null result from the native step drops the packet.
        byte[] decodeData = G711Codec.G711aDecoder(payload, 0, payload.length);
        byte[] touched = SyrerixJni.instance().suppressNoise(decodeData);
        if (null != touched) {
            this.playWithData(touched, 0, touched.length);
        }
    }

    ///////////////////////////////////// 请求任务 //////////////////////////////////////////
    /**
     * 发送TCP连接设备
     */
    private void beginTcpRequestTimer() {
        if (null != this.tcpRequestTimer) {
            SyrerixLog.e(TAG, "tcp 请求定时器不为空");
            return;
        }
        this.tcpRequestTimer = new Timer("Timer-TcpReq");
        this.tcpRequestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0, TCP_NET_REQUEST_TIMEOUT);
    }

    private void cancelTcpRequestTimer() {
        if (null == this.tcpRequestTimer) {
            SyrerixLog.e(TAG, "tcp request timer null");
            return;
        }
        this.tcpRequestTimer.cancel();
        this.tcpRequestTimer = null;
    }

    ////////////////////////////////////// udp定时任务 ///////////////////////////////////////
    /**
     * 开始UDP请求设备信息任务
     */
    private void beginRequestUdpInfoTask(final InetSocketAddress address) {
        // Trace: sends at 0, 500, ..., 2500 ms; the sixth send raises count to 6, cancels the
        // timer from inside its own run and reports a system error. A round with no UDP channel
        // returns before counting.
        if (null != this.udpTimer) {
            SyrerixLog.e(TAG, "udp request udp pub info task running...");
            return;
        }
        this.count = 0;

        this.udpTimer = new Timer("Timer-UdpReq");
        this.udpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (null == udpChannel) {
                    SyrerixLog.e(TAG, "udp channel null (RequestUdpInfoTask)");
                    return;
                }
                SyrerixControlBean model = new SyrerixControlBean();
                model.code = SyrerixProtocol.CODE_C2S_UDP_REQ;
                String json = JSON.toJSONString(model);
                ByteBuf buf = SyrerixProtocol.Proto2ByteBuf(SyrerixProtocol.NewControlProtoObj(json, null));
                SyrerixLog.d(TAG, "udp(code:20)-->" + address.toString() + " " + json);
                udpChannel.writeAndFlush(new DatagramPacket(buf, address));
                if (UDP_MAX_REQ_NUM == ++count) {
                    SyrerixLog.w(TAG, "udp request udp info timeout");
                    cancelRequestUdpInfoTask();
                    if (null != callback) {
                        callback.onError(SyrerixCode.RT_CODE_SYSTEM_ERROR);
                    }
                }
            }
        }, 0, UDP_INTERVAL_REQ_UDP_INFO);
    }

    private void cancelRequestUdpInfoTask() {
        if (null == this.udpTimer) {
            return;
        }
        this.udpTimer.cancel();
        this.udpTimer = null;
    }

    /**
     * 开始UDP保持连接任务
     */
    private void beginUdpKeepAliveTask(final InetSocketAddress address) {
        // Heartbeat to the server once a second; runs until a device-status message or UDP channel
        // shutdown cancels it.
        if (null != this.udpKeepAliveTimer) {
            return;
        }
        this.udpKeepAliveTimer = new Timer("Timer-UdpKeepAlive");
        this.udpKeepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 发送心跳保持连接
                ByteBuf buf = SyrerixProtocol.Proto2ByteBuf(SyrerixProtocol.NewHeartBeatProtoObj(null));
                SyrerixLog.d(TAG, "udp(code:100)-->" + address.toString());
                udpChannel.writeAndFlush(new DatagramPacket(buf, address));
            }
        }, 0, UDP_INTERVAL_PING);
    }

    private void cancelUdpKeepAliveTask() {
        if (null == this.udpKeepAliveTimer) {
            return;
        }
        this.udpKeepAliveTimer.cancel();
        this.udpKeepAliveTimer = null;
    }

    /**
     * 开始探测设备任务
     */
    private void beginProbeDeviceTask(SyrerixDevice device) {
        // Each 500 ms round sends the probe to the device's public and then its NAT address.
        // Rounds while the device holds a forward id send nothing and are not counted. Trace: the
        // fifth counted round reaches UDP_MAX_PROBE_NUM / 2 = 5 and reports onDeviceProbeFail.
        if (null != this.deviceProbeTimer) {
            SyrerixLog.e(TAG, "udp probe device task running...");
            return;
        }
        this.count = 0;

        this.deviceProbeTimer = new Timer("Timer-Probe");
        this.deviceProbeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                SyrerixDevice deviceRef = device;
                if (null == deviceRef) {
                    SyrerixLog.e(TAG, "设备对象引用为空");
                    cancelProbeDeviceTask();
                    return;
                }
                if (null != deviceRef.getForwardId()) {
                    SyrerixLog.e(TAG, "转发ID不为空");
                    return;
                }
                if (null == udpChannel) {
                    SyrerixLog.e(TAG, "udp channel null (udpSendProbeDevice)");
                    cancelProbeDeviceTask();
                    return;
                }
                // 发送NAT信息探测设备
                String json = JSONObject.toJSONString(SyrerixControlBean.NewProbeDevice(cliId, cliToken, device.getDevId(), device.getDevToken()));
                SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(json, null);
                InetSocketAddress natAddr = new InetSocketAddress(device.getDevNatIp(), device.getDevNatPort());
                SyrerixLog.d(TAG, "udp(code:50 nat)-->" + natAddr.toString() + " " + json + proto.toString());
                // 发布探测包
                InetSocketAddress pubAddr = new InetSocketAddress(device.getDevPubIp(), device.getDevPubPort());
                SyrerixLog.d(TAG, "udp(code:50 pub)-->" + pubAddr.toString() + " " + json + proto.toString());

                // Each send gets its own ByteBuf from Proto2ByteBuf, since Netty releases a buffer
                // once it has been written.
                udpChannel.writeAndFlush(new DatagramPacket(SyrerixProtocol.Proto2ByteBuf(proto), pubAddr));
                udpChannel.writeAndFlush(new DatagramPacket(SyrerixProtocol.Proto2ByteBuf(proto), natAddr));
                if (UDP_MAX_PROBE_NUM / 2 == ++count) {
                    cancelProbeDeviceTask();
                    if (null != callback) {
                        callback.onDeviceProbeFail(device.getDevId());
                    }
                }
            }
        }, 0, UDP_INTERVAL_PROBE);
    }

    private void cancelProbeDeviceTask() {
        if (null == this.deviceProbeTimer) {
            return;
        }
        this.deviceProbeTimer.cancel();
        this.deviceProbeTimer = null;
    }

    /**
     * Sends the probe, with the forward id in its header, to the relay address every 500 ms;
     * rounds before the device has a forward id send nothing and are not counted. After 10 sends
     * it reports a system error.
     */
    private void beginForwardProbeDeviceTask(InetSocketAddress address, SyrerixDevice deviceRef) {
        if (null != this.forwardProbeTimer) {
            SyrerixLog.e(TAG, "udp forward probe device task running...");
            return;
        }
        this.count = 0;

        this.forwardProbeTimer = new Timer("Timer-ForwardProbe");
        this.forwardProbeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                String forwardId = deviceRef.getForwardId();
                if (null == forwardId) {
                    SyrerixLog.e(TAG, "转发ID为空");
                    return;
                }
                if (null == udpChannel) {
                    SyrerixLog.e(TAG, "udp channel null (udpForwardSendProbeDevice)");
                    cancelForwardProbeDeviceTask();
                    return;
                }
                // 发送探测设备单独包
                String json = JSONObject.toJSONString(SyrerixControlBean.NewProbeDevice(cliId, cliToken, deviceRef.getDevId(), deviceRef.getDevToken()));
                SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(json, forwardId);
                ByteBuf buf = SyrerixProtocol.Proto2ByteBuf(proto);
                SyrerixLog.d(TAG, "udp(code:50 forward)-->" + address.toString() + " " + json + proto.toString());
                udpChannel.writeAndFlush(new DatagramPacket(buf, address));
                if (UDP_MAX_PROBE_NUM == ++count) {
                    SyrerixLog.w(TAG, "udp forward probe device timeout");
                    cancelForwardProbeDeviceTask();
                    SyrerixLog.e(TAG, "使用转发探测失败:" + forwardId);
                    if (null != callback) {
                        callback.onError(SyrerixCode.RT_CODE_SYSTEM_ERROR);
                    }
                }
            }
        }, 0, UDP_INTERVAL_PROBE);
    }

    private void cancelForwardProbeDeviceTask() {
        if (null == this.forwardProbeTimer) {
            return;
        }
        this.forwardProbeTimer.cancel();
        this.forwardProbeTimer = null;
    }


    /**
     * Pings the probed address once a second, carrying the device's forward id, which may be null.
     * A non-null pingTimer also tells processUdpInstruction that probing has already succeeded.
     */
    private void beginPingDeviceTask(final InetSocketAddress address, final SyrerixDevice deviceRef) {
        if (null != this.pingTimer) {
            SyrerixLog.e(TAG, "udp ping device task running...");
            return;
        }
        this.pingTimer = new Timer("Timer-Ping");
        this.pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (null == deviceRef) {
                    SyrerixLog.e(TAG, "device ref null (PingDeviceTask)");
                    return;
                }
                if (null == address) {
                    SyrerixLog.e(TAG, "destination address null (PingDeviceTask)");
                    return;
                }
                SyrerixProtocol proto = SyrerixProtocol.NewPingProtoObj(deviceRef.getForwardId());
                ByteBuf buf = SyrerixProtocol.Proto2ByteBuf(proto);
                SyrerixLog.d(TAG, "udp(ping)-->" + address.toString() + " " + proto.toString());
                if (null == udpChannel) {
                    SyrerixLog.e(TAG, "udp channel null (PingDeviceTask)");
                    return;
                }
                udpChannel.writeAndFlush(new DatagramPacket(buf, address));
            }
        }, 0, UDP_INTERVAL_PING);
    }

    private void cancelPingDeviceTask() {
        if (null == this.pingTimer) {
            return;
        }
        SyrerixLog.w(TAG, "取消对设备ping任务");
        this.pingTimer.cancel();
        this.pingTimer = null;
    }

    /**
     * Every 330 ms sends the local time in ms mod 1,000,000 as a code-54 message. With rate
     * fitting on, it then compares the latest code-55 arrival with the previous round's send time.
     */
    private void beginTimestampTask(final InetSocketAddress address, final SyrerixDevice device) {
        if (null != this.timestampTimer) {
            SyrerixLog.e(TAG, "udp timestamp device task running...");
            return;
        }
        this.timestampTimer = new Timer("Timer-Timestamp");
        this.timestampTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (null == device) {
                    SyrerixLog.e(TAG, "device ref null (TimestampDeviceTask)");
                    return;
                }
                if (null == address) {
                    SyrerixLog.e(TAG, "destination address null (TimestampDeviceTask)");
                    return;
                }
                String json = JSONObject.toJSONString(SyrerixControlBean.NewTimestamp(System.currentTimeMillis() % 1000000));
                SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(json, null);
                ByteBuf buf = SyrerixProtocol.Proto2ByteBuf(proto);
                SyrerixLog.d(TAG, "udp(code:54)-->" + json);
                if (null == udpChannel) {
                    SyrerixLog.e(TAG, "udp channel null (TimestampDeviceTask)");
                    return;
                }

                udpChannel.writeAndFlush(new DatagramPacket(buf, address));

                if (!isOpenRateFit) {
                    return;
                }

                long currentTime = System.currentTimeMillis();
                recordConsumeLastSendTime = currentTime;

                if (lastRecvSpeedTestPakTime > 0) {
                    long delta = lastRecvSpeedTestPakTime - lastSendSpeedTestPakTime;
                    // Trace: previous send at 1000, latest reply at 3100 gives 2100 > 2000, so
                    // quality steps down; lastSpeedGrade drops locally, so repeated steps continue
                    // until a reply sets it again.
                    if (delta > INTERVAL_LOST_SPEED_PAK) {
                        if (0 >= lastSpeedGrade) {
                            if (!isChangeToAudioOnly) {
                                isChangeToAudioOnly = true;
                                requestDeviceMode(device, SyrerixProtocol.CODE_FORWARD_OPEN_A_CLOSE_V, 0);
                            }
                        } else {
                            tcpSendDynamicAdjust(device, -1);
                            lastSpeedGrade--;
                        }
                        highLatencyCount = 0;
                    }
                }
                // Stored last, so the next round compares against this round's send.
                lastSendSpeedTestPakTime = currentTime;
            }
        }, 0, UDP_INTERVAL_TIMESTAMP);
    }

    private void cancelTimestampTask() {
        if (null == this.timestampTimer) {
            return;
        }
        SyrerixLog.w(TAG, "udp cancel device timestamp timer");
        this.timestampTimer.cancel();
        this.timestampTimer = null;
    }

    long lastSendPCMData = 0;

    /**
     * Started by RecordTask once reads return quickly. Every 78 ms takes the oldest recorded
     * buffer and sends it through sendPcmData; exceptions are caught because an exception escaping
     * a TimerTask ends the Timer's thread.
     */
    private void beginPcmSendTask() {
        if (null != this.sendPCMDataTimer) {
            return;
        }
        this.sendPCMDataTimer = new Timer("PcmSendTask");
        this.sendPCMDataTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (0 == recordConsumeLastSendTime) {
                        recordConsumeLastSendTime = System.currentTimeMillis();
                    }

                    if (0 < recordBufList.size()) {
                        RecordBufEntity recordBufEntity = recordBufList.remove(0);
                        if (null == recordBufEntity) {
                            return;
                        }
                        byte[] recordBuf = recordBufEntity.buf;
                        // Destination and device come from recordConsumeTask, which initResources
                        // creates.
                        if (null != recordBuf && null != recordConsumeTask) {
                            boolean isOkay = sendPcmData(recordBuf, recordConsumeTask.sender, recordConsumeTask.devRef);
                            if (!isOkay) {
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, UDP_INTERVAL_AUDIO);
    }

    private void cancelPcmSendTask() {
        if (null == this.sendPCMDataTimer) {
            return;
        }
        SyrerixLog.w(TAG, "取消pcm发送任务");
        this.sendPCMDataTimer.cancel();
        this.sendPCMDataTimer = null;
    }

    /**
     * Period and per-run wait bound of the play timer, computed from the payload length when the
     * timer starts.
     */
    private long playPCMDataFutureInterval = 158;

    /**
     * Starts the play timer, whose period comes from the first payload's length. Trace: a 320-byte
     * payload is 2 frames, giving 40 ms and a period of 38 ms. Each run waits up to about that
     * many 1 ms steps for audio, plays the oldest payload and discards the rest, so a backlog is
     * dropped rather than played late.
     */
    private void beginPcmPlayTask(final int length) {
        if (null != this.playPCMDataTimer) {
            return;
        }

        final int pcmLength = SyrerixProtocol.FRAME_SIZE_PCM_A_LAW;
        final int intervalMs = 20;

        // A zero-length payload starts nothing; a later payload can still start the timer.
        if (length <= 0) {
            return;
        }

        // A payload shorter than one 160-byte frame still counts as one, so the period stays positive.
        int result = Math.max(1, length / pcmLength) * intervalMs;
        // Two ms short of the audio a payload holds, so runs come slightly faster than audio
        // arrives.
        this.playPCMDataFutureInterval = result - 2;

        this.playPCMDataTimer = new Timer("PcmPlayTimer");
        this.playPCMDataTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A local count, separate from the shared field of the same name.
                    int count = 0;
                    while (isUDPChannelOpen && count < playPCMDataFutureInterval) {
                        if (pcmCache.size() > 0) {
                            byte[] pcmData = pcmCache.remove(0);
                            pcmCache.clear();
                            processUdpAudioData(pcmData);
                            return;
                        }
                        ++count;
                        Thread.sleep(1);
                    }
                } catch (InterruptedException e) {
                    SyrerixLog.e(TAG, "定时播放pcm: " + e.getLocalizedMessage());
                }
            }
        }, 0, this.playPCMDataFutureInterval);
    }

    private void cancelPcmPlayTask() {
        if (null == this.playPCMDataTimer) {
            return;
        }
        SyrerixLog.w(TAG, "取消pcm播放任务");
        this.playPCMDataTimer.cancel();
        this.playPCMDataTimer = null;
    }

    /**
     * With the voice effect on, the buffer goes into the native processor and whatever it has
     * ready comes out; false means no output yet or a failed encode. The A-law result is sent
     * twice, at once and 5 ms later on a pool thread. It returns true without sending when there
     * is no UDP channel.
     */
    private boolean sendPcmData(byte[] recordBuf, InetSocketAddress address, SyrerixDevice devRef) {
        if (0 == lastSendPCMData) {
            lastSendPCMData = System.currentTimeMillis();
        }
        byte[] audioData;
        if (SyrerixAudioManager.instance().isAudioEffect()) {
            SyrerixJni.instance().putPcmData(recordBuf);
            audioData = SyrerixJni.instance().pullData();
            if (null == audioData) {
                return false;
            }
        } else {
            audioData = recordBuf;
        }
        byte[] encoderData = G711Codec.G711aEncoder(audioData, 0, audioData.length);
        if (null == encoderData) {
            return false;
        }

        if (null != udpChannel) {
            // pkgId advances once per pair, so both copies share an id.
            SyrerixProtocol proto = SyrerixProtocol.NewPcmProtoObj(encoderData, devRef.getForwardId(), pkgId++);

            // Two separate buffers because Netty releases each one after it is written.
            final ByteBuf buf = SyrerixProtocol.Proto2ByteBuf(proto);
            final ByteBuf bufCopy = SyrerixProtocol.Proto2ByteBuf(proto);

            // 同一数据包延迟5ms再发送一次
            udpChannel.writeAndFlush(new DatagramPacket(buf, address));
            executorService.execute(() -> {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
                udpChannel.writeAndFlush(new DatagramPacket(bufCopy, address));
            });

            lastSendPCMData = System.currentTimeMillis();
        }

        return true;
    }

    /************************************************************************
     * 开始录音任务
     ***********************************************************************/
    private void startRecordTask(SyrerixDevice devRef) {
        // Only one record thread runs; a call while one exists does nothing.
        if (null != this.recordThread) {
            return;
        }
        this.recording = true;
        this.recordTask = new RecordTask(devRef);
        this.recordThread = new Thread(this.recordTask, UDP_RECORD_THREAD);
        this.recordThread.start();
    }

    private void stopRecordTask() throws InterruptedException {
        if (null == this.recordThread) {
            return;
        }
        // Clearing recording ends the loop; join waits while it releases player and recorder.
        this.recording = false;
        this.recordTask = null;
        this.recordThread.join();
        this.recordThread = null;

        // Cleared once the record thread has ended, so it can't find the list emptied between its
        // size check and its remove.
        recordBufList.clear();
        recordBufListLocal.clear();
    }

    /**
     * Owns the microphone loop: sets up recorder and player, then reads 1280-byte buffers while
     * recording is true and routes each either to recordBufList for the send timer or straight to
     * sendPcmData.
     */
    private class RecordTask implements Runnable {
        private final SyrerixDevice devRef;

        public RecordTask(SyrerixDevice deviceRef) {
            this.devRef = deviceRef;
            recordCtrl = true;
        }

        @Override
        public void run() {
            // The player is built on the recorder's audio session id.
            int audioSessionId = initRecorder();
            initPlayer(audioSessionId);

            recordBufListLocal.clear();

            // Mode choice over the first reads. Trace: a read returning in under 5 ms starts the
            // send timer, sets buffering mode and moves readStreak past the window. If the first
            // five reads each take 5 ms or more, a slow sixth sets direct mode. Until a mode is
            // set, a false recordConsumeFlag sends buffers straight out.
            int readStreak = 0;
            boolean isBegin = false;


            while (recording) {
                if (!recordCtrl) {
                    continue;
                }

                // A new array per read, because buffered entries keep a reference to it until the
                // send timer takes them.
                byte[] buf = new byte[1280];
                long startTime = System.currentTimeMillis();
                audioRecord.read(buf, 0, buf.length);
                long endTime = System.currentTimeMillis();

                // 根据前几次读取耗时选择定时发送或直接发送
                if (readStreak < 6) {
                    if ((endTime - startTime < 5) && !isBegin) {
                        beginPcmSendTask();
                        recordConsumeFlag = true;
                        readStreak = 11;
                        isBegin = true;
                        SyrerixLog.e(TAG, "MODE ----------------  0");
                    } else if (readStreak > 4) {
                        recordConsumeFlag = false;
                        readStreak = 11;
                        SyrerixLog.e(TAG, "MODE ----------------  1");
                    }
                    readStreak++;
                }

                if (recordConsumeFlag) {
                    // Drops the oldest when more than 5 are held, so at most 6 buffers, 480 ms of
                    // audio, wait.
                    if (recordBufList.size() > 5) {
                        recordBufList.remove(0);
                    }
                    recordBufList.add(new RecordBufEntity(buf, endTime - startTime));
                } else {
                    // Direct mode needs recordConsumeTask, created in initResources before
                    // recording starts.
                    sendPcmData(buf, recordConsumeTask.sender, recordConsumeTask.devRef);
                }
            }
            // Player and recorder are released on this thread once recording is cleared.
            releasePlayer();
            releaseRecorder();
        }
    }


    /**
     * Holds the destination and device used by each PCM send; its run drains recordBufList while
     * recordConsumeFlag is true.
     */
    private class RecordConsumeTask implements Runnable {

        private final InetSocketAddress sender;
        private final SyrerixDevice devRef;

        public RecordConsumeTask(InetSocketAddress sender, SyrerixDevice deviceRef) {
            this.sender = sender;
            this.devRef = deviceRef;
            // Packet ids restart at 0 for each new consumer task.
            pkgId = 0;
        }

        @Override
        public void run() {
            recordBufList.clear();
            SyrerixLog.e(TAG, "================= IN  RecordConsumeTask ===============");
            long beginTime = 0;
            boolean beginStreak = false;
            while (recordConsumeFlag) {
                // Reads as 3 < size || (beginStreak && size > 0): sending starts once 4 buffers
                // are queued, then continues whenever any is queued; the loop does not sleep.
                if (3 < recordBufList.size() || beginStreak && 0 < recordBufList.size()) {
                    if (0 == beginTime) {
                        beginTime = System.currentTimeMillis();
                    }
                    beginStreak = true;
                    RecordBufEntity recordBufEntity = recordBufList.remove(0);
                    if (null == recordBufEntity) {
                        continue;
                    }
                    byte[] recordBuf = recordBufEntity.buf;
                    if (null != recordBuf) {
                        sendPcmData(recordBuf, sender, devRef);
                    }
                }
            }
        }
    }

    ////////////////////////////////////// 录音播放 ///////////////////////////////////////////

    /**
     * 初始化录音器
     *
     * @return
     * @throws IllegalStateException
     */
    private int initRecorder() throws IllegalStateException {
        // Returns -1 without changes when a recorder exists. Otherwise records 8000 Hz mono 16-bit
        // from the voice-communication source with a 1280-byte buffer, one 80 ms read, adds noise
        // suppression and echo cancellation where available, starts recording and sets the native
        // pitch processor to 8000 Hz mono, shifted -6.5 semitones.
        if (null != audioRecord) {
            return -1;
        }

        final int sampleRateInHz = 8000;
        final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        final int internalBufferSize = 640 * 2;
        SyrerixLog.d(TAG, "audio AudioRecorder buffer size:" + AudioRecord.getMinBufferSize(
                sampleRateInHz, channelConfig, audioFormat));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRateInHz, channelConfig, audioFormat, internalBufferSize);
        int sessionId = audioRecord.getAudioSessionId();
        // An effect found disabled is enabled; the status listener is attached only when it was
        // already on.
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(sessionId);
            if (null == noiseSuppressor) {
                SyrerixLog.e(TAG, "audio 创建噪声消除器失败");
            } else if (!noiseSuppressor.getEnabled()) {
                noiseSuppressor.setEnabled(true);
            } else {
                SyrerixLog.d(TAG, "audio AudioRecord noise suppressor enabled");
                noiseSuppressor.setControlStatusListener((e, b) -> {
                    SyrerixLog.e(TAG, "audio ANS " + b);
                });
            }
        }
        if (AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(sessionId);
            if (null == echoCanceler) {
                SyrerixLog.e(TAG, "audio 创建回声消除器失败");
            } else if (!echoCanceler.getEnabled()) {
                echoCanceler.setEnabled(true);
            } else {
                SyrerixLog.d(TAG, "audio AudioRecord echo canceler enabled");
                echoCanceler.setControlStatusListener((e, b) -> {
                    SyrerixLog.e(TAG, "audio AEC " + b);
                });
            }
        }
        audioRecord.startRecording();
        SyrerixJni.instance().openSoundTouchHandle();
        SyrerixJni.instance().setSampleRate(8000);
        SyrerixJni.instance().setChannels(1);
        SyrerixJni.instance().setPitchSemiTones(-6.5f);

        return sessionId;
    }

    /**
     * 关闭录音器
     *
     * @throws IllegalStateException
     */
    private void releaseRecorder() throws IllegalStateException {
        // Ends the consumer loop and waits for its thread before the recorder is freed. Runs at
        // the end of RecordTask.run, on the record thread.
        if (null != recordConsumeThread) {
            recordConsumeFlag = false;
            try {
                recordConsumeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                recordConsumeThread = null;
            }
        }
        if (null == audioRecord) {
            return;
        }
        // The native handle is closed before the recorder stops; the noise and echo effects are
        // released after the recorder.
        SyrerixJni.instance().closeSoundTouchHandle();
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        if (null != noiseSuppressor) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (null != echoCanceler) {
            echoCanceler.release();
            echoCanceler = null;
        }
    }

    /**
     * 初始化播放器
     */
    private void initPlayer(int audioSessionId) {
        // Streams 8000 Hz mono 16-bit on the music stream with four times the minimum buffer, on
        // the recorder's session; if setup throws IllegalStateException, audioTrack stays null and
        // playWithData drops audio.
        if (null != audioTrack) {
            return;
        }

        try {
            int sampleRateInHz = 8000;
            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int streamType = AudioManager.STREAM_MUSIC;
            int mode = AudioTrack.MODE_STREAM;
            int internalBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat) * 4;
            SyrerixLog.d(TAG, "audio AudioTrack min buffer size:" + internalBufferSize / 4);
            audioTrack = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, internalBufferSize, mode, audioSessionId);
            audioTrack.play();
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG, "audio init() " + e.getMessage());
        }
    }

    /**
     * 释放播放器
     */
    private void releasePlayer() {
        if (null == audioTrack) {
            SyrerixLog.d(TAG, "audio AudioTrack instance null");
            return;
        }
        try {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG, "audio release() " + e.getMessage());
        } finally {
            // Cleared even when release throws, so initPlayer can build a new track.
            audioTrack = null;
        }
    }

    /**
     * 传值播放
     *
     * @param src
     * @param offset
     * @param length
     */
    private void playWithData(byte[] src, int offset, int length) {
        // Called from the play timer thread; with no player the audio is dropped.
        if (null == audioTrack) {
            SyrerixLog.d(TAG, "audio AudioTrack instance null");
            return;
        }
        try {
            // In stream mode this write blocks until the data is queued in the track.
            audioTrack.write(src, offset, length);
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Posts the finished frame as a message with what 0 and the frame bytes as obj.
     */
    private void sendJpgFrameBuf(byte[] src) {
        if (null != jpgFrameHandler) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = src;
            jpgFrameHandler.sendMessage(msg);
        }
    }


    /**
     * 产生仿真样本
     *
     * @return
     */
    private byte[] testGenSimSample() {
        byte[] src = new byte[TEST_SIN_200HZ.length * TEST_FILL_COUNT * 2];
        ShortBuffer buf = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        for (int i = 0; i < TEST_FILL_COUNT; ++i) {
            buf.put(TEST_SIN_200HZ);
        }
        return src;
    }

    /**
     * 测试网速
     *
     * @return
     */
    public int testBytesPerSecond() {
        // Returns the bytes received since the previous call and starts a new count; called once a
        // second it gives bytes per second.
        int tmp = this.testBytesPerSecond;
        this.testBytesPerSecond = 0;
        return tmp;
    }

    /**
     * 测试缓存大小(JPG)
     *
     * @return
     */
    public int testCacheSize() {
        // Number of JPEG fragments waiting to be joined.
        return jpgCache.size();
    }

    /**
     * 测试ArrayList排序
     */
    private void testSortArrayList() {
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < 10; ++i) {
            SyrerixProtocol syrerixProtocol = new SyrerixProtocol();
            syrerixProtocol.setPkgId(SyrerixUtils.getNum(99));
            SyrerixLog.d(TAG, "test proto in PkgId:" + syrerixProtocol.getPkgId());
            jpgCache.add(syrerixProtocol);
            Collections.sort(jpgCache);
        }
        SyrerixLog.w(TAG, "test sort 1~30 loop elem list delta:" + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        Collections.sort(jpgCache);
        SyrerixLog.w(TAG, "test sort 30 elem list delta:" + (System.currentTimeMillis() - startTime));
        // 输出
        for (; ; ) {
            if (0 >= jpgCache.size()) {
                break;
            }
            SyrerixLog.i(TAG, "test proto out pkgId:" + jpgCache.remove(0).getPkgId());
        }

        SyrerixLog.d(TAG, "test stop");
    }

    private OutputStream pcmFileOs;

    /**
     * 测试写入本地PCM文件
     *
     * @param src
     * @param offset
     * @param length
     */
    private void testWriteLocalPcmFile(String fileName, byte[] src, int offset, int length) {
        File file;
        try {
            if (null == pcmFileOs) {
                file = new File(Environment.getExternalStorageDirectory(), fileName);
                pcmFileOs = new FileOutputStream(file);
            }
            pcmFileOs.write(src, offset, length);
        } catch (IOException e) {
            SyrerixLog.e(TAG, "tcp " + e.getMessage());
        }
    }

    private void testCloseLocalPcmFile() {
        try {
            if (null != pcmFileOs) {
                pcmFileOs.flush();
                pcmFileOs.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    ///////////////////////////////////// 对象模型 //////////////////////////////////////
    private class UdpPackEntity {
        /**
         * Keeps the sender with each decoded packet so control replies can be tied to the address
         * that sent them.
         */
        private final InetSocketAddress address;
        private final SyrerixProtocol proto;

        public UdpPackEntity(InetSocketAddress address, SyrerixProtocol proto) {
            this.address = address;
            this.proto = proto;
        }
    }

    ///////////////////////////////////// 通道抽象 //////////////////////////////////////
    /**
     * TCP的ChannelHandler(处理业务)
     */
    private class TcpProtoProcessor extends SimpleChannelInboundHandler<SyrerixProtocol> {
        /**
         * IdleStateHandler fires this after 10 s with no write; the heartbeat is itself a write,
         * so heartbeats repeat every 10 s while the link is otherwise quiet.
         */
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            Channel channel = ctx.channel();
            InetSocketAddress address = (InetSocketAddress) channel.remoteAddress();
            if (((IdleStateEvent) evt).state() == IdleState.WRITER_IDLE) {
                SyrerixProtocol proto = SyrerixProtocol.NewHeartBeatProtoObj(null);
                SyrerixLog.d(TAG, "tcp(code:100hb)-->" + address.toString());
                channel.writeAndFlush(proto);
            }
        }

        /**
         * 通道激活
         *
         * @param ctx
         * @throws Exception
         */
        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            // The socket's local address becomes the client NAT address, the channel is stored for
            // later TCP sends, and registration starts the handshake.
            super.channelActive(ctx);
            Channel channel = ctx.channel();
            InetSocketAddress localAddr = (InetSocketAddress) channel.localAddress();
            cliNatIp = localAddr.getHostString();
            cliNatPort = localAddr.getPort();
            SyrerixLog.w(TAG, "tcp channelActive local:" + localAddr + " remote:" + channel.remoteAddress());
            tcpChannel = channel;

            callback.onServerConnected();
            tcpRequestRegister(tcpChannel);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // With callback and channel cleared, later TCP sends are skipped and null-checked
            // callback calls do nothing until connectStream sets them again.
            super.channelInactive(ctx);
            Channel channel = ctx.channel();

            SyrerixLog.w(TAG, "tcp channelInactive local:" + channel.localAddress() + " remote:" + channel.remoteAddress());
            callback = null;
            tcpChannel = null;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, SyrerixProtocol proto) throws Exception {
            // Only JSON control frames are handled; other commands are logged.
            short protoCmd = proto.getCmd();
            switch (protoCmd) {
                case SyrerixProtocol.PROTOCOL_CMD_JSON:
                    processTcpInstruction(ctx.channel(), proto.getPayload());
                    break;
                default:
                    SyrerixLog.e(TAG, "tcp other cmd type: " + protoCmd);
                    break;
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            // Closing triggers channelInactive, which clears the channel and callback; tcpLoop
            // stays set until closeConnection.
            SyrerixLog.e(TAG, "tcp exception caught " + cause.toString());
            ctx.close();
        }
    }

    /**
     * UDP数据处理
     */
    private class UdpProtoProcessor extends SimpleChannelInboundHandler<DatagramPacket> {

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            // Clears the packet and fragment queues and the frame buffer, then starts the two
            // long-running drain loops on the pool.
            super.channelActive(ctx);
            SyrerixLog.w(TAG, "udp channelActive");
            udpCache.clear();
            jpgCache.clear();
            jpgFrameBuf.clear();
            isUDPChannelOpen = true;
            executorService.execute(() -> udpCacheDo());
            executorService.execute(() -> jpgCacheDo());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Stops recording first, joining the record thread on this event-loop thread, then
            // cancels the UDP timers and clears the caches; clearing isUDPChannelOpen ends the
            // drain loops.
            super.channelInactive(ctx);
            SyrerixLog.w(TAG, "udp channelInactive");
            stopRecordTask();
            cancelUdpTimers();
            jpgFrameBuf.clear();
            jpgCache.clear();
            udpCache.clear();
            udpChannel = null;
            isUDPChannelOpen = false;
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {

        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket dPacket) throws Exception {
            // Counts raw bytes before decoding; packets that don't decode are dropped, the rest
            // queue for udpCacheDo.
            ByteBuf buf = dPacket.content();
            // 统计网速信息
            testBytesPerSecond += buf.readableBytes();
            InetSocketAddress address = dPacket.sender();
            SyrerixProtocol proto = SyrerixProtocol.ByteBuf2Proto(buf);
            if (null == proto) {
                SyrerixLog.e(TAG, "udp proto decode error");
                return;
            }
            udpCache.add(new UdpPackEntity(address, proto));

        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            SyrerixLog.e(TAG, "udp exception caught " + cause.toString());
            ctx.close();
        }
    }

    /**
     * 1 TCP心跳空闲处理
     * 2 TCP自定义协议包处理器
     */
    private class TcpChannel extends ChannelInitializer<SocketChannel> {
        @Override
        protected void initChannel(SocketChannel channel) throws Exception {
            // Inbound frames pass the length-field splitter, the header decoder and the processor;
            // outbound SyrerixProtocol objects go through the encoder. Lengths are little-endian,
            // and an oversized frame fails fast.
            ChannelPipeline pipeline = channel.pipeline();

            // 拆解处理粘包和半包问题
            pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, SyrerixProtocol.MAX_BUF_SIZE,
                    SyrerixProtocol.LEN_FIELD_OFFSET, SyrerixProtocol.LEN_FIELD_LEN, SyrerixProtocol.LEN_ADJUSTMENT, 0, true));

            // Header, all little-endian: 4-byte payload length, 2-byte command, 1-byte message
            // flag, 1-byte deal flag, 8-byte forward id, 4-byte packet id, 20 bytes in all, then
            // the payload.
            pipeline.addLast(new ByteToMessageDecoder() {
                @Override
                protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
                    SyrerixProtocol proto = new SyrerixProtocol();
                    try {
                        proto.setPayloadLen(in.readIntLE());
                        proto.setCmd(in.readShortLE());
                        proto.setMsgFlag(in.readByte());
                        proto.setDealFlag(in.readByte());
                        byte[] forwardIdBt = new byte[8];
                        in.readBytes(forwardIdBt);
                        proto.setForwardId(forwardIdBt);
                        proto.setPkgId(in.readIntLE());

                        byte[] payload = new byte[proto.getPayloadLen()];
                        in.readBytes(payload);
                        proto.setPayload(payload);
                        out.add(proto);
                    } catch (IndexOutOfBoundsException e) {
                        // A frame shorter than its header or declared payload is logged and its
                        // remaining bytes discarded.
                        SyrerixLog.e(TAG, "tcp protocol decoder: " + e.getMessage());
                        in.clear();
                    }
                }
            });

            // 编码
            pipeline.addLast(new MessageToByteEncoder<SyrerixProtocol>() {
                @Override
                protected void encode(ChannelHandlerContext ctx, SyrerixProtocol msg, ByteBuf out) throws Exception {
                    // Writes the same field order the decoder reads.
                    out.writeIntLE(msg.getPayloadLen());
                    out.writeShortLE(msg.getCmd());
                    out.writeByte(msg.getMsgFlag());
                    out.writeByte(msg.getDealFlag());
                    out.writeBytes(msg.getForwardId());
                    out.writeIntLE(msg.getPkgId());
                    out.writeBytes(msg.getPayload());
                }
            });

            // 心跳处理 - IdleStateHandler
            pipeline.addLast(TCP_CHANNEL_HANDLER_HEART_BEAT, new IdleStateHandler(0, TCP_INTERVAL_HEART_BEAT, 0,
                    TimeUnit.MILLISECONDS));

            // 业务处理
            pipeline.addLast(TCP_CHANNEL_HANDLER_PROTO_PROCESSOR, new TcpProtoProcessor());

            // Each new connection may again resend one new-connect request on a failed device-info
            // reply.
            retryConnect = false;
        }
    }

    /**
     * UDP业务
     */
    private class UdpChannel extends ChannelInitializer<NioDatagramChannel> {
        @Override
        protected void initChannel(NioDatagramChannel ch) throws Exception {
            // UDP needs no framing: each datagram is one packet, decoded in
            // UdpProtoProcessor.channelRead0.
            ch.pipeline().addLast(UDP_CHANNEL_HANDLER_PROTO_PROCESSOR, new UdpProtoProcessor());
        }
    }


    private class G711DecoderCallback extends MediaCodec.Callback {

        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            SyrerixLog.i(TAG, "decode input buffer available i: " + index);
            mediaCodec.getInputBuffer(index);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
            SyrerixLog.i(TAG, "decode output buffer available i: " + index);
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {

        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

        }
    }


}
