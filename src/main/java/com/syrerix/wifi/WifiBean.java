/*
 * Plain holder for one network, whose compareTo sorts the stronger level first.
 */
package com.syrerix.wifi;

/**
 * One Wi-Fi network as handed to JavaScript. level is the signal level as a decimal string;
 * sorting puts the stronger signal first.
 */
public class WifiBean implements Comparable<WifiBean> {
    private String wifiName;
    private String password;
    private String capabilities;
    private int state;
    /**
     * compareTo parses this, so a null or non-numeric level makes sorting throw
     * NumberFormatException.
     */
    private String level;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    @Override
    public int compareTo(WifiBean o) {
        // Example: this is "2" and o is "4", so 4 - 2 = 2 > 0 and this sorts after o, giving a
        // descending order.
        return Integer.parseInt(o.level) - Integer.parseInt(level);
    }
}
