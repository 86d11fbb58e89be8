/*
 * Shared steps for the sport tests: openSport signs in and opens the sport tab, assertShows and
 * tapText work on the screen's visible texts, and daysAgo formats dates counted back from now.
 */
package cm.hetao.wopao.sport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cm.hetao.wopao.AppTestBase;
import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.SportActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;


/** The sport tab as a signed-in member opens it, and small lookups for the sport screens. */
abstract class SportTestBase extends AppTestBase {


    protected SportActivity openSport(String mobile) {
        signIn(mobile);
        click(launchApp(), R.id.ll_sport);
        return follow(SportActivity.class);
    }

    protected static void assertShows(Activity activity, String... inOrder) {
        List<String> texts = visibleTexts(activity);
        // indexOfSubList demands that the texts appear next to each other in this order, not
        // merely somewhere on screen.
        assertTrue(texts + " lacks " + Arrays.toString(inOrder),
                Collections.indexOfSubList(texts, Arrays.asList(inOrder)) >= 0);
    }

    /** Taps the visible text as a user would: on the nearest view around it that takes taps. */
    protected void tapText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Climbs from the matched text to the first ancestor with a click listener, the view a
        // real tap would reach.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /**
     * Searches depth-first and skips any view that is not VISIBLE together with its children.
     * Returns the first TextView whose whole text equals the one sought.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String daysAgo(int days, String pattern) {
        // The long literal keeps the product out of int range: 30 days is 2,592,000,000 ms, above
        // Integer.MAX_VALUE.
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }
}
