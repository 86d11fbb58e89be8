/*
 * Takes one picture through StubCamera.takePicture as soon as the activity is created, and reads a
 * QR code from it with ZXing's QRCodeReader. It then either hands the text to the subclass's
 * onScanResult, or shows a toast and closes. onScanResult is called from inside this onCreate, so
 * it runs before any code a subclass puts after its own super.onCreate call.
 */
package cm.hetao.wopao.rx.zxing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

import cm.hetao.wopao.util.ToastUtils;
import stubs.camera.StubCamera;

/**
 * 扫码界面：拍照并识别二维码，把内容交给子类的 onScanResult
 */
public abstract class ActivityScanerCode extends Activity {

    /**
     * Set at the start of onCreate; it is null before that.
     */
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        String result = decode(StubCamera.takePicture(this));
        // The return after finish() keeps onScanResult from being called with null, because finish
        // only schedules the close.
        if (result == null) {
            ToastUtils.showToast("未识别到二维码，请重新扫码");
            finish();
            return;
        }
        onScanResult(result);
    }

    /**
     * 识别图片中的二维码，无图片或识别失败返回 null
     */
    private static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Holds one ARGB int per pixel, row by row with a stride of width; for example, a 640×480
        // picture fills 307200 ints.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // TRY_HARDER makes ZXing search more thoroughly at the cost of speed, which helps with a
        // single still picture.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(binaryBitmap, hints).getText();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        }
    }

    /**
     * 扫码结果
     */
    protected abstract void onScanResult(String result);
}
