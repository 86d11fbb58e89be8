/*
 * Stand-in for the device camera: "taking a picture" decodes the image file named by the system
 * property wopao.camera.picture; with the property unset or the file unreadable there is no picture.
 */
package stubs.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class StubCamera {

    /**
     * The picture the camera sees, or null when there is none.
     */
    public static Bitmap takePicture(Context context) {
        String path = System.getProperty("wopao.camera.picture");
        if (path == null || path.isEmpty()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
