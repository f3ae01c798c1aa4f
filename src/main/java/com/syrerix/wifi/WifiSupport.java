package com.syrerix.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi helpers over the system WifiManager.
 */
public class WifiSupport {

    private static final int SIGNAL_LEVELS = 5;
    private static final int MIN_RSSI = -100;
    private static final int MAX_RSSI = -55;

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns the saved configuration of the network named ssid, or null.
     */
    public static WifiConfiguration isExists(Context context, String ssid) {
        List<WifiConfiguration> configs = wifiManager(context).getConfiguredNetworks();
        if (null == configs) {
            return null;
        }
        for (WifiConfiguration config : configs) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /**
     * Saves the configuration, or updates it if it is saved already, and connects to it.
     */
    public static boolean addNetWork(WifiConfiguration config, Context context) {
        WifiManager manager = wifiManager(context);
        int netId = config.networkId >= 0 ? manager.updateNetwork(config) : manager.addNetwork(config);
        return netId >= 0 && manager.enableNetwork(netId, true);
    }

    public static boolean disconnect(Context context) {
        return wifiManager(context).disconnect();
    }

    public static List<ScanResult> getWifiScanResult(Context context) {
        return wifiManager(context).getScanResults();
    }

    /**
     * Keeps one result per non-empty network name, the one with the strongest signal.
     */
    public static List<ScanResult> noSameName(List<ScanResult> results) {
        Map<String, ScanResult> byName = new LinkedHashMap<>();
        if (null != results) {
            for (ScanResult result : results) {
                if (null == result.SSID || result.SSID.isEmpty()) {
                    continue;
                }
                ScanResult kept = byName.get(result.SSID);
                if (null == kept || kept.level < result.level) {
                    byName.put(result.SSID, result);
                }
            }
        }
        return new ArrayList<>(byName.values());
    }

    /**
     * Signal level from 0 (weakest) to 4 for an RSSI in dBm.
     */
    public static int getLevel(int rssi) {
        if (rssi <= MIN_RSSI) {
            return 0;
        }
        if (rssi >= MAX_RSSI) {
            return SIGNAL_LEVELS - 1;
        }
        return (rssi - MIN_RSSI) * (SIGNAL_LEVELS - 1) / (MAX_RSSI - MIN_RSSI);
    }
}
