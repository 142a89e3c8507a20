/*
 * Builds the Review activity under Robolectric and checks its description text, its star animation
 * and both of its buttons. Either button sets the "reviewzumi" pref and finishes the activity.
 * Only the rate button also opens this package's market page. A back press leaves the activity
 * open.
 */
package jp.gartenia.android.autorotatecontrolfree;

import static jp.gartenia.android.autorotatecontrolfree.Host.app;
import static jp.gartenia.android.autorotatecontrolfree.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    @Test
    public void starPlaysAndRateStoresTheReviewAndOpensTheStore() throws Exception {
        Review review = Robolectric.buildActivity(Review.class).setup().get();
        assertEquals(app().getString(R.string.te603, app().getString(R.string.app_name)), review.description.getText().toString());
        // The composition is not set at once, so the progress is read only after it appears: it
        // must start at 0 and advance after one second of main-looper time.
        Host.idleUntil(() -> review.starAnimation.getComposition() != null);
        assertEquals(0f, review.starAnimation.getProgress(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(review.starAnimation.getProgress() > 0);

        // onBackPressed must not finish the activity, so the user can leave only through one of
        // the buttons.
        review.onBackPressed();
        assertFalse(review.isFinishing());
        review.rateButton.performClick();
        assertTrue(prefs().getBoolean("reviewzumi", false));
        assertEquals("market://details?id=" + app().getPackageName(), shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(review.isFinishing());
    }

    @Test
    public void laterStoresTheReviewAndCloses() {
        Review review = Robolectric.buildActivity(Review.class).setup().get();
        review.laterButton.performClick();
        assertTrue(prefs().getBoolean("reviewzumi", false));
        // A null here shows that the later button starts no activity, unlike rate.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(review.isFinishing());
    }
}
