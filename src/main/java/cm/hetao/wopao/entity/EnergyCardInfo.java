/*
 * Bean of four properties. amount is a String while id and nums are ints, so any arithmetic on
 * amount needs the caller to parse it.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

//能量卡
public class EnergyCardInfo implements Serializable {

    private int id;
    private String amount;
    private int nums;
    /**
     * selected starts false and changes only through setSelected.
     */
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public int getNums() {
        return nums;
    }

    public void setNums(int nums) {
        this.nums = nums;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
