/*
 * Serializable record for one alarm entry: device name and channel, date and time strings, type
 * and description, plus read and marked flags, all public with default values.
 */
package com.lorbemex.suv.storage;

import java.io.Serializable;

public final class AlarmLog implements Serializable {
    public String devName = null;
    public int channel = 0;
    public String date = null;
    public String time = null;
    public String type = null;
    public String description = null;
    public boolean read = false;
    public boolean marked = false;

    @Override
    public final String toString() {
        // marked is left out, and read is printed as "true" or "false" under the name readed.
        return String.format(
                "<AlarmLog devName=\"%s\" channel=\"%d\" date=\"%s\" time=\"%s\"" +
                        "type=\"%s\" description=\"%s\" readed=\"%s\">",
                this.devName, this.channel, this.date, this.time, this.type, this.description,
                String.valueOf(this.read));
    }
}
