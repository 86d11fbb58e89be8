package cm.hetao.wopao.content;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cm.hetao.wopao.AppTestBase;
import cm.hetao.wopao.R;
import cm.hetao.wopao.TestSupport;
import cm.hetao.wopao.activity.MineActivity;
import cm.hetao.wopao.activity.SettingActivity;

import com.alibaba.fastjson.JSONObject;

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

    /** The item view at position of a list, once the list has it. */
    protected View row(RecyclerView list, int position) {
        idleUntil(() -> list.getAdapter().getItemCount() > position);
        return TestSupport.row(list, position);
    }

    /** The caller's profile as the server holds it, read with the app's own session. */
    protected static JSONObject profile() {
        return TestSupport.fetch("api/member/profile/").getJSONObject("data");
    }
}
