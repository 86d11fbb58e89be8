/*
 * Opens the rank list from the sport tab as member 13800138000 and checks the nearby and friends
 * rankings and the member's own place. It also checks that tapping a name opens that member's page
 * with their id.
 */
package cm.hetao.wopao.sport;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.RankListActivity;
import cm.hetao.wopao.activity.SnailUserActivity;

import org.junit.Test;

public class RankTest extends SportTestBase {

    @Test
    public void ranksNearbyMembersAndFriendsBySportTime() {
        click(openSport("13800138000"), R.id.btn_rank_list);
        RankListActivity rank = follow(RankListActivity.class);
        idleUntil(() -> visibleTexts(rank).contains("健身达人"));
        // nearby: 跑跑 10 h, 健身达人 5 h, 小蜗 2 h; the first of the top three stands in the middle
        assertShows(rank, "健身达人", "运动5小时0分钟", "跑跑", "运动10小时0分钟", "小蜗", "运动2小时0分钟");
        assertShows(rank, "我的排名", "3", "小蜗");
        tapText(rank, "健身达人");
        // 健身达人 is member 4.
        assertEquals(4, follow(SnailUserActivity.class).getIntent().getIntExtra("member_id", 0));

        // friends: 跑跑 and 13700137000 (named 阿杰 by this member)
        click(((ViewGroup) rank.findViewById(R.id.tl_rank_list_indicate)).getChildAt(1));
        idleUntil(() -> visibleTexts(rank).contains("阿杰"));
        // Among friends, 小蜗's 2 hours come after 跑跑's 10 and ahead of 阿杰's 0 minutes, giving
        // second place.
        assertShows(rank, "我的排名", "2", "小蜗");
        assertShows(rank, "小蜗", "运动2小时0分钟", "跑跑", "运动10小时0分钟", "阿杰", "运动0分钟");
        tapText(rank, "阿杰");
        assertEquals(3, follow(SnailUserActivity.class).getIntent().getIntExtra("member_id", 0));
    }
}
