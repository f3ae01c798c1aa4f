/*
 * Exposes live-stream, audio, image-quality and SD-card playback controls of SyrerixDeviceManager
 * to uni-app JavaScript, and reports the outcome either through a UniJSCallback or as global
 * events fired on the uni-app instance. Live connection status goes out on liveConnectEvent
 * through the shared syrerixCallback. Playback connection status goes out on playbackConnectEvent
 * through a listener built for each startPlayback call, and per-date recording lists go out on
 * playbackSdcardConfigEvent. Most command methods answer code 0 as soon as the manager call
 * returns, so that code only shows the command was issued, not that the device acted.
 * gotoNativePage opens SyrerixPlayerActivity for a result, which onActivityResult matches by
 * REQUEST_CODE.
 */
package com.syrerix.uniplugin;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixCallback;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixLog;
import com.syrerix.activity.SyrerixPlayerActivity;
import com.syrerix.bean.SyrerixRequestBean;
import com.syrerix.callbacks.PlaybackConnectListener;
import com.syrerix.callbacks.SdcardConfigListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 音视频模块
 */
public class SyrerixAVModule extends UniModule {
    private static final String TAG = "SyreRix";
    /**
     * One map is reused for every liveConnectEvent: each event overwrites its single code key, and
     * the same instance is handed to fireGlobalEventCallback each time.
     */
    private final Map<String, Object> eventRet = new HashMap<>();

    private static final String LIVE_CONNECT_EVENT = "liveConnectEvent"; //直播连接事件监听
    private static final String PLAYBACK_CONNECT_EVENT = "playbackConnectEvent"; //回放连接事件监听
    private static final String PLAYBACK_SDCARD_CONFIG_EVENT = "playbackSdcardConfigEvent"; //录像配置回调事件监听

    /**
     * Shared by every startStream call. Progress and error codes land in the same key of the same
     * event, so listeners can tell them apart only by the code value.
     */
    private final SyrerixCallback syrerixCallback = new SyrerixCallback() {

        @Override
        public void onProgress(int code) {
            SyrerixLog.d(TAG, "v-component connect status:" + code);
            ((Activity) mUniSDKInstance.getContext()).runOnUiThread(() -> {
                //设备通信连接状态
                eventRet.put("code", code);
                mUniSDKInstance.fireGlobalEventCallback(LIVE_CONNECT_EVENT, eventRet);
            });
        }

        @Override
        public void onError(int code) {
            ((Activity) mUniSDKInstance.getContext()).runOnUiThread(() -> {
                //设备通信连接状态
                eventRet.put("code", code);
                mUniSDKInstance.fireGlobalEventCallback(LIVE_CONNECT_EVENT, eventRet);
            });
        }
    };


    /**
     * 直播互动：开启通话
     */
    @UniJSMethod(uiThread = true)
    public void startStream(JSONObject options) {
        SyrerixLog.d(TAG, "av uni_call: startStream " + options);
        // toJavaObject maps the JSON fields of options onto SyrerixRequestBean; a null result is
        // reported at once as code -1 on the live event, and no connection is attempted.
        SyrerixRequestBean param = JSONObject.toJavaObject(options, SyrerixRequestBean.class);
        if (null == param) {
            eventRet.put("code", -1);
            mUniSDKInstance.fireGlobalEventCallback(LIVE_CONNECT_EVENT, eventRet);
            return;
        }

        // This method returns nothing; connection progress and failure reach JavaScript only
        // through syrerixCallback.
        SyrerixDeviceManager.instance().connectStream(param, syrerixCallback);
    }

    /**
     * 直播互动：停止命令
     */
    @UniJSMethod(uiThread = true)
    public void stopStream(String id) {
        SyrerixLog.d(TAG, "av uni_call: stopStream");
        SyrerixDeviceManager.instance().disconnectStream(id);  // 断开流连接
    }

    /**
     * 改变静音状态[取消静音]
     */
    @UniJSMethod(uiThread = true)
    public void userCancelSilent(UniJSCallback callback) {
        SyrerixLog.d(TAG, "av uni-app interface: userCancelSilent");
        // Cancelling mute is done by starting microphone capture, so the mute state is the capture
        // state itself.
        SyrerixDeviceManager.instance().startAudioRecord();
        JSONObject res = new JSONObject();
        res.put("code", 0);
        callback.invoke(res);
    }

    /**
     * 改变静音状态[静音]
     */
    @UniJSMethod(uiThread = true)
    public void userBeginSilent(UniJSCallback callback) {
        SyrerixLog.d(TAG, "av uni-app interface: userBeginSilent");
        SyrerixDeviceManager.instance().stopAudioRecord();
        JSONObject res = new JSONObject();
        res.put("code", 0);
        callback.invoke(res);
    }

    /**
     * 打开或关闭扬声器
     */
    @UniJSMethod(uiThread = true)
    public void speakerPhoneOn(boolean on, UniJSCallback callback) {
        SyrerixLog.d(TAG, "av uni-app interface: speakerPhoneOn " + on);
        SyrerixDeviceManager.instance().setSpeakerphoneOn(on);
        JSONObject res = new JSONObject();
        res.put("code", 0);
        callback.invoke(res);
    }

    /**
     * 打开或关闭变声模式
     */
    @UniJSMethod(uiThread = true)
    public void switchPitchSemiTones(boolean on) {
        SyrerixLog.d(TAG, "av uni-app interface: switchPitchSemiTones: " + on);
        // on is forwarded as-is, and nothing is reported back to JavaScript.
        SyrerixDeviceManager.instance().setAudioEffect(on);
    }

    /**
     * 发送开始音频流命令
     */
    @UniJSMethod(uiThread = true)
    public void sendStartAudioStream(String devId, UniJSCallback callback) {
        // Switches the device to audio-only streaming. Like the other stream and quality commands
        // below, the callback gets code 0 once the manager call returns.
        SyrerixDeviceManager.instance().setDeviceOnlyAudioStreamMode(devId);
        JSONObject res = new JSONObject();
        res.put("code", 0);
        callback.invoke(res);
    }

    /**
     * 发送开始音视频流命令
     */
    @UniJSMethod(uiThread = true)
    public void sendStartAVStream(String devId, UniJSCallback callback) {
        SyrerixLog.d(TAG, "av 发送开始音视频流命令");
        SyrerixDeviceManager.instance().setDeviceAudioVideoStreamMode(devId);
        JSONObject res = new JSONObject();
        res.put("code", 0);
        callback.invoke(res);
    }

    /**
     * 发送停止音视频流命令
     */
    @UniJSMethod(uiThread = true)
    public void sendStopAVStream(String devId, UniJSCallback callback) {
        SyrerixLog.d(TAG, "av 发送停止音视频流命令");
        SyrerixDeviceManager.instance().setDeviceNoneStreamMode(devId);
        JSONObject res = new JSONObject();
        res.put("code", 0);
        callback.invoke(res);
    }

    /**
     * 请求提高画质
     */
    @UniJSMethod(uiThread = true)
    public void requestAdjustUp(String devId, UniJSCallback callback) {
        SyrerixDeviceManager.instance().setDeviceQualityUp(devId);
        JSONObject res = new JSONObject();
        res.put("code", 0);
        callback.invoke(res);
    }

    /**
     * 请求降低画质
     */
    @UniJSMethod(uiThread = true)
    public void requestAdjustDown(String devId, UniJSCallback callback) {
        SyrerixDeviceManager.instance().setDeviceQualityDown(devId);
        JSONObject res = new JSONObject();
        res.put("code", 0);
        callback.invoke(res);
    }

    /**
     * 请求配置默认画质
     */
    @UniJSMethod(uiThread = true)
    public void requestDeviceDefault(String devId, UniJSCallback callback) {
        SyrerixDeviceManager.instance().setDeviceDefaultQuality(devId);
        JSONObject res = new JSONObject();
        res.put("code", 0);
        callback.invoke(res);
    }

    /**
     * 启动设备回放功能
     */
    @UniJSMethod(uiThread = true)
    public void startPlayback(JSONObject options) {
        SyrerixLog.d(TAG, "av uni_call: startPlayback " + options);

        //返回结果
        Map<String, Object> ret = new HashMap<>();
        // ret belongs to this call and is captured by the listener below, so every event of this
        // playback session goes out in the same map and keys accumulate. For example, after
        // progress 3 and then an error, the error event still contains progress 3.
        SyrerixRequestBean param = JSONObject.toJavaObject(options, SyrerixRequestBean.class);
        if (null == param) {
            // Failure here is reported under errCode, whereas startStream uses the code key.
            ret.put("errCode", -1);
            mUniSDKInstance.fireGlobalEventCallback(PLAYBACK_CONNECT_EVENT, ret);
            return;
        }

        // Only the server, client and device fields of the bean are passed on for playback.
        SyrerixDeviceManager.instance().connectPlayback(param.serverIp, param.serverPort,
                param.cliId, param.cliToken, param.devId, param.devToken,
                new PlaybackConnectListener() {
                    @Override
                    public void onProgress(int status) {
                        SyrerixLog.v(TAG, "av connect progress:" + status);
                        ret.put("progress", status);
                        mUniSDKInstance.fireGlobalEventCallback(PLAYBACK_CONNECT_EVENT, ret);
                    }

                    @Override
                    public void onDisconnect() {}

                    @Override
                    public void onSdCardConfig(List<String> filelist) {
                        // An SD card with no recordings gives an empty list and no date.
                        if (!filelist.isEmpty()) {
                            // The first entry of the list is reported as the date; the full list
                            // is also sent under data.
                            ret.put("date", filelist.get(0));
                        }
                        // Converting to a JSON string and parsing it back turns the Java list into
                        // a fastjson JSONArray for the event payload.
                        ret.put("data", JSONArray.parseArray(JSON.toJSONString(filelist)));
                        mUniSDKInstance.fireGlobalEventCallback(PLAYBACK_CONNECT_EVENT, ret);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        ret.put("errCode", errCode);
                        ret.put("errMsg", errMsg);
                        mUniSDKInstance.fireGlobalEventCallback(PLAYBACK_CONNECT_EVENT, ret);
                    }
                });
    }

    /**
     * 停止回放功能
     */
    @UniJSMethod(uiThread = true)
    public void stopPlayback(String id) {
        SyrerixLog.e(TAG, "av uni_call: stopPlayback");
        SyrerixDeviceManager.instance().disconnectPlayback(id);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject checkMediaFileExist(String strUid, String userName, int fileState) {
        JSONObject res = new JSONObject();

        // Runs off the UI thread and returns directly to JavaScript, with the manager's FIFO path
        // under url.
        String connectUrl = SyrerixDeviceManager.instance().testGetFifoFullPathName();
        SyrerixLog.d(TAG, connectUrl);
        res.put("url", connectUrl);
        return res;
    }

    @UniJSMethod(uiThread = true)
    public void requestDateMediaFileList(String strUid, String strTime) {
        // strTime must be a decimal integer string, otherwise parseInt throws
        // NumberFormatException before any request is sent. The parsed value is echoed back as
        // date so that replies can be matched to requests.
        final int date = Integer.parseInt(strTime);
        SyrerixDeviceManager.instance().requestDeviceSdCardConfigByDate(strUid, date, new SdcardConfigListener() {
            @Override
            public void onSdCardConfig(List<String> filelist) {
                // Each reply gets a new map, unlike in startPlayback, so an event holds either
                // date and data or only errCode.
                Map<String, Object> params = new HashMap<>();
                params.put("date", date);
                params.put("data", JSONArray.parseArray(JSON.toJSONString(filelist)));
                mUniSDKInstance.fireGlobalEventCallback(PLAYBACK_SDCARD_CONFIG_EVENT, params);
            }

            @Override
            public void onError(int errCode) {
                Map<String, Object> params = new HashMap<>();
                params.put("errCode", errCode);
                mUniSDKInstance.fireGlobalEventCallback(PLAYBACK_SDCARD_CONFIG_EVENT, params);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void requestMediaFile(String strUid, String fileName, int fileState, UniJSCallback callback) {
        // Only strUid and fileName reach the manager; code 0 means only that the request was
        // issued.
        SyrerixDeviceManager.instance().requestDeviceSdCardAvi(strUid, fileName);
        JSONObject res = new JSONObject();
        res.put("code", 0);
        callback.invoke(res);
    }

    /**
     * Request code for the player page. It is public and not final, so a change made before
     * gotoNativePage runs also changes what onActivityResult matches.
     */
    public static int REQUEST_CODE = 1000;

    /**
     * Activity返回值
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that carry a respond extra under this request code are consumed, and they
        // are just logged; everything else goes to the base class.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            //回调返回的数据
            SyrerixLog.e(TAG, "原生页面返回----" + data.getStringExtra("respond"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void gotoNativePage(JSONObject options) {
        // The bean is placed in the intent as an extra, which compiles only because
        // SyrerixRequestBean is Serializable or Parcelable.
        SyrerixRequestBean param = JSONObject.toJavaObject(options, SyrerixRequestBean.class);
        // Nothing happens when the instance is gone or its context is not an Activity, because
        // startActivityForResult needs an Activity.
        if (null != mUniSDKInstance && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), SyrerixPlayerActivity.class);
            intent.putExtra("params", param);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
