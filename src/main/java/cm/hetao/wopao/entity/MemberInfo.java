/*
 * Describes a member as a flat set of profile, social-binding, ranking and location fields, each
 * with a getter and setter. Equality and hashing both reduce to member_id alone, so collections
 * treat two instances with the same member_id as one member, whatever their other fields hold. The
 * class also implements the adapter library's MultiItemEntity and returns a stored itemType, so a
 * list adapter can choose a row layout per instance. It also carries a spanSize value alongside
 * the item type.
 */
package cm.hetao.wopao.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

public class MemberInfo implements MultiItemEntity,Serializable {


    private String username;
    private int point;
    private int energy;
    private String gender_text;
    private String level_text;
    private int member_behavior;
    /**
     * id and member_id are separate fields, and equals and hashCode use only member_id, so two
     * instances with the same id but different member_id are not equal.
     */
    private int id;
    /**
     * Equality key; any int value is accepted. It defaults to 0, so instances whose member_id was
     * never set all compare equal and share hash code 0. Changing it while the object sits in a
     * HashSet, or serves as a HashMap key, leaves it filed under the old hash, so lookups stop
     * finding it.
     */
    private int member_id;
    private int sport_duration;

    private String birthday;
    private String name;
    private String nameSpelling; //名字的拼音
    private int level;
    private String gender;
    private String gid;
    private String head_img;
    private int age;
    /**
     * The accessors repeat this spelling (isInivisble, setInivisble), so renaming the field means
     * renaming both.
     */
    private boolean inivisble;
    private boolean password_is_blank;
    private boolean weixin_binded;
    private boolean qq_binded;
    private boolean weibo_binded;
    private String rcound_token;
    private boolean is_friend;
    private String letters;
    /**
     * Not transient, so it is serialized with the other fields; its accessors are isChecked and
     * setChecked, which drop the is from the field name.
     */
    private boolean isChecked;

    private int ranking;

    private int album_count;
    private int outdoor_sport_meters;
    private String remark_name;

    /**
     * Login time and coordinates are kept as strings, with no parsing or range checks.
     */
    private String last_logintime;
    private String last_lat;
    private String last_lng;
    /**
     * Stored only; nothing in this class reads or checks it, and it defaults to 0.
     */
    private int spanSize;
    /**
     * Returned unchanged by getItemType; it defaults to 0 until setItemType is called, so every
     * unset instance reports type 0.
     */
    private int itemType;


    /**
     * Returns member_id directly as the hash, which keeps hashing consistent with equals: equal
     * members always share a hash code.
     */
    @Override
    public int hashCode() {
        return getMember_id();
    }

    /**
     * Null and non-MemberInfo arguments give false; otherwise only member_id is compared. Because
     * the instanceof test also accepts subclasses, a subclass instance with the same member_id
     * equals a MemberInfo. Example: two objects with member_id 7 and different names are equal, so
     * adding both to a HashSet keeps only the first.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj instanceof MemberInfo) {
            MemberInfo temp = (MemberInfo) obj;
            return temp.getMember_id() == getMember_id();
        }
        return false;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /**
     * Required by MultiItemEntity; the adapter reads this value to pick the row layout.
     */
    @Override
    public int getItemType() {
        return itemType;
    }

    public int getSpanSize() {
        return spanSize;
    }

    public void setSpanSize(int spanSize) {
        this.spanSize = spanSize;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public int getEnergy() {
        return energy;
    }

    public void setEnergy(int energy) {
        this.energy = energy;
    }

    public String getGender_text() {
        return gender_text;
    }

    public void setGender_text(String gender_text) {
        this.gender_text = gender_text;
    }

    public String getLevel_text() {
        return level_text;
    }

    public void setLevel_text(String level_text) {
        this.level_text = level_text;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getHead_img() {
        return head_img;
    }

    public void setHead_img(String head_img) {
        this.head_img = head_img;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isPassword_is_blank() {
        return password_is_blank;
    }

    public void setPassword_is_blank(boolean password_is_blank) {
        this.password_is_blank = password_is_blank;
    }

    public boolean isWeixin_binded() {
        return weixin_binded;
    }

    public void setWeixin_binded(boolean weixin_binded) {
        this.weixin_binded = weixin_binded;
    }

    public boolean isQq_binded() {
        return qq_binded;
    }

    public void setQq_binded(boolean qq_binded) {
        this.qq_binded = qq_binded;
    }

    public boolean isWeibo_binded() {
        return weibo_binded;
    }

    public void setWeibo_binded(boolean weibo_binded) {
        this.weibo_binded = weibo_binded;
    }

    public String getRcound_token() {
        return rcound_token;
    }

    public void setRcound_token(String rcound_token) {
        this.rcound_token = rcound_token;
    }

    public boolean isIs_friend() {
        return is_friend;
    }

    public void setIs_friend(boolean is_friend) {
        this.is_friend = is_friend;
    }

    public int getMember_id() {
        return member_id;
    }

    public void setMember_id(int member_id) {
        this.member_id = member_id;
    }

    public int getSport_duration() {
        return sport_duration;
    }

    public void setSport_duration(int sport_duration) {
        this.sport_duration = sport_duration;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    public boolean isInivisble() {
        return inivisble;
    }

    public void setInivisble(boolean inivisble) {
        this.inivisble = inivisble;
    }

    public int getMember_behavior() {
        return member_behavior;
    }

    public void setMember_behavior(int member_behavior) {
        this.member_behavior = member_behavior;
    }

    public String getLetters() {
        return letters;
    }

    public void setLetters(String letters) {
        this.letters = letters;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * The field itself is named isChecked, so the assignment needs no this. prefix, because the
     * parameter is named checked.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getLast_logintime() {
        return last_logintime;
    }

    public void setLast_logintime(String last_logintime) {
        this.last_logintime = last_logintime;
    }

    public String getLast_lat() {
        return last_lat;
    }

    public void setLast_lat(String last_lat) {
        this.last_lat = last_lat;
    }

    public String getLast_lng() {
        return last_lng;
    }

    public void setLast_lng(String last_lng) {
        this.last_lng = last_lng;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNameSpelling() {
        return nameSpelling;
    }

    public void setNameSpelling(String nameSpelling) {
        this.nameSpelling = nameSpelling;
    }

    public int getAlbum_count() {
        return album_count;
    }

    public void setAlbum_count(int album_count) {
        this.album_count = album_count;
    }

    public int getOutdoor_sport_meters() {
        return outdoor_sport_meters;
    }

    public void setOutdoor_sport_meters(int outdoor_sport_meters) {
        this.outdoor_sport_meters = outdoor_sport_meters;
    }

    public String getRemark_name() {
        return remark_name;
    }

    public void setRemark_name(String remark_name) {
        this.remark_name = remark_name;
    }
}
