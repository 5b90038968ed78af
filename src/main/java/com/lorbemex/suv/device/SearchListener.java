/*
 * Receives LAN search changes: an entry string, or null when entries are removed.
 */
package com.lorbemex.suv.device;

public interface SearchListener {
    void onDeviceFound(String deviceName);  // 设备对象的作为参数传进来的,其实是一个设备的字符串描述
}
