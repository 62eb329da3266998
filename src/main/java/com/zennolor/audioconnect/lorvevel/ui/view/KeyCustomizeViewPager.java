/*
 * A ViewPager whose swiping can be switched off: with the flag false, touch events are neither
 * handled nor intercepted.
 */
package com.zennolor.audioconnect.lorvevel.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class KeyCustomizeViewPager extends ViewPager {

    private boolean isSwipePager= true;

    public KeyCustomizeViewPager(Context context) {
        super(context);
    }

    public KeyCustomizeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuit means the parent never sees the event while swiping is off, so drags do
        // not change pages.
        return isSwipePager && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipePager && super.onInterceptTouchEvent(event);
    }

    public void setSwipePager(boolean isSwipePager) {
        this.isSwipePager = isSwipePager;
    }
}
