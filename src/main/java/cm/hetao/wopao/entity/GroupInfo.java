/*
 * Bean for a group with id, name, icon, master_id and a member list, all set and read through
 * plain accessors.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;
import java.util.List;

//群组
public class GroupInfo implements Serializable {

    private int id;
    private String name;
    private String icon;
    private int master_id;
    /**
     * members starts null. getMembers returns this very list and setMembers stores the caller's
     * list, so edits made through either side show up in the other.
     */
    private List<MemberInfo> members;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getMaster_id() {
        return master_id;
    }

    public void setMaster_id(int master_id) {
        this.master_id = master_id;
    }

    public List<MemberInfo> getMembers() {
        return members;
    }

    public void setMembers(List<MemberInfo> members) {
        this.members = members;
    }
}
