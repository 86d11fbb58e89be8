/*
 * Holds one set of body measurements as text fields plus a boolean flag, each with a plain getter
 * and setter. No values are checked or derived, so an instance is filled through the setters and
 * read back through the getters in any order.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

public class BodyHeathInfo implements Serializable {
    private int id;
    /**
     * Measurements are stored as String, so nothing here validates or parses them; callers must
     * convert them before doing arithmetic.
     */
    private String BMI;
    private String blood_high;
    private String blood_low;
    private String create_date;
    private String fat_rate;
    private String height;
    /**
     * Unlike the other fields this flag is a boolean, so it starts false and its getter takes the
     * is prefix, giving the doubled name isIs_unfold.
     */
    private boolean is_unfold;
    private String weight;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public boolean isIs_unfold() {
        return is_unfold;
    }

    public void setIs_unfold(boolean is_unfold) {
        this.is_unfold = is_unfold;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getFat_rate() {
        return fat_rate;
    }

    public void setFat_rate(String fat_rate) {
        this.fat_rate = fat_rate;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getBlood_low() {
        return blood_low;
    }

    public void setBlood_low(String blood_low) {
        this.blood_low = blood_low;
    }

    public String getBlood_high() {
        return blood_high;
    }

    public void setBlood_high(String blood_high) {
        this.blood_high = blood_high;
    }

    public String getBMI() {
        return BMI;
    }

    public void setBMI(String BMI) {
        this.BMI = BMI;
    }
}
