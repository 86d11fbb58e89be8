/*
 * Static helpers the app tests call on live Robolectric screens and on the test server. text and
 * texts read TextViews by id or by walking a view tree. row forces a RecyclerView through measure
 * and layout so a position has a bound holder. fetch builds a signed URL with ApiUtils, reads it
 * over HTTP and parses the body with fastjson. Missing rows, missing dialogs and failed reads all
 * end the test as assertion errors.
 */
package cm.hetao.wopao;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cm.hetao.wopao.helper.ApiUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Small lookups the tests of several areas share: texts, rows, dialogs, and reads from the stand-in. */
public final class TestSupport {

    private TestSupport() {
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        // The cast is unchecked: a missing id fails with a NullPointerException and a non-TextView
        // id with a ClassCastException, not an assertion message.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visible texts under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE is skipped with its whole subtree, so a hidden parent
        // hides its children's texts too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing; an EditText is a TextView, so typed input is listed as
        // well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The row at an adapter position, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        View row = rowOrNull(list, position);
        assertNotNull("no row " + position, row);
        return row;
    }

    public static View rowOrNull(RecyclerView list, int position) {
        // Scrolling alone does not bind the holder; the explicit 1080x1920 measure and layout pass
        // binds it at once, without waiting for the next layout.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the position is past the adapter's end or still not laid out after the pass;
        // row() turns that into a failure naming the position.
        return holder == null ? null : holder.itemView;
    }

    /** The dialog shown last (its views found by id). */
    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** The first list or grid under a view (the image selector's picture grid). */
    public static AdapterView<?> findGrid(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the stand-in answers the signed-in member for path (a signed GET). */
    public static JSONObject fetch(String path) {
        // The body is decoded as UTF-8 before fastjson parses it; path is relative and
        // buildSignedUrl makes it the full signed URL.
        return JSON.parseObject(new String(fetchBytes(ApiUtils.buildSignedUrl(path)), StandardCharsets.UTF_8));
    }

    public static byte[] fetchBytes(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Wrapping the IOException lets callers skip checked exceptions, and the test fails at
            // the read.
            throw new AssertionError(e);
        }
    }
}
