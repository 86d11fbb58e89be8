/*
 * Holds system settings as strings, one field per setting, each with a plain getter and setter.
 * The settings cover speed bounds for walk, run and ride, points per activity and a daily point
 * limit, device reservation timing, and minute and fee limits for service charges. Every value is
 * text, so each caller must parse it and decide what to do when it is null or not a number. No
 * method relates one setting to another.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

//系统设置
public class SystemConfigInfo implements Serializable {
    private String service_minutes_upper; //服务费：时长上限 分

    /**
     * These accessors appear before the field declarations that follow; Java does not depend on
     * declaration order here.
     */
    public String getService_minutes_upper() {
        return service_minutes_upper;
    }

    public void setService_minutes_upper(String service_minutes_upper) {
        this.service_minutes_upper = service_minutes_upper;
    }

    /**
     * The daily point limit and the per-activity point values are independent strings, and this
     * class does no capping of point totals.
     */
    private String point_limit_of_day;
    /**
     * Ride, run and walk each have separate lower and upper speed fields. Nothing here checks that
     * a lower value does not exceed its upper partner, so a range built from them is whatever pair
     * was set.
     */
    private String speed_ride_lower;
    private String speed_ride_upper;
    private String point_by_ride;
    /**
     * Reservation confirm seconds and reservation timeout are stored side by side; only the first
     * name states a unit, and the class converts neither.
     */
    private String device_reserve_confirm_seconds;
    private String speed_run_lower;
    private String speed_run_upper;
    private String point_by_run;
    private String device_reserve_timeout;
    /**
     * The service-minute bounds, the price per service minute and the service fee lower bound are
     * separate values, and no fee is computed from them here.
     */
    private String service_minutes_lower;
    private String service_price_of_minute;
    private String speed_walk_upper;
    private String point_by_share;
    private String point_by_walk;
    /**
     * fee_of_minute and minutes_lower are kept apart from the service fields and are likewise
     * returned exactly as set.
     */
    private String fee_of_minute;
    private String service_fee_lower;
    private String speed_walk_lower;
    private String minutes_lower;

    public String getDevice_reserve_timeout() {
        return device_reserve_timeout;
    }

    public void setDevice_reserve_timeout(String device_reserve_timeout) {
        this.device_reserve_timeout = device_reserve_timeout;
    }

    public String getPoint_limit_of_day() {
        return point_limit_of_day;
    }

    public void setPoint_limit_of_day(String point_limit_of_day) {
        this.point_limit_of_day = point_limit_of_day;
    }

    public String getSpeed_ride_lower() {
        return speed_ride_lower;
    }

    public void setSpeed_ride_lower(String speed_ride_lower) {
        this.speed_ride_lower = speed_ride_lower;
    }

    public String getSpeed_walk_lower() {
        return speed_walk_lower;
    }

    public void setSpeed_walk_lower(String speed_walk_lower) {
        this.speed_walk_lower = speed_walk_lower;
    }

    public String getDevice_reserve_confirm_seconds() {
        return device_reserve_confirm_seconds;
    }

    public void setDevice_reserve_confirm_seconds(String device_reserve_confirm_seconds) {
        this.device_reserve_confirm_seconds = device_reserve_confirm_seconds;
    }

    public String getPoint_by_ride() {
        return point_by_ride;
    }

    public void setPoint_by_ride(String point_by_ride) {
        this.point_by_ride = point_by_ride;
    }

    public String getSpeed_ride_upper() {
        return speed_ride_upper;
    }

    public void setSpeed_ride_upper(String speed_ride_upper) {
        this.speed_ride_upper = speed_ride_upper;
    }

    public String getMinutes_lower() {
        return minutes_lower;
    }

    public void setMinutes_lower(String minutes_lower) {
        this.minutes_lower = minutes_lower;
    }

    public String getPoint_by_run() {
        return point_by_run;
    }

    public void setPoint_by_run(String point_by_run) {
        this.point_by_run = point_by_run;
    }

    public String getService_price_of_minute() {
        return service_price_of_minute;
    }

    public void setService_price_of_minute(String service_price_of_minute) {
        this.service_price_of_minute = service_price_of_minute;
    }

    public String getService_minutes_lower() {
        return service_minutes_lower;
    }

    public void setService_minutes_lower(String service_minutes_lower) {
        this.service_minutes_lower = service_minutes_lower;
    }

    public String getSpeed_run_upper() {
        return speed_run_upper;
    }

    public void setSpeed_run_upper(String speed_run_upper) {
        this.speed_run_upper = speed_run_upper;
    }

    public String getFee_of_minute() {
        return fee_of_minute;
    }

    public void setFee_of_minute(String fee_of_minute) {
        this.fee_of_minute = fee_of_minute;
    }

    public String getPoint_by_share() {
        return point_by_share;
    }

    public void setPoint_by_share(String point_by_share) {
        this.point_by_share = point_by_share;
    }

    public String getService_fee_lower() {
        return service_fee_lower;
    }

    public void setService_fee_lower(String service_fee_lower) {
        this.service_fee_lower = service_fee_lower;
    }

    public String getSpeed_run_lower() {
        return speed_run_lower;
    }

    public void setSpeed_run_lower(String speed_run_lower) {
        this.speed_run_lower = speed_run_lower;
    }

    public String getSpeed_walk_upper() {
        return speed_walk_upper;
    }

    public void setSpeed_walk_upper(String speed_walk_upper) {
        this.speed_walk_upper = speed_walk_upper;
    }

    public String getPoint_by_walk() {
        return point_by_walk;
    }

    public void setPoint_by_walk(String point_by_walk) {
        this.point_by_walk = point_by_walk;
    }
}
