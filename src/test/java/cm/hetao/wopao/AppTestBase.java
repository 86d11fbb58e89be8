package cm.hetao.wopao;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;

import cm.hetao.wopao.entity.UserInfo;
import cm.hetao.wopao.helper.LoginSession;
import cm.hetao.wopao.helper.RongImInitializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import wopao.stubserver.StubServer;

/**
 * Runs the app as Android would on Robolectric, against the backend stand-in started in-process:
 * launches activities from the intents the app starts, and runs the main looper until the answers
 * of the stand-in arrive.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {

    protected static StubServer server;

    /**
     * Each test gets a fresh application, while statics live on: xUtils keeps the first application
     * it was given (x.Ext.init), so it is pointed at this test's application (its prefs, cache dir and
     * starts). Then the app is pointed at the backend stand-in. External storage is mounted, as on a
     * phone, before the application is created, so the app's folders go into the run's temporary one.
     */
    @Before
    public void pointAppAtServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field app = x.Ext.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, RuntimeEnvironment.getApplication());
        if (server == null) {
            server = StubServer.start(0);
        }
        server.reset();
        AppUrls.apiBaseUrl = server.baseUrl();
        AppUrls.webBaseUrl = server.baseUrl();
        AppUrls.socketUrl = server.socketUrlFormat();
        AppUrls.cookie = "";
    }

    /**
     * Android gives each start of the app a new process; the tests share one, so what the app keeps
     * for the process lifetime is let go after each test, for the next application to set up again.
     */
    @After
    public void endProcess() throws Exception {
        Field initializer = RongImInitializer.class.getDeclaredField("instance");
        initializer.setAccessible(true);
        initializer.set(null, null);
    }

    /** Stores the session the server issues to this member, as a past login would have left it. */
    protected UserInfo signIn(String mobile) {
        UserInfo userInfo = JSON.parseObject(server.loginAs(mobile).toJSONString(), UserInfo.class);
        LoginSession.saveUserInfo(userInfo);
        return userInfo;
    }

    /** Starts the launcher activity and follows the screens it opens until none is left to open. */
    protected Activity launchApp() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launcher);
        Activity current = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        shown.add(current);
        Activity next;
        while ((next = follow()) != null) {
            current = next;
        }
        return current;
    }

    /**
     * Opens the activity of the next intent the app started, or returns null when there is none.
     * The system's permission dialog is answered as a user who allows everything asked.
     */
    protected Activity follow() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            allowRequestedPermissions();
            return follow();
        }
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        shown.add(activity);
        return activity;
    }

    private final List<Activity> shown = new ArrayList<>();

    private void allowRequestedPermissions() {
        for (int i = shown.size() - 1; i >= 0; i--) {
            ShadowActivity.PermissionsRequest request = shadowOf(shown.get(i)).getLastRequestedPermission();
            if (request != null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                shown.get(i).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                return;
            }
        }
    }

    /** Like follow(), but fails when the app opened nothing or something other than the expected screen. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> expected) {
        idle();
        Activity next = follow();
        if (next == null || !expected.isInstance(next)) {
            fail("expected " + expected.getSimpleName() + " to open, got " + next);
        }
        return (T) next;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("no activity for " + intent, info);
            name = info.activityInfo.name;
        }
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static long lastClick;

    /**
     * Taps a view as a user would. xUtils drops a second tap within 300 ms of real time, so taps are
     * spaced out; the looper runs after the tap.
     */
    protected void click(View view) {
        long wait = lastClick + 350 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("not clickable: " + view, view.performClick());
        lastClick = System.currentTimeMillis();
        idle();
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        click(view);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for the stand-in's answers to come back. */
    protected void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private int toastsSeen;

    /** Waits for a toast shown since the last one awaited, until the latest reads the text. */
    protected void awaitToast(String text) {
        if (ShadowToast.shownToastCount() < toastsSeen) {
            toastsSeen = 0; // the test reset the toasts
        }
        idleUntil(() -> ShadowToast.shownToastCount() > toastsSeen
                && text.equals(ShadowToast.getTextOfLatestToast()));
        toastsSeen = ShadowToast.shownToastCount();
    }

    /** The texts of the visible text views of a screen, in layout order. */
    protected static List<String> visibleTexts(Activity activity) {
        return TestSupport.texts(activity.getWindow().getDecorView());
    }
}
