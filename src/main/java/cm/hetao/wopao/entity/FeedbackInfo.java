/*
 * Bean holding one feedback entry as three String properties: create_time, content and
 * reply_content.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

//意见反馈
public class FeedbackInfo implements Serializable {

    private String create_time;
    private String content;
    /**
     * reply_content has no initializer, so it stays null until setReply_content is called, and
     * readers must handle null.
     */
    private String reply_content;

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getReply_content() {
        return reply_content;
    }

    public void setReply_content(String reply_content) {
        this.reply_content = reply_content;
    }
}
