/*
 * Bean with three String properties: version, title and content.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

//版本信息
public class VersionInfo implements Serializable {

    /**
     * version is a String, so comparing versions needs parsing by the caller. Plain string order
     * ranks "10" below "9", because '1' sorts before '9'.
     */
    private String version;
    private String title;
    private String content;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
