/*
 * Checks the nearby map and a shop's position map, which use the Baidu map and the RongIM unread
 * count. The nearby test reads the markers, the map centre and the unread badge. It then checks
 * that a park's info window opens nothing and that a shop's info window opens that shop. The shop
 * test reads the shop header, opens its position map, and checks the marker, the info window and
 * the back-to-my-location button.
 */
package cm.hetao.wopao.shop;

import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.MapShopPositionActivity;
import cm.hetao.wopao.activity.NearbyActivity;
import cm.hetao.wopao.activity.ShopDetailActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NearbyShopTest extends ShopTestBase {

    @Test
    public void nearbyTabShowsShopsAroundMeAndOpensAShop() {
        signIn("13900139000"); // one unpaid order
        click(launchApp(), R.id.ll_nearby);
        NearbyActivity nearby = follow(NearbyActivity.class);
        BaiduMap map = map(nearby, R.id.mv_nearby);
        // Markers are added once the shops load, so the test waits for the first one.
        idleUntil(() -> map.getMarkers().size() > 0);

        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // Sorted so the check does not depend on the order the markers were added.
        Collections.sort(titles);
        // 广州的店不在附近
        assertEquals("[城市健身房, 福田体育公园, 莲花山公园, 蜗跑华强北店, 蜗跑福田中心店, 蜗跑车公庙店]", titles.toString());
        // The map is centred on the member's latitude, 22.5431.
        assertEquals(22.5431, map.getMapStatus().target.latitude, 1e-9);
        idleUntil(() -> nearby.findViewById(R.id.tv_mine_message_has).getVisibility() == View.VISIBLE);

        // Puts 3 unread messages in a private conversation and expects the badge to show 3. The
        // conversation is removed in finally so other tests start with none.
        RongIM.setUnreadCount(Conversation.ConversationType.PRIVATE, "1", 3);
        try {
            idle();
            assertEquals("3", text(nearby, R.id.tv_conversation_message_count));
        } finally {
            RongIM.getInstance().removeConversation(Conversation.ConversationType.PRIVATE, "1", null);
            idle();
        }

        // 公园的信息窗口不打开任何界面
        map.performMarkerClick(marker(map, "莲花山公园"));
        map.performInfoWindowClick();
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        map.performMarkerClick(marker(map, SHOP_1));
        // The info window sits at the shop's latitude, 22.544, not the member's.
        assertEquals(22.544, map.getInfoWindow().getPosition().latitude, 1e-9);
        map.performInfoWindowClick();
        ShopDetailActivity shop = follow(ShopDetailActivity.class);
        assertEquals(1, shop.getIntent().getIntExtra("shop_id", 0));
    }

    @Test
    public void shopScreenShowsTheShopAndItsPositionOnTheMap() {
        ShopDetailActivity shop = openShop("13800138000", SHOP_1);
        View header = shop.findViewById(R.id.ll_look_shop);
        // The distance is filled in once it has been worked out, so the test waits for the 米
        // suffix before reading all visible texts.
        idleUntil(() -> text(shop, R.id.tv_shop_distance).endsWith("米"));
        List<String> texts = visibleTexts(shop);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "1/3", SHOP_1, "营业中", "（00:00 ─ 23:59）", "深圳市福田区福华三路88号", "151米")));

        click(header);
        MapShopPositionActivity position = follow(MapShopPositionActivity.class);
        BaiduMap map = map(position, R.id.mv_shop_position);
        idle();
        Marker marker = marker(map, SHOP_1);
        assertEquals(114.059, marker.getPosition().longitude, 1e-9);
        assertEquals(22.544, map.getMapStatus().target.latitude, 1e-9);
        // The map is centred on the shop, while its location layer holds the member's position.
        assertEquals(22.5431, map.getLocationData().latitude, 1e-9);
        map.performMarkerClick(marker);
        assertEquals(marker.getPosition(), map.getInfoWindow().getPosition());

        click(position, R.id.iv_back_my_location);
        // The button recentres the map on the member's longitude, 114.0579.
        assertEquals(114.0579, map.getMapStatus().target.longitude, 1e-9);
    }
}
