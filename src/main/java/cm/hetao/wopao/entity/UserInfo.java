/*
 * Bean for a login session: an int user, a String token, a bind flag and a nested MemberInfo.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

//登录会话
public class UserInfo implements Serializable {

    private int user;
    /**
     * token and member start null, so read them only after they are set.
     */
    private String token;
    /**
     * bind starts false, and its getter isBind gives the bean property name bind.
     */
    private boolean bind;
    private MemberInfo member;

    public int getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }

    public MemberInfo getMember() {
        return member;
    }

    public void setMember(MemberInfo member) {
        this.member = member;
    }
}
