/*
 * While swipeLocked is set, the touch, interception, horizontal scroll check and key paging
 * overrides return false without calling ViewPager, so the user cannot change pages; page changes
 * made in code are not blocked here.
 */
package org.bravidor.moneyiq.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

// ViewPager whose swiping and key paging can be locked.
public class WizardViewPager extends ViewPager {

    private boolean swipeLocked;

    public WizardViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(boolean locked) {
        swipeLocked = locked;
    }

    /**
     * Reporting no horizontal scroll lets other views treat the pager as unscrollable while
     * locked.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return !swipeLocked && super.canScrollHorizontally(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !swipeLocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !swipeLocked && super.onTouchEvent(ev);
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return !swipeLocked && super.executeKeyEvent(event);
    }
}
