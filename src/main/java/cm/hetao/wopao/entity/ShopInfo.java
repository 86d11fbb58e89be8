/*
 * Bean for a shop with id, type, name, contact, location, category, status, opening times and
 * photos. Every field has a plain getter and setter and no logic, so values are kept exactly as
 * set.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;
import java.util.List;

//商家（地图标注、商家详情）
public class ShopInfo implements Serializable {

    private int id;
    private String type;
    private String name;
    private String address;
    private String tel;
    /**
     * lat and lng are doubles that default to 0.0, so a shop whose location was never set reads as
     * the point 0,0 rather than as missing.
     */
    private double lat;
    private double lng;
    private String category_icon;
    private String category_text;
    /**
     * status is a bare int, and this class defines no named values for it.
     */
    private int status;
    /**
     * on_time and off_time are Strings, so comparing them against a clock needs parsing elsewhere.
     */
    private String on_time;
    private String off_time;
    /**
     * photos starts null and is returned by reference, so changes to the returned list change this
     * shop.
     */
    private List<MediaInfo> photos;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getCategory_icon() {
        return category_icon;
    }

    public void setCategory_icon(String category_icon) {
        this.category_icon = category_icon;
    }

    public String getCategory_text() {
        return category_text;
    }

    public void setCategory_text(String category_text) {
        this.category_text = category_text;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getOn_time() {
        return on_time;
    }

    public void setOn_time(String on_time) {
        this.on_time = on_time;
    }

    public String getOff_time() {
        return off_time;
    }

    public void setOff_time(String off_time) {
        this.off_time = off_time;
    }

    public List<MediaInfo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<MediaInfo> photos) {
        this.photos = photos;
    }
}
