package com.syrerix.bean;

import java.io.Serializable;

/**
 * Connection options from JavaScript: the relay server, this client's id and token, the device's
 * id and token, and the stream mode to ask for once the device is online.
 */
public class SyrerixRequestBean implements Serializable {
    public String serverIp;
    public int serverPort;
    public String cliId;
    public String cliToken;
    public String devId;
    public String devToken;
    public int mode;
}
