package cm.hetao.wopao.entity;

import java.io.Serializable;

//能量明细
// An energy log row has the fields of a credit log row: description, create_time, value, balance.
public class EnergyDetailInfo extends CreditDetailInfo implements Serializable {
}
