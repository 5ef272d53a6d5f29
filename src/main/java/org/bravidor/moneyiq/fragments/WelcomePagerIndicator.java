/*
 * Draws a centered row of page dots and marks the current page, fading the highlight from one dot
 * to the next as a ViewPager scrolls. ViewPager callbacks feed setPosition, which adds
 * pageIndexOffset and clamps the active dot, while pageOffset splits the active alpha between that
 * dot and the next one. Set the page count before positions arrive, because the clamping reads it.
 */
package org.bravidor.moneyiq.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.ui.LayoutHelper;

public class WelcomePagerIndicator extends View implements ViewPager.OnPageChangeListener {

    private int activeColor = 0xC0000000;
    private int inactiveColor = 0x20000000;

    private Paint paint;
    private float activeAlpha, pageOffset;
    private int pagesCount, activeIndex, position, pageIndexOffset;
    private boolean rtl;

    public WelcomePagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public WelcomePagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        activeAlpha = Color.alpha(activeColor);
    }

    private Point getCenter() {
        return new Point((getRight() - getLeft()) / 2, (getBottom() - getTop()) / 2);
    }

    public int getPosition() {
        return position;
    }

    /**
     * In right-to-left mode a position below zero counts as past the end, matching setPosition,
     * which clamps it to dot 0.
     */
    private boolean isLastPage() {
        return rtl ? position < 0 : position == pagesCount - 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Point center = getCenter();
        // Index of the middle dot, used to center the row: 3 pages give 1, so dots sit at -1, 0
        // and +1 spacings; 4 pages give floor(3/2) + 0.5 = 1.5, so dots sit at ±0.5 and ±1.5
        // spacings.
        float centerItem = (float) Math.floor((pagesCount % 2 == 0 ? pagesCount - 1 : pagesCount) / 2);
        if (pagesCount % 2 == 0) centerItem += +0.5f;

        float left = center.x - LayoutHelper.dpToPx[16] * centerItem;

        paint.setColor(inactiveColor);
        for (int i = 0; i < pagesCount; i++) {
            canvas.drawCircle(left + LayoutHelper.dpToPx[16] * i, center.y, LayoutHelper.dpToPx[4], paint);
        }

        paint.setColor(activeColor);
        // With pageOffset 0.25 the current dot gets 75% of the active alpha and the next dot 25%.
        paint.setAlpha((int) (activeAlpha * (1f - pageOffset)));
        canvas.drawCircle(left + LayoutHelper.dpToPx[16] * (activeIndex), center.y, LayoutHelper.dpToPx[4], paint);

        paint.setAlpha((int) (activeAlpha * pageOffset));
        canvas.drawCircle(left + LayoutHelper.dpToPx[16] * (activeIndex + 1), center.y, LayoutHelper.dpToPx[4], paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as given, so the view fills the space the parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setPageIndexOffset(int offset) {
        pageIndexOffset = offset;
    }

    public void setPagesCount(int count) {
        pagesCount = count;
        invalidate();
    }

    public void setPosition(int value) {
        position = value + pageIndexOffset;
        // Keeps the highlighted dot inside the row: in LTR a position beyond the last page stays
        // on the last dot, in RTL a negative position stays on dot 0.
        activeIndex = rtl ? Math.max(position, 0) : Math.min(position, pagesCount - 1);
        invalidate();
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        setPosition(position);
        // No offset on the last page, so no part of the highlight moves to a dot past the end of
        // the row.
        pageOffset = isLastPage() ? 0 : positionOffset;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        setPosition(position);
        pageOffset = 0;
        invalidate();
    }
}
