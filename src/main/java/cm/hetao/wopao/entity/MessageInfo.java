/*
 * Bean for one message with seven properties: an id, two type strings, a target id, a read flag, a
 * push time and content.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

//消息
public class MessageInfo implements Serializable {

    private int id;
    /**
     * type_str and type_text are two separate Strings, and nothing here keeps them in step.
     */
    private String type_str;
    private String type_text;
    /**
     * target_id is an int, so when it is never set it reads as 0.
     */
    private int target_id;
    /**
     * The getter is isIs_read, so under bean naming the property is is_read, matching the field.
     */
    private boolean is_read;
    /**
     * push_time is a String and is not parsed here.
     */
    private String push_time;
    private String content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType_str() {
        return type_str;
    }

    public void setType_str(String type_str) {
        this.type_str = type_str;
    }

    public String getType_text() {
        return type_text;
    }

    public void setType_text(String type_text) {
        this.type_text = type_text;
    }

    public int getTarget_id() {
        return target_id;
    }

    public void setTarget_id(int target_id) {
        this.target_id = target_id;
    }

    public boolean isIs_read() {
        return is_read;
    }

    public void setIs_read(boolean is_read) {
        this.is_read = is_read;
    }

    public String getPush_time() {
        return push_time;
    }

    public void setPush_time(String push_time) {
        this.push_time = push_time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
