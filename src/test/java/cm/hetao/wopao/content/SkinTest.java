/*
 * Picks the red skin in the skin chooser, starts the app again and checks that the choice lasted.
 * The settings label names the skin. The checked track of the notification switch, the selected
 * media tab and the refresh footer are painted in the red primary colour. The chooser opens with
 * red already checked. footer looks among the refresh layout's direct children for the classic
 * footer and fails the test if there is none.
 */
package cm.hetao.wopao.content;

import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Switch;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.ChangeSkinActivity;
import cm.hetao.wopao.activity.MediaActivity;
import cm.hetao.wopao.activity.MineActivity;
import cm.hetao.wopao.activity.SettingActivity;

import com.flyco.tablayout.SegmentTabLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SkinTest extends ContentTestBase {

    @Test
    public void aPickedSkinStaysAfterARestartAndColoursTabsRefreshAndSwitches() {
        int red = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.colorPrimary_red);
        SettingActivity settings = openSettings(openMine("13800138000"));
        click(settings, R.id.ll_change_skin);
        ChangeSkinActivity skins = follow(ChangeSkinActivity.class);
        // Green is checked before any choice has been made.
        assertTrue(((RadioButton) skins.findViewById(R.id.rb_skin_check_green)).isChecked());
        toggle(skins.findViewById(R.id.rb_skin_check_red));

        // The app again from its start.
        MineActivity mine = openMine("13800138000");
        settings = openSettings(mine);
        assertEquals("烈焰红", text(settings, R.id.tv_current_skin));
        Switch notifications = settings.findViewById(R.id.sw_message_ignore);
        // Takes the first state entry of the switch track's StateListDrawable as the checked
        // track; its solid colour list must default to red.
        GradientDrawable checkedTrack = (GradientDrawable) ((StateListDrawable) notifications.getTrackDrawable()).getStateDrawable(0);
        assertEquals(red, checkedTrack.getColor().getDefaultColor());

        click(mine, R.id.ll_media);
        MediaActivity media = follow(MediaActivity.class);
        SegmentTabLayout tabs = media.findViewById(R.id.tl_media_indicate);
        // Child 0 of the tab layout is the first tab, which is selected when the screen opens; the
        // background of its first child carries the skin colour.
        ViewGroup selectedTab = (ViewGroup) tabs.getChildAt(0);
        assertEquals(red, ((ColorDrawable) selectedTab.getChildAt(0).getBackground()).getColor());
        SmartRefreshLayout refresh = media.findViewById(R.id.rfl_media);
        assertEquals(red, ((ColorDrawable) footer(refresh).getBackground()).getColor());

        click(settings, R.id.ll_change_skin);
        // Red is checked in a new chooser opened from the earlier settings screen, so the choice
        // is read back from storage.
        assertTrue(((RadioButton) follow(ChangeSkinActivity.class).findViewById(R.id.rb_skin_check_red)).isChecked());
    }

    private static ClassicsFooter footer(SmartRefreshLayout layout) {
        // Only direct children are searched, so a footer nested deeper would not be found.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ClassicsFooter) {
                return (ClassicsFooter) layout.getChildAt(i);
            }
        }
        throw new AssertionError("no footer");
    }
}
