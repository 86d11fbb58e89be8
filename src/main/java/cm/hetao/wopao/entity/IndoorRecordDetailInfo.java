/*
 * Carries one indoor record entry: a device label, a device icon string and an integer duration,
 * each read and written through a plain getter and setter.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

public class IndoorRecordDetailInfo implements Serializable {

    private String device_text;

    private String device_icon;

    /**
     * Starts at 0 when never set; the unit is not fixed by this class.
     */
    private int duration;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getDevice_text() {
        return device_text;
    }

    public void setDevice_text(String device_text) {
        this.device_text = device_text;
    }

    public String getDevice_icon() {
        return device_icon;
    }

    public void setDevice_icon(String device_icon) {
        this.device_icon = device_icon;
    }
}
