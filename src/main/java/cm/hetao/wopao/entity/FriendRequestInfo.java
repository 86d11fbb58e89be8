/*
 * Bean linking two MemberInfo objects through a request with an int id and a String status.
 * Serializing it also serializes both member objects, so they must be serializable at that time.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

//好友请求
public class FriendRequestInfo implements Serializable {

    private int id;
    /**
     * status is a free String. This class checks no allowed values, so comparing it is left to
     * callers.
     */
    private String status;
    private MemberInfo from_member;
    private MemberInfo to_member;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public MemberInfo getFrom_member() {
        return from_member;
    }

    public void setFrom_member(MemberInfo from_member) {
        this.from_member = from_member;
    }

    public MemberInfo getTo_member() {
        return to_member;
    }

    public void setTo_member(MemberInfo to_member) {
        this.to_member = to_member;
    }
}
