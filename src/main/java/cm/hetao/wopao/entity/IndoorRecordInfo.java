/*
 * Bean for one dated group of indoor records: a date String, an int duration and a list of
 * IndoorRecordDetailInfo rows.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;
import java.util.List;

//室内运动记录（按天）
public class IndoorRecordInfo implements Serializable {

    private String date;
    /**
     * duration is held as given. Nothing here sums the details into it, so the two are not kept in
     * step.
     */
    private int duration;
    private List<IndoorRecordDetailInfo> details;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<IndoorRecordDetailInfo> getDetails() {
        return details;
    }

    public void setDetails(List<IndoorRecordDetailInfo> details) {
        this.details = details;
    }
}
