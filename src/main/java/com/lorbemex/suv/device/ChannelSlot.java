package com.lorbemex.suv.device;

final class ChannelSlot {
    int count = 0;
    int minId = -1;
    int maxId = -1;
    int startIndex = -1;
    int endIndex = -1;
    DeviceController owner = null;
}
