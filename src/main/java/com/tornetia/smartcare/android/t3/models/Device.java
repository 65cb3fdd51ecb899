/*
 * Serializable plain data describing a device's identifiers, operating system and current cell
 * tower and Wi-Fi access point.
 */
package com.tornetia.smartcare.android.t3.models;

import java.io.Serializable;

public class Device implements Serializable {
    private static final long serialVersionUID = 3091719249053494207L;
    public String Mdn;
    public String DeviceInfo;
    public String OS;
    public String Meid;
    public String TowerCellID;
    public String AccessPointMac;
    public String AccessPointSsid;
}
