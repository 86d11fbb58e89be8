/*
 * Bean with three String properties: image, file and create_time. ShopInfo and SportDeviceInfo
 * keep lists of it as photos.
 */
package cm.hetao.wopao.entity;

import java.io.Serializable;

//照片、视频
public class MediaInfo implements Serializable {

    private String image;
    /**
     * file and image are separate fields, and each is null until set.
     */
    private String file;
    private String create_time;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }
}
