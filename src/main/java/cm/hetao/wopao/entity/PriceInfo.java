/*
 * Bean for a price with three String properties. SportDeviceInfo holds one of these as its price.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

//设备价格
public class PriceInfo implements Serializable {

    /**
     * fee_lower and minutes_lower are Strings, not numbers, so any calculation must parse them
     * first and handle a parse failure.
     */
    private String fee_lower;
    private String minutes_lower;
    private String description;

    public String getFee_lower() {
        return fee_lower;
    }

    public void setFee_lower(String fee_lower) {
        this.fee_lower = fee_lower;
    }

    public String getMinutes_lower() {
        return minutes_lower;
    }

    public void setMinutes_lower(String minutes_lower) {
        this.minutes_lower = minutes_lower;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
