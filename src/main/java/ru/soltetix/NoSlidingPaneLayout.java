package ru.soltetix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * A SlidingPaneLayout whose pane is opened and closed by the code (openPane, closePane) only:
 * the user's swipe does not move it.
 */
public class NoSlidingPaneLayout extends SlidingPaneLayout {

    public NoSlidingPaneLayout(Context context) {
        super(context);
    }

    public NoSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
