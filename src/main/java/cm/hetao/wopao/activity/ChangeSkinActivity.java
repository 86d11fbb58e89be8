/*
 * Lets the user pick one of four skins and remembers the choice. When the view is set up, the
 * saved "current_skin_type" preference, which defaults to "green", is read to check the matching
 * radio button and apply that skin. The change listener applies the newly chosen skin and writes
 * the same key. Green is passed to SkinUtils as an empty skin name, while red, blue and pink pass
 * their own names.
 */
package cm.hetao.wopao.activity;

import android.widget.RadioGroup;

import cm.hetao.wopao.R;
import cm.hetao.wopao.util.PrefsUtils;
import cm.hetao.wopao.util.SkinUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 更换皮肤
 */
@ContentView(R.layout.activity_change_skin)
public class ChangeSkinActivity extends BaseActivity {

    @ViewInject(R.id.rg_skin_check_group) private RadioGroup skinGroup;

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("皮肤");

        restoreSkinChoice();
    }

    private void restoreSkinChoice() {
        String skinType = PrefsUtils.getString("current_skin_type", "green");
        // A stored value other than the four known names matches no case, so no button is checked
        // and no skin is applied.
        switch (skinType) {
            case "blue":
                skinGroup.check(R.id.rb_skin_check_blue);
                SkinUtils.setSkin("blue");
                break;
            case "pink":
                skinGroup.check(R.id.rb_skin_check_pink);
                SkinUtils.setSkin("pink");
                break;
            case "red":
                skinGroup.check(R.id.rb_skin_check_red);
                SkinUtils.setSkin("red");
                break;
            case "green":
                skinGroup.check(R.id.rb_skin_check_green);
                // Green maps to the empty skin name here and in the listener.
                SkinUtils.setSkin("");
                break;
        }
    }

    @Override
    protected void initListener() {
        // Each choice applies its skin at once and saves it, so restoreSkinChoice checks the same
        // button on the next visit.
        skinGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_skin_check_green:
                        SkinUtils.setSkin("");
                        PrefsUtils.putString("current_skin_type", "green");
                        break;
                    case R.id.rb_skin_check_red:
                        SkinUtils.setSkin("red");
                        PrefsUtils.putString("current_skin_type", "red");
                        break;
                    case R.id.rb_skin_check_blue:
                        SkinUtils.setSkin("blue");
                        PrefsUtils.putString("current_skin_type", "blue");
                        break;
                    case R.id.rb_skin_check_pink:
                        SkinUtils.setSkin("pink");
                        PrefsUtils.putString("current_skin_type", "pink");
                        break;
                }
            }
        });
    }

}
