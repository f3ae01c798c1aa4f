package com.syrerix;

public final class SyrerixCode {

    /**
     * Declared outside the error block, yet the manager reports it through onError whenever a
     * device id is missing from its map.
     */
    public static final int RT_CODE_DEVICE_NOT_EXIST = 103; /**< 请求的设备未连接 */

    /**
     * Progress codes reach onProgress in connection order: 10, 30, 50, then 100 once the device is
     * online.
     */
    public static final int CODE_STATUS_CHANNEL_ACTIVE = 10;
    public static final int CODE_STATUS_REGISTER = 30;      /**< 通道已注册准备开始传输 */
    public static final int CODE_STATUS_DEVICE_INFO = 50;   /**< 设备音视频传输方式等初始化事务 */
    public static final int CODE_STATUS_SUCCESS = 100;

    /** --------------------------------- Code On Error start --------------------------------- */
    public static final int RT_CODE_SUCCESS = 0;
    /**
     * Error codes mix negative values with 101 to 104.
     */
    public static final int RT_CODE_SYSTEM_ERROR = -1;
    public static final int RT_CODE_UDP_TIMEOUT = -20;      /**< 接收线程UDP超时,如无数据可传输 */
    public static final int RT_CODE_DEVICE_PROBE_FAIL = -50;/**< 探测设备信息超过一定时间没收到有效的响应 */
    public static final int RT_CODE_DEVICE_OFFLINE = -53;   /**< 设备异常离线 */
    public static final int RT_CODE_SERVER_ALREADY_CONNECT = 101;
    public static final int RT_CODE_SERVER_CONNECT_TIMEOUT = 102;
    public static final int RT_CODE_REQUEST_TIMEOUT = 104;  /**< 设备响应超时，未收到服务端响应 */
    /** --------------------------------- Code On Error end --------------------------------- */

    public static final int CODE_DEVICE_SDCARD_CONFIG = 1001;
    public static final int CODE_DEVICE_MEDIA_RECEIVE = 1002;
}
