/*
 * Checks the app's cold start with no stored session: the running application is MyApplication and
 * is the instance MyApplication.getInstance() returns, and launching lands on LoginActivity with
 * an empty mobile field.
 */
package cm.hetao.wopao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import cm.hetao.wopao.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    @Test
    public void withoutSessionTheAppStartsAtTheLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(RuntimeEnvironment.getApplication(), MyApplication.getInstance());

        Activity screen = launchApp();

        assertTrue(screen instanceof LoginActivity);
        assertEquals("", ((EditText) screen.findViewById(R.id.et_mobile)).getText().toString());
    }
}
