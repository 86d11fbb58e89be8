/*
 * Bean for one sport device with its branch, category, photos, price, run state, reservation and
 * timing data, and several text fields. It holds no logic, and each field has a plain getter and
 * setter that store and return the value as given. price nests a PriceInfo and photos holds a list
 * of MediaInfo, so serializing a device also serializes those objects, and a change to either
 * class changes what a device carries.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;
import java.util.List;

//运动设备（预约、排队）
public class SportDeviceInfo implements Serializable {

    private int id;
    /**
     * branch is an int and branch_text a separate String. Nothing here derives one from the other.
     */
    private int branch;
    private String branch_text;
    private String name;
    private String category_text;
    private String category_image;
    /**
     * photos starts null and is handed out by reference, not copied.
     */
    private List<MediaInfo> photos;
    /**
     * price starts null, so code reading getPrice().getFee_lower() must first check for null.
     */
    private PriceInfo price;
    /**
     * status is a bare int, and no named values are defined here.
     */
    private int status;
    /**
     * running_by_member_id and running_by_order_id are ints, so a device that was never given one
     * reads 0, not null.
     */
    private int running_by_member_id;
    private int running_by_order_id;
    private String running_start_time;
    private boolean inline;
    /**
     * isInline and isReserve give the bean properties inline and reserve, and both start false.
     */
    private boolean reserve;
    /**
     * reserve_time, join_time, start_time and running_start_time are Strings and are not parsed
     * here.
     */
    private String reserve_time;
    private String join_time;
    private String start_time;
    /**
     * row_type is a String with no fixed set of values here.
     */
    private String row_type;
    /**
     * device_reserve_timeout and device_reserve_confirm_seconds are ints that stay 0 when the data
     * never sets them.
     */
    private int device_reserve_timeout;
    private int device_reserve_confirm_seconds;
    private String description;
    /**
     * fee is a String, separate from the fee_lower kept in price. Nothing here keeps the two in
     * step.
     */
    private String fee;
    /**
     * attention and description are free Strings held as given.
     */
    private String attention;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBranch() {
        return branch;
    }

    public void setBranch(int branch) {
        this.branch = branch;
    }

    public String getBranch_text() {
        return branch_text;
    }

    public void setBranch_text(String branch_text) {
        this.branch_text = branch_text;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory_text() {
        return category_text;
    }

    public void setCategory_text(String category_text) {
        this.category_text = category_text;
    }

    public String getCategory_image() {
        return category_image;
    }

    public void setCategory_image(String category_image) {
        this.category_image = category_image;
    }

    public List<MediaInfo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<MediaInfo> photos) {
        this.photos = photos;
    }

    public PriceInfo getPrice() {
        return price;
    }

    public void setPrice(PriceInfo price) {
        this.price = price;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRunning_by_member_id() {
        return running_by_member_id;
    }

    public void setRunning_by_member_id(int running_by_member_id) {
        this.running_by_member_id = running_by_member_id;
    }

    public int getRunning_by_order_id() {
        return running_by_order_id;
    }

    public void setRunning_by_order_id(int running_by_order_id) {
        this.running_by_order_id = running_by_order_id;
    }

    public String getRunning_start_time() {
        return running_start_time;
    }

    public void setRunning_start_time(String running_start_time) {
        this.running_start_time = running_start_time;
    }

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public boolean isReserve() {
        return reserve;
    }

    public void setReserve(boolean reserve) {
        this.reserve = reserve;
    }

    public String getReserve_time() {
        return reserve_time;
    }

    public void setReserve_time(String reserve_time) {
        this.reserve_time = reserve_time;
    }

    public String getJoin_time() {
        return join_time;
    }

    public void setJoin_time(String join_time) {
        this.join_time = join_time;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getRow_type() {
        return row_type;
    }

    public void setRow_type(String row_type) {
        this.row_type = row_type;
    }

    public int getDevice_reserve_timeout() {
        return device_reserve_timeout;
    }

    public void setDevice_reserve_timeout(int device_reserve_timeout) {
        this.device_reserve_timeout = device_reserve_timeout;
    }

    public int getDevice_reserve_confirm_seconds() {
        return device_reserve_confirm_seconds;
    }

    public void setDevice_reserve_confirm_seconds(int device_reserve_confirm_seconds) {
        this.device_reserve_confirm_seconds = device_reserve_confirm_seconds;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getAttention() {
        return attention;
    }

    public void setAttention(String attention) {
        this.attention = attention;
    }
}
