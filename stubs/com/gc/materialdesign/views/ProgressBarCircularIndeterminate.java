/*
 * Stand-in for ProgressBarCircularIndeterminate of the com.gc.materialdesign views library, which
 * no registry serves: Android's own ProgressBar, whose default style is an indeterminate circle.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarCircularIndeterminate extends ProgressBar {
    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
