/*
 * Pairs the current member's entry, mine, with a list of ranked MemberInfo rows. Because
 * MemberInfo compares by member_id, rows.contains(mine) is true whenever a row has the same
 * member_id.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;
import java.util.List;

public class RankInfo implements Serializable {

    private MemberInfo mine;

    private List<MemberInfo> rows;

    public MemberInfo getMine() {
        return mine;
    }

    public void setMine(MemberInfo mine) {
        this.mine = mine;
    }

    public List<MemberInfo> getRows() {
        return rows;
    }

    public void setRows(List<MemberInfo> rows) {
        this.rows = rows;
    }
}
