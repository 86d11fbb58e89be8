/*
 * Holds the detail of one order as flat fields: branch and device labels, start, end, create and
 * payment times, status texts, fee, duration, category images, payment data, a trade number and a
 * list of photos. Each field has a plain getter and setter with no validation or derived value, so
 * the object is filled field by field and read back as stored. It shares almost all fields with
 * OrderInfo but adds trade_no, and neither class converts to the other.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Does not override equals or hashCode, so two instances with identical fields still compare
 * unequal.
 */
public class OrderDetailInfo implements Serializable {


    private String branch_text;
    private String device_text;
    /**
     * Times are kept as strings in whatever form they were set; nothing here parses or orders
     * them, so end_time is not checked against start_time.
     */
    private String create_time;
    private String end_time;
    private String payment_status_text;
    private String payment_mode_text;
    private String type_text;
    private String device_category_text;
    private String start_time;
    private String status_text;
    private String no;
    private String device_mac;
    private int id;
    /**
     * The numeric payment status sits beside payment_status_text, and the class does not tie the
     * two together, so setting one leaves the other unchanged.
     */
    private int payment_status;
    /**
     * Fee is a String, so callers parse it before any arithmetic; a null or non-numeric value
     * passes through unchecked.
     */
    private String fee;

    private String row_type;

    /**
     * This integer duration defaults to 0 when never set, and its unit is not fixed here.
     */
    private int duration;
    private String device_category_icon;
    private String device_category_image;
    private String payment_mode;

    /**
     * setPhotos stores the given list itself, not a copy. Later changes to the caller's list show
     * through getPhotos, and a null list is kept as null.
     */
    private List<MediaInfo> photos;

    private String payment_time;
    /**
     * Present here but not in OrderInfo.
     */
    private String trade_no;

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getDevice_category_text() {
        return device_category_text;
    }

    public void setDevice_category_text(String device_category_text) {
        this.device_category_text = device_category_text;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getBranch_text() {
        return branch_text;
    }

    public void setBranch_text(String branch_text) {
        this.branch_text = branch_text;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getPayment_mode_text() {
        return payment_mode_text;
    }

    public void setPayment_mode_text(String payment_mode_text) {
        this.payment_mode_text = payment_mode_text;
    }

    public String getType_text() {
        return type_text;
    }

    public void setType_text(String type_text) {
        this.type_text = type_text;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getDevice_text() {
        return device_text;
    }

    public void setDevice_text(String device_text) {
        this.device_text = device_text;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getStatus_text() {
        return status_text;
    }

    public void setStatus_text(String status_text) {
        this.status_text = status_text;
    }

    public String getDevice_mac() {
        return device_mac;
    }

    public void setDevice_mac(String device_mac) {
        this.device_mac = device_mac;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDevice_category_icon() {
        return device_category_icon;
    }

    public void setDevice_category_icon(String device_category_icon) {
        this.device_category_icon = device_category_icon;
    }

    public String getDevice_category_image() {
        return device_category_image;
    }

    public void setDevice_category_image(String device_category_image) {
        this.device_category_image = device_category_image;
    }

    public int getPayment_status() {
        return payment_status;
    }

    public void setPayment_status(int payment_status) {
        this.payment_status = payment_status;
    }

    public String getPayment_status_text() {
        return payment_status_text;
    }

    public void setPayment_status_text(String payment_status_text) {
        this.payment_status_text = payment_status_text;
    }

    public String getPayment_mode() {
        return payment_mode;
    }

    public void setPayment_mode(String payment_mode) {
        this.payment_mode = payment_mode;
    }

    public String getPayment_time() {
        return payment_time;
    }

    public void setPayment_time(String payment_time) {
        this.payment_time = payment_time;
    }

    public String getTrade_no() {
        return trade_no;
    }

    public void setTrade_no(String trade_no) {
        this.trade_no = trade_no;
    }

    public String getRow_type() {
        return row_type;
    }

    public void setRow_type(String row_type) {
        this.row_type = row_type;
    }

    public List<MediaInfo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<MediaInfo> photos) {
        this.photos = photos;
    }
}
