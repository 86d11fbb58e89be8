/*
 * Describes one payment option: an integer mode type, two energy figures and a selection flag,
 * each with a plain getter and setter.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

//支付方式
public class PayModeInfo implements Serializable {

    private int mode_type;

    /**
     * total_energy and cost_energy are stored separately; nothing here checks that the cost fits
     * within the total.
     */
    private int total_energy;

    private int cost_energy;

    private boolean selected; //是否选中

    public int getMode_type() {
        return mode_type;
    }

    public void setMode_type(int mode_type) {
        this.mode_type = mode_type;
    }

    public int getTotal_energy() {
        return total_energy;
    }

    public void setTotal_energy(int total_energy) {
        this.total_energy = total_energy;
    }

    public int getCost_energy() {
        return cost_energy;
    }

    public void setCost_energy(int cost_energy) {
        this.cost_energy = cost_energy;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
