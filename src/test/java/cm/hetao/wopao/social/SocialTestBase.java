package cm.hetao.wopao.social;

import static cm.hetao.wopao.TestSupport.findGrid;
import static cm.hetao.wopao.TestSupport.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cm.hetao.wopao.AppTestBase;
import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.ConversationMainActivity;

import com.yuyh.library.imgsel.ui.ISListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Config;

/**
 * Opens the conversation tab as a signed-in member would, and taps list rows and the image picker.
 * The screen is tall enough to show every row of the seed's lists.
 */
@Config(qualifiers = "h1600dp")
abstract class SocialTestBase extends AppTestBase {

    /** Member 1 小蜗 (the seed's social data: friends 跑跑 and 阿杰 = member 3, groups 周末跑团 and 夜跑群). */
    static final String ME = "13800138000";

    ConversationMainActivity openConversations(String mobile) {
        signIn(mobile);
        Activity home = launchApp();
        click(home, R.id.ll_conversation);
        return follow(ConversationMainActivity.class);
    }

    /** Waits until a row shows the text, then taps that row (a row with its own listener takes the tap itself). */
    void tapRow(ViewGroup list, String text) {
        idleUntil(() -> rowWith(list, text) != null);
        View row = rowWith(list, text);
        if (list instanceof AdapterView && !row.isClickable()) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            int position = adapterView.getPositionForView(row);
            adapterView.performItemClick(row, position, adapterView.getItemIdAtPosition(position));
            idle();
        } else {
            click(row);
        }
    }

    static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the view that opens the image selector, picks a new picture there and hands back the result. */
    String pickPicture(Activity screen, int id) throws IOException {
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/pick" + System.nanoTime() + ".png");
        picture.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(screen, id);
        ISListActivity selector = follow(ISListActivity.class);
        Intent request = selector.getIntent();
        AdapterView<?> grid = findGrid(selector.getWindow().getDecorView());
        grid.performItemClick(null, 0, 0);
        Intent result = shadowOf(selector).getResultIntent();
        shadowOf(screen).receiveResult(request, shadowOf(selector).getResultCode(), result);
        idle();
        return result.getStringArrayListExtra("result").get(0);
    }
}
