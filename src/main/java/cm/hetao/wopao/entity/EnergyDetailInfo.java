package cm.hetao.wopao.entity;

import java.io.Serializable;

//能量明细
public class EnergyDetailInfo implements Serializable {
}
