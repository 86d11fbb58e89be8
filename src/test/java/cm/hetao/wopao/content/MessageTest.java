/*
 * Opens the message list from the Mine tab and checks each row's unread marker. Opening a news row
 * leads to its detail page, whose HTML body is loaded into a web view. Opening a device row leads
 * to the device detail with the device's id. The server's read flags are then polled through
 * readMarks, which squeezes the fetched event list into one JSON array of booleans so the whole
 * state compares as a single string.
 */
package cm.hetao.wopao.content;

import static cm.hetao.wopao.TestSupport.fetch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.DeviceDetailActivity;
import cm.hetao.wopao.activity.MessageListActivity;
import cm.hetao.wopao.activity.MineActivity;
import cm.hetao.wopao.activity.NewsDetailActivity;

import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

public class MessageTest extends ContentTestBase {

    @Test
    public void myMessagesOpenANewsItemOrADeviceAndGetRead() {
        MineActivity mine = openMine("13800138000");
        click(mine, R.id.ll_message);
        MessageListActivity messages = follow(MessageListActivity.class);
        RecyclerView list = messages.findViewById(R.id.rv_message_list);
        // Row 3 shows no unread marker even before anything has been tapped.
        View system = row(list, 3);
        assertEquals(View.GONE, system.findViewById(R.id.tv_message_read).getVisibility());

        View news = row(list, 0);
        assertEquals(View.VISIBLE, news.findViewById(R.id.tv_message_read).getVisibility());
        click(news);
        NewsDetailActivity detail = follow(NewsDetailActivity.class);
        // The same row view loses its marker as soon as it is opened, without a reload of the
        // list.
        assertEquals(View.GONE, news.findViewById(R.id.tv_message_read).getVisibility());
        assertTrue(visibleTexts(detail).contains("蜗跑资讯"));
        // getView() returns the platform WebView behind the SDK's web view, so Robolectric's
        // shadow can report what was loaded into it.
        WebView web = (WebView) ((com.tencent.smtt.sdk.WebView) detail.findViewById(R.id.wv_news_detail_content)).getView();
        // The article is loaded after the activity starts, so the test waits for a
        // loadDataWithBaseURL call before reading its data.
        idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("每周五晚"));

        click(row(list, 1));
        Activity device = follow(DeviceDetailActivity.class);
        // 0 is only the fallback for a missing extra, so the device row must really pass device_id
        // 1.
        assertEquals(1, device.getIntent().getIntExtra("device_id", 0));

        // The server keeps the read marks: the system notice (on display) and the two opened rows.
        idleUntil(() -> "[true,true,false,true]".equals(readMarks()));
    }

    private static String readMarks() {
        // Collects each event's is_read in the order the API returns them, giving for example
        // "[true,true,false,true]" for four events.
        JSONArray rows = fetch("api/event/list/").getJSONArray("data");
        JSONArray marks = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            marks.add(rows.getJSONObject(i).getBoolean("is_read"));
        }
        return marks.toJSONString();
    }
}
