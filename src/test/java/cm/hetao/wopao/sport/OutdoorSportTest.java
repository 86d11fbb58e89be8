/*
 * Records outdoor workouts of member 13800138000 by feeding the app a latitude through a system
 * property and advancing the main looper one second per step. move shifts lat northward at a given
 * speed, and distances reads the walk, run and ride counters. stopAndConfirm ends a workout
 * through its confirmation dialog, and the server's outdoor list then shows what was uploaded. The
 * start button id is clicked twice: once on the sport tab to open the workout screen, once there
 * to start.
 */
package cm.hetao.wopao.sport;

import static cm.hetao.wopao.TestSupport.fetch;
import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.LoginActivity;
import cm.hetao.wopao.activity.StartSportActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class OutdoorSportTest extends SportTestBase {

    /**
     * Starting latitude; move advances it through a test.
     */
    private double lat = 22.5431;

    @After
    public void restorePosition() {
        // Removes the position so the next test does not start from this one's latitude.
        System.clearProperty("wopao.location.lat");
    }

    private StartSportActivity startScreen() {
        click(openSport("13800138000"), R.id.btn_start_sport);
        return follow(StartSportActivity.class);
    }

    /** Moves north at kmh for the given seconds; the location stand-in gives one fix a second. */
    private void move(double kmh, int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Metres per second (kmh / 3.6) over the mean earth radius give radians of latitude;
            // at 9 km/h that is 2.5 m, about 2.248e-5 degrees per step.
            lat += Math.toDegrees(kmh / 3.6 / 6371008.8);
            System.setProperty("wopao.location.lat", String.valueOf(lat));
            // Runs one second of main-thread work, so each latitude step counts as one second of
            // the workout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static List<String> distances(StartSportActivity screen) {
        return Arrays.asList(text(screen, R.id.tv_fast_walk_distance), text(screen, R.id.tv_running_distance),
                text(screen, R.id.tv_riding_distance));
    }

    private void stopAndConfirm(StartSportActivity screen) {
        click(screen, R.id.ll_stop_sport);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_affirm));
    }

    @Test
    public void recordsAnOutdoorWorkoutAndUploadsIt() throws Exception {
        StartSportActivity screen = startScreen();
        click(screen, R.id.btn_start_sport);
        idleUntil(() -> !"00:00:00".equals(text(screen, R.id.tv_sport_time)));
        move(5, 60);
        move(9, 50);
        move(14, 80);
        // 5 km/h for 60 s is 83.3 m of walking, 9 km/h for 50 s is 125 m of running and 14 km/h
        // for 80 s is 311.1 m of riding, shown rounded.
        assertEquals(Arrays.asList("83", "125", "311"), distances(screen));
        assertEquals("米", text(screen, R.id.tv_riding_distance_unit));

        screen.onBackPressed();
        // Back is refused while a workout runs.
        awaitToast("请先结束运动！");
        assertFalse(screen.isFinishing());

        stopAndConfirm(screen);
        awaitToast("上传成功");
        assertEquals("00:00:00", text(screen, R.id.tv_sport_time));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_start_sport).getVisibility());
        // the walk stayed under 100 m and goes up as 0
        JSONObject list = fetch("api/member/sport/outdoor/list/");
        JSONObject today = list.getJSONArray("data").getJSONObject(0);
        assertEquals(daysAgo(0, "yyyy-MM-dd"), today.getString("date"));
        assertEquals(Arrays.asList(0, 125, 311), Arrays.asList(today.getIntValue("walk_meters"),
                today.getIntValue("run_meters"), today.getIntValue("ride_meters")));
        // The seed's 15000 m plus the 125 + 311 = 436 m just uploaded.
        assertEquals(15000 + 436, list.getIntValue("total_meters"));
    }

    @Test
    public void aWorkoutScreenThatIsDestroyedStopsItsClock() throws Exception {
        StartSportActivity screen = startScreen();
        click(screen, R.id.btn_start_sport);
        idleUntil(() -> !"00:00:00".equals(text(screen, R.id.tv_sport_time)));
        // Destroys the screen while its clock runs, without finishing it.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen); // e.g. a rotation
        Thread.sleep(100);
        idle();
        String time = text(screen, R.id.tv_sport_time);
        // Waits longer than the one-second step of the shown time, so a clock still ticking would
        // change the text.
        Thread.sleep(1500);
        idle();
        assertEquals(time, text(screen, R.id.tv_sport_time));
    }

    @Test
    public void speedBandsPickTheModeAndWorkoutsUnder100mAreNotUploaded() throws Exception {
        StartSportActivity screen = startScreen();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, starting shows a dialog whose confirm opens the location settings and
        // leaves the workout unstarted.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(screen, R.id.btn_start_sport);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_affirm));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_start_sport).getVisibility());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(screen, R.id.btn_start_sport);
        // Each speed is held for one second, and shown gives the walk, run and ride totals after
        // it. 4 km/h adds 1.11 m of walking, shown as 1, and 5.9 km/h brings it to 2.75, shown as
        // 3. 6 and 11.9 km/h count as running, 12 and 16 as riding, and 3.9 and 16.1 add nothing.
        double[] speeds = {3.9, 4, 5.9, 6, 11.9, 12, 16, 16.1};
        String[] shown = {"0 0 0", "1 0 0", "3 0 0", "3 2 0", "3 5 0", "3 5 3", "3 5 8", "3 5 8"};
        for (int i = 0; i < speeds.length; i++) {
            move(speeds[i], 1);
            assertEquals(speeds[i] + " km/h", shown[i], String.join(" ", distances(screen)));
        }

        stopAndConfirm(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_start_sport).getVisibility());
        assertEquals(Arrays.asList("0", "0", "0"), distances(screen));
        // Every band stayed under 100 m, so nothing was uploaded and the total is still the seed's
        // 15000.
        assertEquals(15000, fetch("api/member/sport/outdoor/list/").getIntValue("total_meters"));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUploadOnAnExpiredSessionFailsAndLeadsToTheLogin() {
        StartSportActivity screen = startScreen();
        click(screen, R.id.btn_start_sport);
        // 112.5 m of running, over the 100 m below which nothing is uploaded.
        move(9, 45);
        server.expireSession("13800138000");
        stopAndConfirm(screen);
        awaitToast("上传失败，请重试");
        assertTrue(follow(LoginActivity.class).getIntent().getBooleanExtra("is_expire", false));
    }
}
