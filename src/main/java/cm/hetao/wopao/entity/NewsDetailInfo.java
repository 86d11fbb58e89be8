/*
 * Bean with a single String property, content, which is null until setContent is called.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

//新闻详情
public class NewsDetailInfo implements Serializable {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
