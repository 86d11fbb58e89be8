/*
 * Drives the suggestion-feedback screen opened from the Mine tab's settings. A blank entry is
 * refused with a toast and a real one is accepted. The history list then appears with the new
 * entry on top, still waiting for a reply, above an older entry that already has its answer.
 */
package cm.hetao.wopao.content;

import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.SuggestFeedBackActivity;

import org.junit.Test;

public class FeedbackTest extends ContentTestBase {

    @Test
    public void sentFeedbackShowsInMyFeedbackWithTheReplies() {
        click(openSettings(openMine("13800138000")), R.id.ll_suggest_feedback);
        SuggestFeedBackActivity feedback = follow(SuggestFeedBackActivity.class);
        EditText content = feedback.findViewById(R.id.et_feedback);
        // Three spaces count as empty content, so the emptiness check ignores whitespace.
        content.setText("   ");
        click(feedback, R.id.btn_feedback_determine);
        awaitToast("内容不能为空");

        content.setText("淋浴间的热水不够热");
        click(feedback, R.id.btn_feedback_determine);
        awaitToast("建议提交成功，感谢您的反馈");
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.fl_suggest_list).getVisibility());
        RecyclerView history = feedback.findViewById(R.id.rv_suggest);
        // Row 0 holds the entry just sent, so the history lists the newest entry first.
        View mine = row(history, 0);
        View answered = row(history, 1);
        assertEquals("淋浴间的热水不够热", text(mine, R.id.tv_feedback_list_content));
        assertEquals("我们会尽快给您回复，请耐心等待!", text(mine, R.id.tv_feedback_list_reply));
        assertEquals("希望增加夜间营业的门店", text(answered, R.id.tv_feedback_list_content));
        assertEquals("感谢您的建议，2号店已延长营业到22:00。", text(answered, R.id.tv_feedback_list_reply));
    }
}
