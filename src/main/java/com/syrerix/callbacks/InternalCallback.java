package com.syrerix.callbacks;

import com.syrerix.SyrerixDevice;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Events raised inside the library: device info and online state, forward ids, SD card data,
 * timestamps, AVI file results, probe results, server connection and errors.
 */
public  interface InternalCallback {

    void onDeviceInfo(SyrerixDevice dev);

    void onDeviceOnline(String uid);

    void onReceiveForwardId(String dev, String id);

    void onReceiveSdCardForwardId(String dev, String id);

    void onReceiveDeviceSdCardDateConfig(int num, List<String> sd_info);

    void onReceiveDeviceSdCardAllConfig(String uid,String licence, int[]data);

    void onDeviceTimestampCallback(String uid,long msec,int resultCode);

    void onReceiveDeviceAviFileFinish(int result,String fileName);

    void onDeviceProbeFail(String uid);

    void onDeviceProbeSuccess(String uid, InetSocketAddress addr);

    void onServerConnected();

    void onServerRegister();

    void onError(int code);

}
