/*
 * Plain data holder for one user's profile: callers fill it through setters, and only the tag
 * list, the verified, muted and pinned flags and the bio can be read back, while the other values
 * are stored without a getter here.
 */
package cm.hetao.wopao.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息
 */
public class UserProfile {

    private String  name;
    private String  avatar;
    private String  phone;
    private String  email;
    private String  address;
    /**
     * Starts as an empty list, so getTags returns a non-null list until setTags replaces it;
     * setTags stores the caller's reference as given, which may be null.
     */
    private List<String> tags = new ArrayList<>();

    /**
     * Unset primitive fields keep Java defaults: false for the flags, 0 for level, count and
     * status, and 0 for the two time values.
     */
    private boolean verified;
    private int     level;
    private String  note;

    private String  bio;

    private boolean muted;
    private boolean pinned;

    private long    createdTime;
    private int     count;
    private long    updatedTime;
    private int     status;

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing tags through the result
     * changes this profile.
     */
    public List<String> getTags() {
        return tags;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getBio() {
        return bio;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
