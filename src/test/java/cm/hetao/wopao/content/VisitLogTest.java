/*
 * Signs in, launches the app to its home screen and then simulates the user pressing Home. The app
 * must then post exactly one visit log. The test checks its member id, app and platform codes,
 * version, a width*height resolution such as 720*1280, and a start time no later than the end
 * time.
 */
package cm.hetao.wopao.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class VisitLogTest extends ContentTestBase {

    @Test
    public void leavingTheHomeScreenReportsTheVisit() {
        signIn("13800138000");
        Activity home = launchApp();
        // The user leaves the app (Home) from its home screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(home);
        idleUntil(() -> server.visitLogs().size() == 1);

        JSONObject log = server.visitLogs().getJSONObject(0);
        assertEquals(1, log.getIntValue("member_id"));
        assertEquals("0", log.getString("app"));
        assertEquals("android", log.getString("platform"));
        assertEquals("1.0", log.getString("app_version"));
        assertTrue(log.getString("resolution").matches("\\d+\\*\\d+"));
        // Comparing the strings gives time order only when both times use the same fixed-width
        // layout.
        assertTrue(log.getString("start_time").compareTo(log.getString("end_time")) <= 0);
    }
}
