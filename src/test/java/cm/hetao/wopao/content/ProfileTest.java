/*
 * Exercises the personal-info screen reached from the Mine tab: uploading a picked image as the
 * avatar, editing the nickname, the one-time choice of gender and birthday, the links to the
 * password and mobile pages, and binding or unbinding WeChat, QQ and Weibo through ShareSDK.
 * openProfile waits for the masked mobile before returning, so no test touches the page before the
 * profile has loaded. ShareSDK accounts are a static setting, so the @After hook clears all three
 * platforms to keep one test's accounts out of the next.
 */
package cm.hetao.wopao.content;

import static cm.hetao.wopao.TestSupport.fetchBytes;
import static cm.hetao.wopao.TestSupport.findGrid;
import static cm.hetao.wopao.TestSupport.latestDialog;
import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;
import android.widget.AdapterView;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.ChangeMobileCheckActivity;
import cm.hetao.wopao.activity.ForgetPasswordActivity;
import cm.hetao.wopao.activity.MineActivity;
import cm.hetao.wopao.activity.PersonInfoActivity;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSONObject;
import com.yuyh.library.imgsel.ui.ISListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

public class ProfileTest extends ContentTestBase {

    @After
    public void signOutOfPlatforms() {
        ShareSDK.setAccount(Wechat.NAME, null);
        ShareSDK.setAccount(QQ.NAME, null);
        ShareSDK.setAccount(SinaWeibo.NAME, null);
    }

    private PersonInfoActivity openProfile(MineActivity mine) {
        click(mine, R.id.ll_person_info);
        PersonInfoActivity person = follow(PersonInfoActivity.class);
        TextView mobileView = person.findViewById(R.id.tv_mobile);
        // The mobile is shown with "****" in its middle only after the profile request returns,
        // which makes it a marker that loading is done.
        idleUntil(() -> mobileView.getText().toString().contains("****"));
        return person;
    }

    @Test
    public void changeAvatarAndNicknameSetGenderAndBirthdayOnce() throws Exception {
        MineActivity mine = openMine("13700137000");
        PersonInfoActivity person = openProfile(mine);
        // This member starts without a nickname, so the label shows the placeholder.
        assertEquals("未设置", text(person, R.id.tv_nickname));

        // Avatar: a picture on the device, chosen in the image selector and cropped to 600×600.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/run.png");
        // The DCIM folder may not exist on fresh external storage, and without it the
        // FileOutputStream below would fail.
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real PNG on external storage gives the image selector an entry to show in its
            // grid.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(person, R.id.ll_header_icon);
        ISListActivity selector = follow(ISListActivity.class);
        AdapterView<?> grid = findGrid(selector.getWindow().getDecorView());
        // Builds cell 0 through the adapter so performItemClick gets a view for the first picture
        // in the grid.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent result = shadowOf(selector).getResultIntent();
        // Robolectric does not deliver activity results by itself, so the selector's result code
        // and intent are handed to the profile screen, which then uploads the image.
        shadowOf(person).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), result);
        awaitToast("修改成功");
        ArrayList<String> paths = result.getStringArrayListExtra("result");
        String headImg = profile().getString("head_img");
        // The bytes at the server's head_img path must equal the file whose path the selector
        // returned, so the uploaded image is exactly the one picked.
        assertArrayEquals(Files.readAllBytes(new File(paths.get(0)).toPath()), fetchBytes(server.baseUrl() + headImg));

        click(person, R.id.ll_nickname);
        Dialog dialog = latestDialog();
        // Confirming with the input still empty is refused.
        click(dialog.findViewById(R.id.tv_affirm));
        awaitToast("昵称不能为空");
        ((EditText) dialog.findViewById(R.id.et_input_nickname)).setText("快跑蜗牛");
        click(dialog.findViewById(R.id.tv_affirm));
        awaitToast("修改成功");
        assertEquals("快跑蜗牛", text(person, R.id.tv_nickname));

        click(person, R.id.ll_gender);
        dialog = latestDialog();
        // The choice is confirmed through the dialog's button; the server stores female as gender
        // "2", as checked below.
        toggle(dialog.findViewById(R.id.rb_female));
        click(dialog.findViewById(R.id.tv_affirm));
        idleUntil(() -> "女".equals(text(person, R.id.tv_gender)));
        // Once gender is set, tapping the row only shows a toast instead of the dialog.
        click(person, R.id.ll_gender);
        awaitToast("性别无法修改！");
        // The mine tab's header follows the changes.
        idleUntil(() -> "快跑蜗牛".equals(text(mine, R.id.tv_name)) && "女".equals(text(mine, R.id.tv_gender)));

        click(person, R.id.ll_birthday);
        // Confirming the date picker without changing it stores its preset date, 1998-08-08.
        click(latestDialog().findViewById(R.id.tv_affirm));
        idleUntil(() -> "1998-08-08".equals(text(person, R.id.tv_birthday)));
        click(person, R.id.ll_birthday);
        awaitToast("出生日期无法修改！");

        JSONObject member = profile();
        assertEquals("快跑蜗牛", member.getString("name"));
        assertEquals("2", member.getString("gender"));
        assertEquals("1998-08-08", member.getString("birthday"));

        click(person, R.id.ll_password);
        Activity password = follow(ForgetPasswordActivity.class);
        assertEquals("13700137000", password.getIntent().getStringExtra("mobile"));
        // true is passed as the fallback, so the assertion fails unless the page really received
        // mobile_enable false.
        assertFalse(password.getIntent().getBooleanExtra("mobile_enable", true));
        click(person, R.id.ll_mobile);
        assertEquals("13700137000", follow(ChangeMobileCheckActivity.class).getIntent().getStringExtra("mobile"));
    }

    @Test
    public void genderAndBirthdaySetBeforeCannotBeChanged() {
        MineActivity mine = openMine("13800138000");
        // This member already has a gender and a birthday on the server, so both rows are locked
        // from the start.
        assertEquals("男", text(mine, R.id.tv_gender));
        PersonInfoActivity person = openProfile(mine);
        assertEquals("1990-05-01", text(person, R.id.tv_birthday));
        click(person, R.id.ll_gender);
        awaitToast("性别无法修改！");
        click(person, R.id.ll_birthday);
        awaitToast("出生日期无法修改！");
    }

    @Test
    public void bindAndUnbindWeChatQqAndWeibo() {
        PersonInfoActivity person = openProfile(openMine("13900139000"));
        // This member starts with QQ bound, which the label shows as the unbind action.
        assertEquals("解绑", text(person, R.id.tv_qq));

        click(person, R.id.ll_wei_bo);
        // With no Weibo account set, authorization ends as cancelled and nothing is bound.
        awaitToast("授权取消");
        // A WeChat account bound to another member is refused.
        ShareSDK.setAccount(Wechat.NAME, "WX-UNIONID-0004");
        click(person, R.id.ll_we_chat);
        awaitToast("绑定失败");
        ShareSDK.setAccount(Wechat.NAME, null);
        ShareSDK.setAccount(Wechat.NAME, "WX-UNIONID-0002");
        click(person, R.id.ll_we_chat);
        awaitToast("绑定成功");
        ShareSDK.setAccount(SinaWeibo.NAME, "WB-UID-0002");
        click(person, R.id.ll_wei_bo);
        awaitToast("绑定成功");
        // Tapping a bound platform unbinds it instead of asking for authorization.
        click(person, R.id.ll_qq);
        awaitToast("解绑成功");
        assertEquals("解绑", text(person, R.id.tv_we_chat));
        assertEquals("未绑定", text(person, R.id.tv_qq));
        assertEquals("解绑", text(person, R.id.tv_wei_bo));

        JSONObject member = profile();
        // The server flags agree with the labels: WeChat and Weibo are bound and QQ is not.
        assertTrue(member.getBooleanValue("weixin_binded"));
        assertFalse(member.getBooleanValue("qq_binded"));
        assertTrue(member.getBooleanValue("weibo_binded"));
        click(person, R.id.ll_we_chat);
        awaitToast("解绑成功");
        assertFalse(profile().getBooleanValue("weixin_binded"));
    }
}
