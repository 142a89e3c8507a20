package ui;

import android.view.View;
import android.widget.ScrollView;

public class ScrollViewHelper {
    /**
     * The main screen's scroll view shows no over-scroll glow and no scroll bar.
     */
    public static void setUp(ScrollView scrollView) {
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setVerticalScrollBarEnabled(false);
    }
}
