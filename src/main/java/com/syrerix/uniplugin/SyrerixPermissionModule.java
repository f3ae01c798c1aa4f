/*
 * Maps the integer permission ids used by JavaScript (0 location, 1 storage, 2 microphone, 3
 * gallery, 4 notice, 5 bluetooth) to Android runtime permissions, then checks or requests them and
 * reports per-id states as objects with id and flag keys. checkPermissions and requestPermissions
 * both clear and refill the shared permissionStates list. A system request finishes later in
 * onRequestPermissionsResult, which appends to that same list and answers the callback saved by
 * requestPermissions. Bluetooth is not handled as a runtime permission: its state is read from, or
 * switched on through, the default adapter. Separate helpers read whether notifications are
 * enabled and open the notification settings.
 */
package com.syrerix.uniplugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixLog;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SyrerixPermissionModule extends UniModule {
    private static final String TAG = "SyrerixPermission";
    //权限列表
    private final JSONArray permissionStates = new JSONArray();
    //键值
    private static final String KEY_STATES = "states";
    private static final String KEY_CODE = "code";
    private static final String KEY_PERMISSION_ID = "id";
    private static final String KEY_PERMISSION_FLAG = "flag";
    //授权结果
    private static final String KEY_PERMISSION_DENY_FLAG = "denyFlag";
    //权限动作
    private static final int REQUEST_CODE = 888;
    //权限
    private static final int PERMISSION_LOCATION = 0;
    private static final int PERMISSION_STORAGE = 1;
    private static final int PERMISSION_MICROPHONE = 2;
    /**
     * Ids 3 and 4 have no entry in getNativePermissionStringById, so asking for them adds no
     * system permission.
     */
    private static final int PERMISSION_GALLERY = 3;
    private static final int PERMISSION_NOTICE = 4;
    /**
     * Bluetooth is handled through BluetoothAdapter rather than through the runtime permission
     * flow.
     */
    private static final int PERMISSION_BLUETOOTH = 5;
    /**
     * Set by requestPermissions and cleared once the system result has answered it.
     * requestPermission leaves it untouched, so a result from that call reaches whatever callback
     * is still saved.
     */
    private UniJSCallback requestCallback;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a length mismatch the whole result is dropped, and the saved callback stays
        // unanswered.
        if (permissions.length != grantResults.length) {
            SyrerixLog.e(TAG, "权限列表长度跟授权结果列表长度不一致");
            return;
        }
        for (int index = 0; index < permissions.length; index++) {
            String permission = permissions[index];
            int grantResult = grantResults[index];
            JSONObject permissionState = new JSONObject();
            // Maps the system name back to its JavaScript id, or -1 for a name outside the three
            // mapped ones.
            permissionState.put(KEY_PERMISSION_ID, getIndexByPermission(permission));
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                permissionState.put(KEY_PERMISSION_FLAG, true);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mUniSDKInstance.getContext(), permission)) {
                permissionState.put(KEY_PERMISSION_FLAG, false);
                SyrerixLog.d(TAG, "好好教育下用户，不给权限的结果");
            } else {
                // 用户已选择不再询问
                permissionState.put(KEY_PERMISSION_FLAG, false);
                permissionState.put(KEY_PERMISSION_DENY_FLAG, "");
            }
            // Appended after any entries requestPermissions already added, such as the bluetooth
            // entry.
            permissionStates.add(permissionState);
        }
        // 封装为JSONObject
        JSONObject ret = new JSONObject();
        ret.put(KEY_STATES, permissionStates);
        // The callback is answered once per request and then dropped, so a later result with no
        // new request fires nothing.
        if (requestCallback != null) {
            requestCallback.invoke(ret);
            requestCallback = null;
        }
    }

    /**
     * 检查权限
     */
    @UniJSMethod(uiThread = false)
    public void checkPermissions(List<Integer> permissions, UniJSCallback callback) {
        // Starts a fresh report in the same list that the request flow fills.
        permissionStates.clear();

        List<String> requestPermission = new ArrayList<>();
        Iterator<Integer> it = permissions.iterator();
        boolean bluetooth = false;
        while (it.hasNext()) {
            int curPermission = it.next();
            if (PERMISSION_BLUETOOTH == curPermission) {
                // 蓝牙单独处理
                bluetooth = true;
            } else {
                // 将权限映射为系统权限，一个权限可能对应多个系统权限，所以这里使用addAll
                requestPermission.addAll(Arrays.asList(getNativePermissionStringById(curPermission)));
            }
        }

        // Below API 23 permissions are granted at install, so no entries are produced for them and
        // only a bluetooth entry can appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < requestPermission.size(); i++) {
                String curPermission = requestPermission.get(i);
                JSONObject curPermissionState = new JSONObject();
                // Entries are made per system permission, so an id that maps to several
                // permissions would appear once for each of them.
                curPermissionState.put(KEY_PERMISSION_ID, getIndexByPermission(curPermission));
                // 是否已经授权
                boolean ok = ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), curPermission) == PackageManager.PERMISSION_GRANTED;
                if (ok) {
                    curPermissionState.put(KEY_PERMISSION_FLAG, true);
                } else {
                    curPermissionState.put(KEY_PERMISSION_FLAG, false);
                }
                permissionStates.add(curPermissionState);
            }
        }

        // 如果请求的权限列表中包含了蓝牙权限
        if (bluetooth) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            JSONObject curPermissionState = new JSONObject();
            curPermissionState.put(KEY_PERMISSION_ID, PERMISSION_BLUETOOTH);
            // Reports whether the adapter is switched on, not whether a permission was granted.
            boolean bluetoothEnable = bluetoothAdapter.isEnabled();
            if (bluetoothEnable) {
                curPermissionState.put(KEY_PERMISSION_FLAG, true);
            } else {
                curPermissionState.put(KEY_PERMISSION_FLAG, false);
            }
            permissionStates.add(curPermissionState);
        }

        // 封装为JSONObject
        JSONObject ret = new JSONObject();
        ret.put(KEY_CODE, 0);
        ret.put(KEY_STATES, permissionStates);
        if (callback != null) {
            // 保留回调引用，可多次回调
            callback.invokeAndKeepAlive(ret);
        }
    }

    /**
     * 检查通知权限
     */
    @UniJSMethod(uiThread = false)
    public boolean checkNotificationPermission() {
        // Reads the app-level notification switch; this is not a runtime permission and has no id
        // in the request flow.
        return NotificationManagerCompat.from(mUniSDKInstance.getContext()).areNotificationsEnabled();
    }

    /**
     * 请求权限
     */
    @UniJSMethod(uiThread = false)
    public void requestPermissions(List<Integer> permissions, UniJSCallback callback) {
        // Saved for onRequestPermissionsResult, which delivers the states once the system dialog
        // closes.
        requestCallback = callback;
        permissionStates.clear();

        List<String> requestPermission = new ArrayList<>();
        boolean bluetooth = false;
        // Each Integer is unboxed, so a null element in permissions throws NullPointerException.
        for (int curPermission : permissions) {
            if (PERMISSION_BLUETOOTH == curPermission) {
                // 蓝牙单独处理
                bluetooth = true;
            } else {
                // 将权限映射为系统权限，一个权限可能对应多个系统权限，所以这里使用addAll
                requestPermission.addAll(Arrays.asList(getNativePermissionStringById(curPermission)));
            }
        }

        // Ids with no system permission map to empty arrays and add nothing; if none map, the
        // callback is invoked below without a system dialog.
        final int length = requestPermission.size();

        String[] requestCmd = new String[length];
        if (length > 0) {
            requestPermission.toArray(requestCmd);
            // Results arrive later in onRequestPermissionsResult and are appended after the
            // bluetooth entry that is added synchronously below.
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), requestCmd, REQUEST_CODE);
        }

        // 如果请求的权限列表中包含了蓝牙权限
        if (bluetooth) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            JSONObject curPermissionState = new JSONObject();
            curPermissionState.put(KEY_PERMISSION_ID, PERMISSION_BLUETOOTH);
            // enable() asks the adapter to turn on; its boolean, which says whether turning on was
            // started, is reported as the flag.
            boolean ok = bluetoothAdapter.enable();
            curPermissionState.put(KEY_PERMISSION_FLAG, ok);
            permissionStates.add(curPermissionState);
        }

        // 没有系统权限时不会触发系统授权回调，这里需要手动回调
        if (length == 0) {
            // 封装为JSONObject
            JSONObject ret = new JSONObject();
            // At this point the states hold only the bluetooth entry, or nothing when neither
            // bluetooth nor a mapped id was asked for.
            ret.put(KEY_STATES, permissionStates);
            if (callback != null) {
                // 保留回调引用，可多次回调
                callback.invokeAndKeepAlive(ret);
            }
        }
    }

    /**
     * 请求权限（单个，仅Android）
     */
    @UniJSMethod(uiThread = false)
    public void requestPermission(int permissionId) {
        // Ids without a system permission (3, 4, 5 and unknown ids) return here without showing
        // any dialog.
        String[] requestPermission = getNativePermissionStringById(permissionId);
        if (requestPermission.length == 0) {
            return;
        }
        Activity curActivity = (Activity) mUniSDKInstance.getContext();
        SyrerixLog.d(TAG, "继续提醒用户是否允许");
        // The id itself is used as the request code instead of REQUEST_CODE.
        // onRequestPermissionsResult ignores request codes, so this result is still appended to
        // the shared states.
        ActivityCompat.requestPermissions(curActivity, requestPermission, permissionId);
    }

    /**
     * 跳转至通知设置界面
     */
    @UniJSMethod(uiThread = false)
    public void gotoNotificationSetting() {
        Context context = mUniSDKInstance.getContext();
        ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();
        Intent intent = new Intent();
        try {
            // android 8.0 引导
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, the app notification page is opened by package name.
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, appInfo.uid);
            }
            // android 5.0-7.0
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 to 25 use this action string with the app_package and app_uid extras.
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", appInfo.uid);
            }
            // Below API 21 the intent has no action. Any exception thrown here lands in the catch,
            // which opens the app details page instead.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback reuses the same intent, so extras set in the try stay on it alongside
            // the package data URI.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.putExtra("package", context.getPackageName());
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        }
    }

    /**
     * Returns an empty array, never null, for ids 3, 4, 5 and unknown ids, so callers can addAll
     * it or test its length without a null check.
     */
    private String[] getNativePermissionStringById(int permission) {
        switch (permission) {
            case PERMISSION_LOCATION:
                return new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                };
            case PERMISSION_STORAGE:
                return new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            case PERMISSION_MICROPHONE:
                return new String[]{
                        android.Manifest.permission.RECORD_AUDIO
                };
            default:
                break;
        }
        return new String[0];
    }

    private int getIndexByPermission(String permission) {
        // Inverse of getNativePermissionStringById for its three strings; any other string gives
        // -1.
        int ret = -1;
        switch (permission) {
            case android.Manifest.permission.ACCESS_FINE_LOCATION:
                ret = PERMISSION_LOCATION;
                break;
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                ret = PERMISSION_STORAGE;
                break;
            case android.Manifest.permission.RECORD_AUDIO:
                ret = PERMISSION_MICROPHONE;
                break;
            default:
                break;
        }
        return ret;
    }
}
