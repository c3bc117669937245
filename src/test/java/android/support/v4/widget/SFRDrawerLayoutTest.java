/*
 * Robolectric tests of SFRDrawerLayout. Before each test, a new drawer is built inside a real
 * activity and given a content view, a 300-pixel menu width and a left view. It is then measured
 * and laid out at 1080 by 1920 by hand. Each test records what one SwipeItem listener hears in a
 * shared list of words, so both the order and the count of callbacks are checked.
 */
package android.support.v4.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.welvelia.android.theme.slide.SwipeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's side drawer: its menu opens and closes, listeners hear each change once, and sliding can be locked. */
@RunWith(RobolectricTestRunner.class)
public class SFRDrawerLayoutTest {

    private SFRDrawerLayout drawer;
    /**
     * JUnit makes a new test instance per method, so this list starts empty in every test. The
     * listener adds one word per open or close and ignores slide progress.
     */
    private final List<String> heard = new ArrayList<>();
    private final SwipeItem.Listener listener = new SwipeItem.Listener() {
        @Override
        public void onOpen() {
            heard.add("open");
        }

        @Override
        public void onClose() {
            heard.add("close");
        }

        @Override
        public void onSlide(View view, float progress) {
        }
    };

    @Before
    public void showTheDrawer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        drawer = new SFRDrawerLayout(activity);
        drawer.setViewEnabled(new FrameLayout(activity), true);
        drawer.setMenuWidth(300);
        drawer.setLeftView(new FrameLayout(activity));
        activity.setContentView(drawer);
        // Measured and laid out by hand so the drawer and its children have sizes before any open
        // or close is asked for.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 1080, 1920);
    }

    @Test
    public void theMenuOpensAndClosesAndEachChangeIsHeardOnce() {
        drawer.addListener(listener);

        // The false argument is DrawerLayout's animate flag, so the drawer changes state at once
        // and the listener can be checked without running the looper.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isRightOpen());
        drawer.closeDrawer(Gravity.START, false);

        assertEquals(java.util.Arrays.asList("open", "close"), heard);
    }

    @Test
    public void aRemovedListenerHearsNothingMore() {
        drawer.addListener(listener);
        drawer.removeListener(listener);

        drawer.openDrawer(Gravity.START, false);

        assertEquals(new ArrayList<String>(), heard);
    }

    @Test
    public void slidingCanBeDisabledAndEnabledAgain() {
        drawer.setSlidingEnabled(false);
        // Sliding on or off is observed through DrawerLayout's lock mode on the start edge: locked
        // closed while off, unlocked once on again.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));

        drawer.setSlidingEnabled(true);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }
}
