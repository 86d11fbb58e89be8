/*
 * Holds one credit log row as four bean properties, read and written through plain accessors.
 * EnergyDetailInfo extends it, so any field added or renamed here changes that type too.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

//积分明细
public class CreditDetailInfo implements Serializable {

    private String description;
    /**
     * create_time is a String, so this class does no date parsing or checking.
     */
    private String create_time;
    private int value;
    private int balance;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }
}
