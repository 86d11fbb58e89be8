/*
 * Gives the order tests shared helpers on top of AppTestBase. scan turns a text into a 300×300
 * black-and-white PNG, or a blank one for null. It points the "wopao.camera.picture" system
 * property at that file, taps the home scan entry and follows to ScanCodeActivity. The @After hook
 * clears the property so a picture never carries into the next test. The other helpers open the
 * mine tab, move the main looper's clock, and read view visibility, the latest dialog's text and
 * the texts of each list row.
 */
package cm.hetao.wopao.order;

import static cm.hetao.wopao.TestSupport.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import cm.hetao.wopao.AppTestBase;
import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.MineActivity;
import cm.hetao.wopao.activity.ScanCodeActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the order area's tests: scanning with the camera stand-in, the mine tab, list rows, dialogs. */
abstract class OrderTestBase extends AppTestBase {

    @After
    public void clearCameraPicture() {
        // Runs after every test, including failed ones, so a later test that never calls scan
        // starts with no picture set.
        System.clearProperty("wopao.camera.picture");
    }

    /** Shows the camera a picture (a QR code of text, or a blank one for null), taps the home screen's scan entry. */
    protected ScanCodeActivity scan(Activity home, String text) throws Exception {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        // new BitMatrix(300) is a 300×300 matrix with every bit clear, so the picture is all white
        // and holds no code to find. The QR writer is asked for exactly 300×300 so each matrix
        // cell maps to one pixel.
        BitMatrix matrix = text == null ? new BitMatrix(300) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                // A set bit becomes a black pixel (0) and a clear bit a white one (0xFFFFFF).
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("wopao-qr", ".png");
        // The file is only removed when the JVM exits, so each scan leaves its own temp file until
        // then.
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        // Set before the tap, so the property already names this picture when the scan screen
        // opens.
        System.setProperty("wopao.camera.picture", file.getPath());
        click(home, R.id.btn_scan_code);
        return follow(ScanCodeActivity.class);
    }

    protected MineActivity mine(Activity home) {
        click(home, R.id.ll_mine);
        return follow(MineActivity.class);
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due in that span;
     * idleFor(5) runs anything posted with a delay of up to 5 s.
     */
    protected void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static boolean shown(Activity activity, int id) {
        // isShown is true only when the view and every ancestor are visible and attached;
        // findViewById must find the id, or this throws.
        return activity.findViewById(id).isShown();
    }

    protected static boolean dialogShown(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Looks only at the most recent dialog, so an older dialog still open under a newer one is
        // not checked.
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** The texts of each row a list shows. */
    protected static List<List<String>> rows(RecyclerView list) {
        List<List<String>> rows = new ArrayList<>();
        // Counts laid-out child views, not adapter items, so rows scrolled out of view are not in
        // the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }
}
