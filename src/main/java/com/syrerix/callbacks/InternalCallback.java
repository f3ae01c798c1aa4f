/*
 * Interface of internal event hooks for device info and online status, forward IDs for live and
 * SD-card sessions, SD-card listings and finished AVI files, timestamp updates, P2P probe results,
 * server connection and registration, and numeric errors. Each event arrives through its own
 * method.
 */
package com.syrerix.callbacks;

import com.syrerix.SyrerixDevice;

import java.net.InetSocketAddress;
import java.util.List;

public  interface InternalCallback {

    void onDeviceInfo(SyrerixDevice device);

    void onDeviceOnline(String devId);

    void onReceiveForwardId(String devId, String forwardId);

    void onReceiveSdCardForwardId(String devId, String forwardId);

    void onReceiveDeviceSdCardDateConfig(int date, List<String> list);

    void onReceiveDeviceSdCardAllConfig(String devId, String forwardId, int[] dateList);

    void onDeviceTimestampCallback(String devId, long delTs, int speedGrade);

    void onReceiveDeviceAviFileFinish(int size, String fullFilePath);

    void onDeviceProbeFail(String devId);

    void onDeviceProbeSuccess(String devId, InetSocketAddress address);

    void onServerConnected();

    void onServerRegister();

    void onError(int code);

}
