package com.syrerix;

/**
 * Mutable per-device record. The manager keys it by devId, so changing devId after addDevice
 * leaves it stored under the old key.
 */
public class SyrerixDevice {

    private String devId;       /**< 设备唯一标识 */
    private String devToken;    /**< 设备令牌-码 */

    private String devPubIp;    /**< 设备公网IP地址,搜索信息获得 */
    private int devPubPort;     /**< 设备公网端口,搜索信息获得 */

    private String devNatIp;    /**< 设备内网IP地址,搜索信息获得 */
    private int devNatPort;     /**< 设备内网端口,搜索信息获得 */

    /**
     * Stays null until the server answers a forward-id request. The manager uses null to tell a
     * first probe failure from a failure through the forward path.
     */
    private String forwardId;     /**< 转发设备udp端口号返回的ID字符串 */
    private String sdCardForwardId; /**< 转发设备的SD卡信息udp端口号返回的ID字符串 */

    private int speedGrade;     /**< 连接速度等级，服务/设备进行连接评估 */

    /**
     * Address fields, forward ids and speedGrade start as null or 0 and are filled in during
     * connection.
     */
    public SyrerixDevice(String devId, String devToken) {
        this.devId = devId;
        this.devToken = devToken;
    }

    /**
     * Prints devToken as it is; speedGrade is not included.
     */
    @Override
    public String toString() {
        return "Device{" +
                "devId='" + devId + '\'' +
                ", devToken='" + devToken + '\'' +
                ", devPubIp='" + devPubIp + '\'' +
                ", devPubPort=" + devPubPort +
                ", devNatIp='" + devNatIp + '\'' +
                ", devNatPort=" + devNatPort +
                ", forwardId='" + forwardId + '\'' +
                ", sdCardForwardId='" + sdCardForwardId + '\'' +
                '}';
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDevToken() {
        return devToken;
    }

    public void setDevToken(String devToken) {
        this.devToken = devToken;
    }

    public String getDevPubIp() {
        return devPubIp;
    }

    public void setDevPubIp(String devPubIp) {
        this.devPubIp = devPubIp;
    }

    public int getDevPubPort() {
        return devPubPort;
    }

    public void setDevPubPort(int devPubPort) {
        this.devPubPort = devPubPort;
    }

    public String getDevNatIp() {
        return devNatIp;
    }

    public void setDevNatIp(String devNatIp) {
        this.devNatIp = devNatIp;
    }

    public int getDevNatPort() {
        return devNatPort;
    }

    public void setDevNatPort(int devNatPort) {
        this.devNatPort = devNatPort;
    }

    public String getForwardId() {
        return forwardId;
    }

    public void setForwardId(String forwardId) {
        this.forwardId = forwardId;
    }

    public String getSdCardForwardId() {
        return sdCardForwardId;
    }

    public void setSdCardForwardId(String sdCardForwardId) {
        this.sdCardForwardId = sdCardForwardId;
    }

    public int getSpeedGrade() {
        return speedGrade;
    }

    public void setSpeedGrade(int speedGrade) {
        this.speedGrade = speedGrade;
    }

}
