/*
 * Plain field record: the id and index fields start at -1, inUse at 0 and owner at null.
 */
package com.lorbemex.suv.device;

final class ChannelSlot {
    int inUse = 0;
    int streamId = -1;
    int maxId = -1;
    int channel = -1;
    int endIndex = -1;
    DeviceController owner = null;
}
