/*
 * Bean with a list of String ids, unpay_order_ids, and a String imei.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;
import java.util.List;

//开门返回信息
public class OpenResultInfo implements Serializable {

    /**
     * The list is stored and returned as is and starts null, so check for null before use.
     */
    private List<String> unpay_order_ids;
    private String imei;

    public List<String> getUnpay_order_ids() {
        return unpay_order_ids;
    }

    public void setUnpay_order_ids(List<String> unpay_order_ids) {
        this.unpay_order_ids = unpay_order_ids;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
