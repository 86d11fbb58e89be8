package cm.hetao.wopao.content;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cm.hetao.wopao.AppTestBase;
import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.MineActivity;
import cm.hetao.wopao.activity.SettingActivity;
import cm.hetao.wopao.helper.ApiUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadows.ShadowDialog;

/** Opens the mine tab from the app's start; small helpers of the content area's tests. */
abstract class ContentTestBase extends AppTestBase {

    /** Signs in, starts the app, taps the mine tab and waits for the profile header. */
    protected MineActivity openMine(String mobile) {
        signIn(mobile);
        Activity home = launchApp();
        click(home, R.id.ll_mine);
        MineActivity mine = follow(MineActivity.class);
        TextView name = mine.findViewById(R.id.tv_name);
        idleUntil(() -> name.getText().length() > 0);
        return mine;
    }

    protected SettingActivity openSettings(MineActivity mine) {
        click(mine, R.id.ll_setting);
        return follow(SettingActivity.class);
    }

    /** Taps a switch or radio button (they have no click listener, so click() would refuse them). */
    protected void toggle(View view) {
        view.performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The item view at position of a list, once laid out. */
    protected View row(RecyclerView list, int position) {
        idleUntil(() -> list.getAdapter().getItemCount() > position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("no row " + position, row);
        return row;
    }

    protected static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** The caller's profile as the server holds it, read with the app's own session. */
    protected static JSONObject profile() {
        return JSON.parseObject(new String(fetch(ApiUtils.buildSignedUrl("api/member/profile/")),
                StandardCharsets.UTF_8)).getJSONObject("data");
    }

    protected static byte[] fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
