/*
 * One flat JSON message type for the control protocol: the code field says which message it is,
 * and each static factory fills only the fields that message needs. Fields are boxed, so unset
 * ones stay null and fastjson leaves them out by default, which keeps each message to its own
 * keys. Messages cover registration, online status, NAT requests and replies, device probes,
 * forwarding, SD-card requests and timestamps.
 */
package com.syrerix.bean;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.syrerix.net.SyrerixProtocol;

import java.io.Serializable;
import java.util.List;

public class SyrerixControlBean implements Serializable {

    @JSONField(name = "code")
    public Integer code;

    @JSONField(name = "uid")
    public String uid;

    @JSONField(name = "token")
    public String token;

    @JSONField(name = "ip")
    public String ip;

    /**
     * Port fields are Integer, so a message that does not use them leaves them null rather than 0.
     */
    @JSONField(name = "port")
    public Integer port;

    @JSONField(name = "devIp")
    public String devIp;

    @JSONField(name = "devPort")
    public Integer devPort;

    @JSONField(name = "cliIp")
    public String cliIp;

    @JSONField(name = "cliPort")
    public Integer cliPort;

    @JSONField(name = "forwardId")
    public String forwardId;

    @JSONField(name = "target")
    public String target;

    /**
     * Nested JSON object; NewRequestForward places a command body here.
     */
    @JSONField(name = "content")
    public JSONObject content;

    @JSONField(name = "date")
    public Integer date;

    @JSONField(name = "dates")
    public List<String> dates;

    @JSONField(name = "dateNum")
    public Integer dateNum;

    @JSONField(name = "fileSize")
    public Integer fileSize;

    @JSONField(name = "hours")
    public Integer hours;

    @JSONField(name = "minute")
    public Integer minute;

    @JSONField(name = "speedGrade")
    public Integer speedGrade;

    @JSONField(name = "status")
    public Integer status;

    /**
     * The only 64-bit field, filled by NewTimestamp.
     */
    @JSONField(name = "timerStamp")
    public Long timerStamp;

    @JSONField(name = "devPower")
    public Integer devPower;

    @JSONField(name = "devId")
    public String devId;

    @JSONField(name = "devToken")
    public String devToken;

    @JSONField(name = "cliId")
    public String cliId;

    @JSONField(name = "tarToken")
    public String tarToken;

    @JSONField(name = "cliToken")
    public String cliToken;

    @JSONField(name = "cliTarget")
    public String cliTarget;

    @JSONField(name = "devTarget")
    public String devTarget;

    @JSONField(name = "devNatIp")
    public String devNatIp;

    @JSONField(name = "devNatPort")
    public Integer devNatPort;

    @JSONField(name = "cliNatIp")
    public String cliNatIp;

    @JSONField(name = "cliNatPort")
    public Integer cliNatPort;



    /**
     * Registration message with code CODE_2S_REGISTER_REQ that carries only uid and token.
     */
    public static SyrerixControlBean NewRegister(String uid, String token) {
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = SyrerixProtocol.CODE_2S_REGISTER_REQ;
        sendBean.uid = uid;
        sendBean.token = token;
        return sendBean;
    }

    /**
     * Client NAT request carrying the client's local and NAT-mapped address plus the target device
     * and its token.
     */
    public static SyrerixControlBean NewConnect(String cliIp, int cliPort, String cliNatIp, int cliNatPort, String devTarget, String devToken) {
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = SyrerixProtocol.CODE_C2S_NAT_REQ;
        sendBean.cliIp = cliIp;
        sendBean.cliPort = cliPort;
        sendBean.cliNatIp = cliNatIp;
        sendBean.cliNatPort = cliNatPort;
        sendBean.devTarget = devTarget;
        sendBean.devToken = devToken;
        return sendBean;
    }

    /**
     * Online-status message; status is sent as given, with no check on its value.
     */
    public static SyrerixControlBean NewOnline(String devTarget, String devToken, int status) {
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = SyrerixProtocol.CODE_2S_ONLINE;
        sendBean.devTarget = devTarget;
        sendBean.devToken = devToken;
        sendBean.status = status;
        return sendBean;
    }

    /**
     * Probe aimed at a device, carrying the ids and tokens of both sides; NewProbeResponse mirrors
     * it and adds a status.
     */
    public static SyrerixControlBean NewProbeDevice(String cliId, String cliToken, String devTarget, String devToken) {
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = SyrerixProtocol.CODE_C2D_PROBE_REQ;
        sendBean.cliId = cliId;
        sendBean.cliToken = cliToken;
        sendBean.devTarget = devTarget;
        sendBean.devToken = devToken;
        return sendBean;
    }

    public static SyrerixControlBean NewProbeResponse(int status, String cliId, String cliToken, String devTarget, String devToken) {
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = SyrerixProtocol.CODE_D2C_PROBE_RSP;
        sendBean.status = status;
        sendBean.cliId = cliId;
        sendBean.cliToken = cliToken;
        sendBean.devTarget = devTarget;
        sendBean.devToken = devToken;
        return sendBean;
    }

    /**
     * Sets only the code, the literal 52, which is not taken from SyrerixProtocol.
     */
    public static SyrerixControlBean NewUdpDynamicAdjustBitrate() {
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = 52;
        return sendBean;
    }

    /**
     * The devId argument is stored in devTarget, so this message has a devTarget key and no devId
     * key.
     */
    public static SyrerixControlBean NewRequestForwardId(String cliIp, int cliPort, String devIp, int devPort, String devId, String devToken) {
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = SyrerixProtocol.CODE_C2S_FORWARD_ID_REQ;
        sendBean.cliIp = cliIp;
        sendBean.cliPort = cliPort;
        sendBean.devIp = devIp;
        sendBean.devPort = devPort;
        sendBean.devTarget = devId;
        sendBean.devToken = devToken;
        return sendBean;
    }

    /**
     * The device id goes into target rather than devTarget, and content is attached as it is.
     */
    public static SyrerixControlBean NewRequestForward(String devId, JSONObject content) {
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = SyrerixProtocol.CODE_CMD_FORWARD;
        sendBean.target = devId;
        sendBean.content = content;
        return sendBean;
    }

    /**
     * Carries only the device target, while NewRequestSdCardRegister carries only a forward id.
     */
    public static SyrerixControlBean NewRequestSdCardForward(String devTarget) {
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = SyrerixProtocol.CODE_C2S_SDCARD_FORWARD_ID;
        sendBean.devTarget = devTarget;
        return sendBean;
    }

    public static SyrerixControlBean NewRequestSdCardRegister(String forwardId) {
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = SyrerixProtocol.CODE_C2S_NEW_REGISTER_FORWARD;
        sendBean.forwardId = forwardId;
        return sendBean;
    }

    /**
     * date is sent as a plain int alongside the client id and the forward id.
     */
    public static SyrerixControlBean NewRequestSdCardConfig(String cliId, String forwardId, int date) {
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = SyrerixProtocol.CODE_CMD_REQ_SDCARD_CONFIG;
        sendBean.cliId = cliId;
        sendBean.forwardId = forwardId;
        sendBean.date = date;
        return sendBean;
    }

    /**
     * Code 404 with the device id, the forward id and the recording's date, hour and minute.
     */
    public static SyrerixControlBean NewRequestSdCardAvi(String devId, String forwardId, int date, int hours, int minute) {
        // Unlike NewRequestForwardId, this message fills the devId field itself.
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = SyrerixProtocol.CODE_CMD_REQ_SDCARD_AVI;
        sendBean.devId = devId;
        sendBean.forwardId = forwardId;
        sendBean.date = date;
        sendBean.hours = hours;
        sendBean.minute = minute;
        return sendBean;
    }

    /**
     * timestamp is stored under the JSON key timerStamp.
     */
    public static SyrerixControlBean NewTimestamp(long timestamp) {
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = SyrerixProtocol.CODE_C2D_TIMESTAMP;
        sendBean.timerStamp = timestamp;
        return sendBean;
    }

    /**
     * Device-side NAT reply carrying a status, the client's target and token, and the device's
     * local and NAT address.
     */
    public static SyrerixControlBean NewDeviceConnectInfo(int status, String cliTarget, String cliToken, String devIp, int devPort, String devNatIp, int devNatPort ) {
        SyrerixControlBean sendBean = new SyrerixControlBean();
        sendBean.code = SyrerixProtocol.CODE_D2S_NAT_RSP;
        sendBean.status = status;
        sendBean.cliTarget = cliTarget;
        sendBean.cliToken = cliToken;
        sendBean.devIp = devIp;
        sendBean.devPort = devPort;
        sendBean.devNatIp = devNatIp;
        sendBean.devNatPort = devNatPort;
        return sendBean;
    }
}
