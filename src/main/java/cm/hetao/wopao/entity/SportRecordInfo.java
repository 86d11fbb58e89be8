/*
 * Summarizes sport activity under one date string: outdoor time, distances by mode and in total,
 * step count, a minute count and a nested BodyHeathInfo, each with a plain getter and setter.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

//运动记录
public class SportRecordInfo implements Serializable {

    private String date; //日期

    private int outdoor_duration; //户外运动时长

    /**
     * The total is stored, not computed from ride_meters, run_meters and walk_meters, so the class
     * does not keep it equal to their sum. For example, setting run_meters to 500 leaves
     * total_meters unchanged.
     */
    private int total_meters; //总运动距离（米）

    private int ride_meters; //骑行里程

    private int run_meters;  //跑步里程

    private int walk_meters; //步行里程

    /**
     * Serialized together with this record because BodyHeathInfo is Serializable; a null value is
     * allowed and kept as null.
     */
    private BodyHeathInfo health; //身体数据

    private int wopao_minutes; //wopao分钟数

    private int stepcount; //步数

    public int getStepcount() {
        return stepcount;
    }

    public void setStepcount(int stepcount) {
        this.stepcount = stepcount;
    }

    public int getWopao_minutes() {
        return wopao_minutes;
    }

    public void setWopao_minutes(int wopao_minutes) {
        this.wopao_minutes = wopao_minutes;
    }

    public BodyHeathInfo getHealth() {
        return health;
    }

    public void setHealth(BodyHeathInfo health) {
        this.health = health;
    }

    public int getWalk_meters() {
        return walk_meters;
    }

    public void setWalk_meters(int walk_meters) {
        this.walk_meters = walk_meters;
    }

    public int getRun_meters() {
        return run_meters;
    }

    public void setRun_meters(int run_meters) {
        this.run_meters = run_meters;
    }

    public int getRide_meters() {
        return ride_meters;
    }

    public void setRide_meters(int ride_meters) {
        this.ride_meters = ride_meters;
    }

    public int getTotal_meters() {
        return total_meters;
    }

    public void setTotal_meters(int total_meters) {
        this.total_meters = total_meters;
    }

    public int getOutdoor_duration() {
        return outdoor_duration;
    }

    public void setOutdoor_duration(int outdoor_duration) {
        this.outdoor_duration = outdoor_duration;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
