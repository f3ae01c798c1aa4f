/*
 * Exposes Wi-Fi control to the uni-app JavaScript side: location permission checks, scans,
 * connection info, switching the radio, and joining or leaving a network. Results go back through
 * UniJSCallback as JSON objects, mostly carrying a numeric code where 0 means success. The single
 * _callback field is shared by the permission flow and the scan flow. checkLocationPermission or
 * startScan stores it, and onRequestPermissionsResult or the receiver's onReceive invokes and
 * clears it, so only the most recently stored request gets an answer. Each scan rebuilds the list
 * field through sortScanResult before it is sent.
 */
package com.syrerix.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixLog;
import com.syrerix.SyrerixUtils;
import com.syrerix.wifi.WifiBean;
import com.syrerix.wifi.WifiSupport;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SyrerixWifiModule extends UniDestroyableModule {

	private static final String TAG = "SyreRix";

	/**
	 * 扫描到的wifi列表
	 */
	private final List<WifiBean> list = new ArrayList<>();
	/**
	 * wifi扫描结果广播接收器
	 */
	private final WifiBroadcastReceiver wifiReceiver = new WifiBroadcastReceiver();
	/**
	 * wifi扫描及权限申请回调
	 */
	private UniJSCallback _callback;

	@Override
	public void destroy() {
		SyrerixLog.e(TAG,"wifi module destroy");
		// A scan still waiting for its results leaves the receiver registered.
		try {
			// The application context is used because startScan registers the receiver on that
			// same context; unregistering through another context would not find it.
			mUniSDKInstance.getContext().getApplicationContext().unregisterReceiver(wifiReceiver);
		} catch (IllegalArgumentException e) {
			// no scan was waiting
		}
	}

	/**
	 * 检查地理位置权限
	 * @param callback
	 */
	@UniJSMethod(uiThread = true)
	public void checkLocationPermission(UniJSCallback callback) {
		SyrerixLog.d(TAG, "wifi check location permission");

		// Stays 0 when every permission is already granted, and becomes -1 at the first denied
		// one.
		int resultCode = 0;

		Context ctx = mUniSDKInstance.getContext();
		// The cast requires the module's context to be an Activity, which both the rationale check
		// and requestPermissions need.
		Activity activity = (Activity)ctx;

		// Granted permissions are skipped. At the first denied one, if a rationale should be
		// shown, the loop stops and -1 is reported without asking. Otherwise a request is issued
		// and the answer comes later. Example: coarse granted, fine denied with no rationale means
		// a request is made and the method returns without invoking the callback.
		for (String permission : NEEDED_PERMISSIONS) {
			int result = ContextCompat.checkSelfPermission(ctx, permission);
			if (PackageManager.PERMISSION_DENIED != result) {
				continue;
			} else {
				resultCode = -1;
			}

			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				break;
			}

			// The whole array is requested, not only the denied entry, so
			// onRequestPermissionsResult sees a result for both permissions.
			ActivityCompat.requestPermissions(activity, NEEDED_PERMISSIONS, REQUEST_CODE);
			// onRequestPermissionsResult reads this field to answer once the user responds.
			_callback = callback;
			return;
		}

		// Reached only when nothing was requested: code 0 if all permissions are granted, -1 if a
		// denied permission needs a rationale.
		if (null != callback) {
			JSONObject result = new JSONObject();
			result.put("code", resultCode);
			callback.invoke(result);
		}
	}

	@UniJSMethod(uiThread = true)
	public void connectedWifiInfo(UniJSCallback callback){
		Context ctx = mUniSDKInstance.getContext();
		WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		SyrerixLog.d(TAG,"wifi connected info: "+wifiInfo.toString());
		JSONObject result = new JSONObject();
		// Android wraps a UTF-8 SSID in double quotes, so every quote character is removed; for
		// example "Home" in quotes becomes Home.
		if (wifiInfo.getSSID() != null){
			result.put("wifiName",wifiInfo.getSSID().replace("\"",""));
		}else {
			// A placeholder name is sent when no SSID is reported.
			result.put("wifiName","<<None>>");
		}
		if (callback != null){
			callback.invoke(result);
		}
	}

	/**
	 * 搜索wifi列表
	 * @param callback
	 */
	@UniJSMethod(uiThread = true)
	public void startScan(UniJSCallback callback) {
		// The callback is kept until the first scan-results broadcast. If enabling Wi-Fi fails
		// below, it is told so at once.
		_callback = callback;
		Context ctx = mUniSDKInstance.getContext().getApplicationContext();

		WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			// If the enable request is refused, the scan is abandoned and the stored callback is
			// cleared so a later broadcast cannot answer it.
			if (!wifiManager.setWifiEnabled(true)) {
				SyrerixLog.e(TAG,"wifi enable system wifi switch failed");
				_callback = null;
				if (null != callback) {
					JSONObject result = new JSONObject();
					result.put("code", -1);
					result.put("msg", "打开WiFi失败");
					callback.invoke(result);
				}
				return;
			}
		}

		// Wifi搜索结果广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before the scan starts so that scan's results broadcast is not missed;
        // onReceive unregisters after its first delivery, so each call registers again.
        ctx.registerReceiver(wifiReceiver, filter);

		// 开始扫描
		wifiManager.startScan();
	}

	/**
	 * 检测WIFI开关状态
	 */
	@UniJSMethod(uiThread = false)
	public boolean isWifiEnable() {
		// Runs off the UI thread (uiThread = false) and returns its value to JavaScript
		// synchronously.
		WifiManager wifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		boolean wifiEnabled = wifiManager.isWifiEnabled();
		SyrerixLog.d(TAG, "wifi switch status:"+wifiEnabled);
		return wifiEnabled;
	}

	@UniJSMethod(uiThread = true)
	public void openWifi() {
		// enableSystemWifiFunction resolves the WifiManager from this context's application
		// context.
		enableSystemWifiFunction(mUniSDKInstance.getContext(), true);
	}

	@UniJSMethod(uiThread = true)
	public void closeWifi() {
		enableSystemWifiFunction(mUniSDKInstance.getContext(), false);
	}

	/**
	 * 连接WiFi
	 */
	@UniJSMethod(uiThread = false)
	public Boolean connectWifi(JSONObject options, UniJSCallback callback) {
		// fastjson maps options onto WifiBean by field name; wifiName and password are required,
		// and capabilities is optional.
		WifiBean wifiBean = JSONObject.toJavaObject(options, WifiBean.class);

		// Rejected input reports code -1 and echoes the original options, so the caller can see
		// what was refused.
		if (wifiBean.getWifiName() == null || wifiBean.getPassword() == null) {
			JSONObject result = new JSONObject();
			result.put("code", -1);
			result.put("msg", "参数不合法");
			result.put("options", options);
			callback.invoke(result);

			return false;
		}

		String ssid = wifiBean.getWifiName();
		// A configuration already saved for this SSID is reused when WifiSupport finds one;
		// otherwise a new one gets the SSID in the quoted form the framework expects.
		WifiConfiguration config = WifiSupport.isExists(mUniSDKInstance.getContext(), ssid);
		if (null == config) {
			config = new WifiConfiguration();
			config.SSID = "\"" + ssid + "\"";
		}
		// Missing capabilities default to WPA. Matching uses substrings: "[WPA2-PSK-CCMP][ESS]"
		// contains WPA and sets preSharedKey, "[WEP]" fills wepKeys[0], and a string with neither
		// gets key management NONE, as an open network.
		String capabilities = null == wifiBean.getCapabilities() ? "WPA" : wifiBean.getCapabilities();
		// Quotes mark the password as an ASCII passphrase rather than a hex key in
		// WifiConfiguration.
		String key = "\"" + wifiBean.getPassword() + "\"";
		if (capabilities.contains("WEP")) {
			config.wepKeys[0] = key;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (capabilities.contains("WPA") || capabilities.contains("SAE")) {
			config.preSharedKey = key;
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}

		// The callback is used only for invalid input; the outcome of adding the network is
		// reported through this return value.
		return WifiSupport.addNetWork(config, mUniSDKInstance.getContext());
	}

	/**
	 * 断开WiFi
	 */
	@UniJSMethod(uiThread = false)
	public boolean disconnect() {
		return WifiSupport.disconnect(mUniSDKInstance.getContext());
	}

	/**
	 * 获取wifi信息
	 */
	@UniJSMethod(uiThread = true)
	public void getWifiConfigure(UniJSCallback callback) {
		SyrerixLog.d(TAG, "wifi get wifi configure");
		JSONObject result = new JSONObject();
		JSONObject data = new JSONObject();

		WifiManager wifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Unlike connectedWifiInfo, the SSID is sent as reported, possibly with surrounding
		// quotes.
		String ssid = wifiInfo.getSSID();
		int rssi = wifiInfo.getRssi();
		String ip = SyrerixUtils.intToIp(wifiInfo.getIpAddress());
		String mac = wifiInfo.getMacAddress();

		data.put("ssid", ssid);
		data.put("rssi", rssi);
		data.put("ip", ip);
		data.put("mac", mac);
		// The code is 0 whether or not a network is connected.
		result.put("code", 0);
		result.put("data", data);

		if (null != callback) {
			callback.invoke(result);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results for other request codes are left alone, and the stored callback is kept.
		if (REQUEST_CODE != requestCode) {
			return;
		}

		// If the request was interrupted, permissions is empty and it counts as denied.
		int permissionResult = 0 == permissions.length ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
		for (int i = 0; i < permissions.length; ++i) {
			int result = grantResults[i];
			if (PackageManager.PERMISSION_DENIED == result) {
				permissionResult = result;
				break;
			}
		}

		// Whatever callback is stored at this point gets the answer, and clearing it means it is
		// invoked at most once.
		if (null != _callback) {
			JSONObject result = new JSONObject();
			result.put("code", permissionResult);
			_callback.invoke(result);
			_callback = null;
		}
	}

	/**
	 * Registered by startScan. It rebuilds list from the scan results, answers the stored callback
	 * once, and unregisters itself so later scan broadcasts do not reach it.
	 */
	private class WifiBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				SyrerixLog.w(TAG,"wifi scan results available. List changed");
				// Results are read through WifiSupport rather than taken from the intent extras.
				List<ScanResult> scanResult = WifiSupport.getWifiScanResult(context);
				sortScanResult(scanResult);

				if (null != _callback) {
					JSONObject result = new JSONObject();
					result.put("wifiList", list);
					_callback.invoke(result);
					_callback = null;
				}

				// Unregisters even when no callback is waiting, which leaves destroy's unregister
				// to fall into its catch.
				context.unregisterReceiver(wifiReceiver);
			}
		}
	}

	/**
	 * Util: WiFi相关
	 */
	private final static int REQUEST_CODE = 1;
	private static final String SCHEME_PACKAGE = "package";
	/**
	 * Android requires location permission before Wi-Fi scan results include any networks.
	 */
	private static final String[] NEEDED_PERMISSIONS = new String[] {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	/**
	 * The list is cleared first so no entry from an earlier scan remains, and a null or empty
	 * deduplicated result leaves it empty. Each bean gets state 0, the raw capabilities string and
	 * WifiSupport.getLevel's value as text. Sorting uses WifiBean's natural order.
	 */
	private void sortScanResult(List<ScanResult> results){
		list.clear();
		List<ScanResult> scans = WifiSupport.noSameName(results);
		if (SyrerixUtils.isNullOrEmpty(scans)) {
			return;
		}

		for (int i = 0; i < scans.size(); i++) {
			ScanResult scanResult = scans.get(i);
			WifiBean bean = new WifiBean();
			bean.setWifiName(scanResult.SSID);
			bean.setState(0);
			bean.setCapabilities(scanResult.capabilities);
			bean.setLevel(WifiSupport.getLevel(scanResult.level)+"");
			list.add(bean);
			Collections.sort(list);
		}
	}

	// 显示临时申请授权对话框
	private void showSettingsDialog(Context ctx) {
		// Offers to open the app's system settings page so permissions can be granted there;
		// Cancel only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Need Permissions");
		builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
		builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				openSettings(ctx);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	//open settings page:
	private void openSettings(Context ctx){
		int settingCode = 101;
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// A package: URI with this app's name makes the details screen open for this app.
		Uri uri = Uri.fromParts(SCHEME_PACKAGE, ctx.getPackageName(),null);
		intent.setData(uri);

		((Activity)ctx).startActivityForResult(intent,settingCode);
	}

	/**
	 * Returns true only when a context is given, an active network exists and it reports itself
	 * available; any null along the way yields false.
	 */
	private boolean isNetworkConnected(Context context){
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			}
		}

		return false;
	}

	private void enableSystemWifiFunction(Context ctx, boolean enabled) {
		WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// Acts only when Wi-Fi is not already in the asked state.
		if (wifiManager.isWifiEnabled() != enabled) {
			// A refusal is only logged, so openWifi and closeWifi give JavaScript no result either
			// way.
			if (!wifiManager.setWifiEnabled(enabled)) {
				SyrerixLog.e(TAG,"wifi set system wifi enabled failed "+enabled);
			}
		}
	}
}
