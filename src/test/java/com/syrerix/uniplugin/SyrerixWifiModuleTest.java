package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.wifi.WifiBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyrerixWifiModuleTest {

    private UniHost host;
    private SyrerixWifiModule module;
    private WifiManager wifiManager;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new UniHost(activity);
        module = new SyrerixWifiModule();
        module.mUniSDKInstance = host;
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scanListIsDeduplicatedAndStrongestFirst() {
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Weak", "00:00:00:00:00:01", "[WPA2]", -90, 2412),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:02", "[WPA2]", -80, 2412),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:03", "[WPA2]", -40, 2437),
                ShadowScanResult.newInstance("", "00:00:00:00:00:04", "[ESS]", -30, 2462)));

        module.startScan(host.callback);
        shadowOf(Looper.getMainLooper()).idle();

        List<WifiBean> list = (List<WifiBean>) ((JSONObject) host.results.get(0)).get("wifiList");
        assertEquals(2, list.size());
        assertEquals("Home", list.get(0).getWifiName());
        assertEquals("4", list.get(0).getLevel());
        assertEquals("Weak", list.get(1).getWifiName());
    }

    @Test
    public void openAndCloseSwitchWifi() {
        module.closeWifi();
        assertFalse(module.isWifiEnable());
        module.openWifi();
        assertTrue(module.isWifiEnable());
    }

    @Test
    public void scanWithWifiOffThatCannotBeSwitchedOnAnswersAtOnce() {
        module.closeWifi();
        shadowOf(wifiManager).setWifiModifiable(false);
        module.startScan(host.callback);
        assertEquals(-1, ((JSONObject) host.results.get(0)).getIntValue("code"));
    }

    @Test
    public void connectWifiSavesTheGivenNetworkAndRefusesMissingFields() {
        JSONObject options = new JSONObject();
        options.put("wifiName", "Home");
        options.put("password", "secret12");
        options.put("capabilities", "[WPA2-PSK-CCMP][ESS]");

        assertTrue(module.connectWifi(options, host.callback));
        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        assertEquals(1, saved.size());
        assertEquals("\"Home\"", saved.get(0).SSID);
        assertEquals("\"secret12\"", saved.get(0).preSharedKey);

        assertTrue(module.connectWifi(options, host.callback));
        assertEquals(1, wifiManager.getConfiguredNetworks().size());

        options.remove("password");
        assertFalse(module.connectWifi(options, host.callback));
        assertEquals(-1, ((JSONObject) host.results.get(0)).getIntValue("code"));
    }

    @Test
    public void connectWifiSavesAnOpenNetworkWithoutAKeyAndANewPasswordForASavedOne() {
        JSONObject open = new JSONObject();
        open.put("wifiName", "Cafe");
        open.put("password", "");
        open.put("capabilities", "[ESS]");
        JSONObject home = new JSONObject();
        home.put("wifiName", "Home");
        home.put("password", "old-pass");
        home.put("capabilities", "[WPA2-PSK-CCMP][ESS]");

        assertTrue(module.connectWifi(open, host.callback));
        assertTrue(module.connectWifi(home, host.callback));
        home.put("password", "new-pass");
        assertTrue(module.connectWifi(home, host.callback));

        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        assertEquals(2, saved.size());
        WifiConfiguration cafe = "\"Cafe\"".equals(saved.get(0).SSID) ? saved.get(0) : saved.get(1);
        assertTrue(cafe.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(null, cafe.preSharedKey);
        WifiConfiguration homeSaved = cafe == saved.get(0) ? saved.get(1) : saved.get(0);
        assertEquals("\"new-pass\"", homeSaved.preSharedKey);
    }

    @Test
    public void locationCheckAsksOnceAndReportsTheAnswer() {
        module.checkLocationPermission(host.callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        assertTrue(host.results.isEmpty());

        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(-1, ((JSONObject) host.results.get(0)).getIntValue("code"));

        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        module.checkLocationPermission(host.callback);
        assertEquals(0, ((JSONObject) host.results.get(1)).getIntValue("code"));
    }

    @Test
    public void connectedNetworkIsReportedQuotedOnlyInTheConfigure() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setRssi(-50);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.7"));
        shadowOf(wifiManager).setConnectionInfo(info);

        module.connectedWifiInfo(host.callback);
        module.getWifiConfigure(host.callback);

        assertEquals("Home", ((JSONObject) host.results.get(0)).getString("wifiName"));
        JSONObject data = ((JSONObject) host.results.get(1)).getJSONObject("data");
        assertEquals("\"Home\"", data.getString("ssid"));
        assertEquals(-50, data.getIntValue("rssi"));
        assertEquals("192.0.2.7", data.getString("ip"));
    }
}
