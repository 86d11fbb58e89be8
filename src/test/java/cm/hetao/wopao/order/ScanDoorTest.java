/*
 * Drives the scan-to-action flows end to end against the test server. open scans a code and
 * returns the code's ReleaseLockActivity. act taps its button and returns the result text, and
 * awaitLockLog waits for the server's lock log to reach a given size. The tests cover an
 * unreadable code, device login by QR, entering and leaving by the shop door and the bill that
 * follows. They also cover an answer that arrives after the page is destroyed, an entry retried
 * once its blocking order is paid, and a lock that never answers.
 */
package cm.hetao.wopao.order;

import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import androidx.test.platform.app.InstrumentationRegistry;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.OrderDetailActivity;
import cm.hetao.wopao.activity.PayActivity;
import cm.hetao.wopao.activity.ReleaseLockActivity;
import cm.hetao.wopao.activity.ScanCodeActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tsy.sdk.pay.alipay.Alipay;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1–3: scanning a code, logging in on a device by QR, going in and out through the shop door. */
public class ScanDoorTest extends OrderTestBase {

    /** Scans from the home screen and opens the code's screen (answering the phone-state permission). */
    private ReleaseLockActivity open(Activity home, String code) throws Exception {
        scan(home, code);
        ReleaseLockActivity lock = follow(ReleaseLockActivity.class);
        // Handles the phone-state permission step named in the method's note before the screen is
        // handed back.
        follow();
        return lock;
    }

    /** Taps the action button and waits for the result panel. */
    private String act(ReleaseLockActivity lock) {
        click(lock, R.id.btn_open_login);
        // The result text is only read once its panel is shown; before that it may still be empty.
        idleUntil(() -> shown(lock, R.id.ll_open_login_result));
        return text(lock, R.id.tv_open_login_result);
    }

    private void awaitLockLog(int rows) {
        // Waits for an exact size: awaitLockLog(2) returns only once the log holds two entries.
        idleUntil(() -> server.lockLog().size() == rows);
    }

    @Test
    public void scanningOpensTheCodesScreenAndAnUnreadableCodeCloses() throws Exception {
        signIn("13800138000");
        Activity home = launchApp();

        ReleaseLockActivity lock = open(home, server.deviceLoginQr(5));
        assertEquals("登录", text(lock, R.id.btn_open_login));
        assertTrue(shown(lock, R.id.ll_open_login));

        // A code the app does not recognise shows the error text, hides the action panel, and
        // closes the screen once 5 s of clock have passed.
        lock = open(home, "https://example.com/not-a-wopao-code");
        assertEquals("出问题了，请重新扫码", text(lock, R.id.tv_open_login_result));
        assertFalse(shown(lock, R.id.ll_open_login));
        idleFor(5);
        assertTrue(lock.isFinishing());

        // A blank picture closes the scanner itself with a toast and starts no further screen, so
        // follow() finds nothing.
        ScanCodeActivity scanner = scan(home, null);
        assertTrue(scanner.isFinishing());
        assertEquals("未识别到二维码，请重新扫码", ShadowToast.getTextOfLatestToast());
        assertNull(follow());
    }

    @Test
    public void loggingInOnADeviceByQr() throws Exception {
        signIn("13800138000");
        Activity home = launchApp();
        String code = server.deviceLoginQr(5);

        ReleaseLockActivity lock = open(home, code);
        // A successful login leaves device 5 marked as run by member 1 on the server.
        assertEquals("登录成功", act(lock));
        assertEquals(1, server.device(5).getIntValue("running_by_member_id"));
        idleFor(5);
        assertTrue(lock.isFinishing());

        // a used code, and a position the app rejects
        assertEquals("登录失败，请重新扫码", act(open(home, code)));
        assertEquals("二维码已失效，请重新扫码", ShadowToast.getTextOfLatestToast());
        // A negative longitude is a position the app rejects. It is cleared in finally so later
        // tests see the normal position, and device 6 stays unclaimed (0).
        System.setProperty("wopao.location.lng", "-114.0579");
        try {
            assertEquals("出问题了，请重新扫码", act(open(home, server.deviceLoginQr(6))));
        } finally {
            System.clearProperty("wopao.location.lng");
        }
        assertEquals(0, server.device(6).getIntValue("running_by_member_id"));
    }

    @Test
    public void goingInAndOutThroughTheDoorMakesTheVisitsOrderWhichBlocksTheNextEntry() throws Exception {
        signIn("13800138000");
        Activity home = launchApp();

        ReleaseLockActivity lock = open(home, server.doorQr(1, true));
        assertEquals("进门", text(lock, R.id.btn_open_login));
        // The charge text arrives after the screen opens, so the test waits for it before
        // comparing.
        idleUntil(() -> text(lock, R.id.tv_charge_standard).length() > 0);
        assertEquals("门禁最低消费5元，包含30分钟\n超出最低消费时长，每分钟0.2元", text(lock, R.id.tv_charge_standard));
        assertEquals("开锁成功", act(lock));
        awaitLockLog(1);
        JSONObject log = server.lockLog().getJSONObject(0);
        // Entry is logged as action 8 and exit as action 9, each with the door lock's IMEI.
        assertEquals(8, log.getIntValue("action"));
        assertEquals(1, log.getIntValue("status"));
        assertEquals("868120034560001", log.getString("IMEI"));

        // Moves the server clock 2,345,000 ms (39 min 5 s). The expected 7.00元 equals 5 + 10 ×
        // 0.2, so the 9 min 5 s past the included 30 minutes is billed as 10 whole minutes.
        server.advanceTime(40 * 60000L - 55000L);
        ReleaseLockActivity exit = open(home, server.doorQr(1, false));
        assertEquals("出门", text(exit, R.id.btn_open_login));
        assertEquals("开锁成功", act(exit));
        awaitLockLog(2);
        assertEquals(9, server.lockLog().getJSONObject(1).getIntValue("action"));

        // The unpaid visit order blocks a new entry: the app opens that order's detail, and the
        // lock log stays at two entries, so no unlock was logged.
        assertEquals("开锁失败，请完成支付后重新扫码", act(open(home, server.doorQr(1, true))));
        assertEquals("您有未支付的订单，请完成支付后重新扫码", ShadowToast.getTextOfLatestToast());
        OrderDetailActivity detail = follow(OrderDetailActivity.class);
        idleUntil(() -> text(detail, R.id.tv_order_state).equals("未付款"));
        assertEquals("蜗跑店门禁", text(detail, R.id.tv_sport_device));
        assertEquals("7.00元", text(detail, R.id.tv_pay_amount));
        assertEquals(2, server.lockLog().size());
    }

    @Test
    public void aDoorThatAnswersAfterThePageWasLeftStillOpensAndIsLogged() throws Exception {
        signIn("13800138000");
        Activity home = launchApp();
        ReleaseLockActivity lock = open(home, server.doorQr(1, true));
        // The user leaves the page (and it is destroyed) once the fix the tap waits for has sent
        // the request, before its answer: queued behind that fix.
        Handler main = new Handler(Looper.getMainLooper());
        // Once the lock screen is finished and destroyed, the test only checks that the server
        // still logged a successful open (status 1).
        main.post(() -> main.post(() -> {
            lock.finish();
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(lock);
        }));
        click(lock, R.id.btn_open_login);
        awaitLockLog(1);
        assertEquals(1, server.lockLog().getJSONObject(0).getIntValue("status"));
    }

    @Test
    public void anEntryBlockedByAnUnpaidOrderIsRetriedOnceItIsPaid() throws Exception {
        // This member starts with an unpaid order, so the first entry is refused and its order
        // screen opens.
        signIn("13900139000");
        Activity home = launchApp();
        ReleaseLockActivity lock = open(home, server.doorQr(1, true));
        assertEquals("开锁失败，请完成支付后重新扫码", act(lock));
        OrderDetailActivity detail = follow(OrderDetailActivity.class);
        int orderId = detail.getIntent().getIntExtra("order_id", 0);
        idleUntil(() -> text(detail, R.id.btn_perform_order).equals("去付款"));

        click(detail, R.id.btn_perform_order);
        PayActivity pay = follow(PayActivity.class);
        idle();
        // The row at index 1 of the payment-mode list is picked before the payment is approved and
        // sent.
        click(((RecyclerView) pay.findViewById(R.id.rv_pay_mode)).getChildAt(1));
        Alipay.approveNextPayment();
        click(pay, R.id.btn_pay);
        awaitToast("支付成功");
        assertEquals(1, server.order(orderId).getIntValue("payment_status"));

        // The lock screen, still alive under the payment screens, retries the entry after payment;
        // the order then shows as done.
        idleUntil(() -> "开锁成功".equals(text(lock, R.id.tv_open_login_result)));
        awaitLockLog(1);
        assertEquals(1, server.lockLog().getJSONObject(0).getIntValue("status"));
        idleUntil(() -> text(detail, R.id.tv_order_state).equals("已完成"));
    }

    @Test
    public void aDoorThatCannotOpenFailsAndALockThatDoesNotAnswerIsLogged() throws Exception {
        signIn("13800138000");
        Activity home = launchApp();

        // Door 99 is unknown to the server, which answers with the invalid-code toast.
        assertEquals("开锁失败，请重新扫码", act(open(home, server.doorQr(99, true))));
        assertEquals("二维码无效", ShadowToast.getTextOfLatestToast());

        // the socket reaches another door's lock, which has no command and stays silent
        AppUrls.socketUrl = server.socketUrlFormat().replace("imei=%s", "imei=868120034560002&lock=%s");
        ReleaseLockActivity lock = open(home, server.doorQr(1, true));
        click(lock, R.id.btn_open_login);
        idleUntil(() -> {
            // Each poll moves the clock a second, so the app's 10-second wait can run out; plain
            // idling would not advance time.
            idleFor(1);
            return shown(lock, R.id.ll_open_login_result);
        });
        assertEquals("开锁失败，请重新扫码", text(lock, R.id.tv_open_login_result));
        awaitLockLog(1);
        JSONArray log = server.lockLog();
        assertEquals(0, log.getJSONObject(0).getIntValue("status"));
        // A lock that never answers is logged with status 0 and the timeout note.
        assertEquals("超过10秒未能打开门锁", log.getJSONObject(0).getString("notes"));
    }
}
