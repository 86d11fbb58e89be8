/*
 * Wraps IndoorRecordDetailInfo in the adapter library's SectionEntity, so one list can mix header
 * rows, built from a flag, title and duration, with item rows built from a detail object.
 */
package cm.hetao.wopao.entity;

import com.chad.library.adapter.base.entity.SectionEntity;

public class IndoorRecordSection extends SectionEntity<IndoorRecordDetailInfo> {

    private int duration;


    /**
     * Item-row constructor; duration stays 0 here.
     */
    public IndoorRecordSection(IndoorRecordDetailInfo detail) {
        super(detail);
    }

    public IndoorRecordSection(boolean isHeader, String header, int duration) {
        super(isHeader, header);
        this.duration = duration;
    }


    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
