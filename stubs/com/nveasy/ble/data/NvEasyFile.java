// Stand-in for the NvEasy recorder and its BLE SDK (com.nveasy.ble), which no registry here serves.
// A recording on the recorder; times are in seconds.
package com.nveasy.ble.data;

public class NvEasyFile {
    public int sn;
    public String name;
    public long size;
    public int scene;
    public long startTime;
    public long endTime;
    public int[] recordMarks;
}
