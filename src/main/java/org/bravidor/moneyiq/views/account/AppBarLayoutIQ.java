/*
 * Paints the material app bar with a solid colour, and when the scrim is non-zero, lays a
 * repeating pattern tinted with the scrim colour over it, optionally fading from the previous
 * colour. setBackgroundWithScrim builds the background and records the colour in currentColor,
 * which the next animated call uses as its starting point. The nested AnimatedColorDrawable
 * interpolates the RGB channels with a ValueAnimator and repaints on each frame. onMeasure sizes
 * the bar to the total of its children's heights plus padding, including the status-bar top
 * padding that the patterned branch adds.
 */
package org.bravidor.moneyiq.views.account;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;

import com.google.android.material.appbar.AppBarLayout;

import org.bravidor.moneyiq.R;

import util.Device;
import util.Drawing;
import util.IconUtils;
import util.Strings;

public class AppBarLayoutIQ extends AppBarLayout {

    public AppBarLayoutIQ(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Applies the primary palette colour without animation, through the patterned branch.
        setBarColor(IconUtils.getColor(R.color.palette_primary), false);
    }

    /**
     * The last colour passed to setBackgroundWithScrim, used as the start of the next animated
     * change. It has no initializer, so the value stored by the constructor's call is not
     * overwritten afterwards.
     */
    private int currentColor;

    public static class AnimatedColorDrawable extends ColorDrawable {

        private int startColor;
        /**
         * The colour that draw paints. It is updated on every animation frame.
         */
        private int currentColor;
        private int duration;
        /**
         * Kept so that starting a new animation cancels the one still running.
         */
        private ValueAnimator colorAnimator;

        public AnimatedColorDrawable(int color, long duration) {
            startColor = color;
            currentColor = color;
            this.duration = (int)duration;
        }

        public AnimatedColorDrawable animateToColor(int color) {
            return animateToColorWithDelay(color, 0);
        }

        /**
         * Starts from currentColor, not the original colour, so an interrupted fade continues from
         * where it stopped. If the target equals the current colour, nothing starts and any
         * running animator carries on. Color.rgb produces an opaque colour, so the target's alpha
         * is dropped. For example, red going from 255 to 0 at progress 0.5 gives (int)127.5 = 127.
         */
        public AnimatedColorDrawable animateToColorWithDelay(int color, int delay) {
            startColor = currentColor;
            if (startColor != color) {
                if (colorAnimator != null) {
                    colorAnimator.cancel();
                }
                final int endRed = Color.red(color);
                final int endGreen = Color.green(color);
                final int endBlue = Color.blue(color);
                final int startRed = Color.red(startColor);
                final int startGreen = Color.green(startColor);
                final int startBlue = Color.blue(startColor);
                colorAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                colorAnimator.setDuration(duration);
                colorAnimator.setStartDelay(delay);
                // The change starts slowly and speeds up toward the end.
                colorAnimator.setInterpolator(new AccelerateInterpolator());
                colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float progress = (float) animation.getAnimatedValue();
                        final int red = (int)(startRed + (endRed - startRed) * progress);
                        final int green = (int)(startGreen + (endGreen - startGreen) * progress);
                        final int blue = (int)(startBlue + (endBlue - startBlue) * progress);
                        currentColor = Color.rgb(red, green, blue);
                        // Asks the drawable's host to redraw with the new currentColor.
                        invalidateSelf();
                    }
                });
                colorAnimator.start();
            }
            return this;
        }

        @Override
        public void draw(Canvas canvas) {
            // Fills the whole canvas clip with currentColor and ignores the colour held by the
            // ColorDrawable.
            canvas.drawColor(currentColor);
        }
    }

    /**
     * A non-animated shorthand for setBarColor.
     */
    public void setColor(int color){
        setBarColor(color, false);
    }

    public void setBackgroundWithScrim(int color, int scrim, boolean animated) {
        // A zero scrim gives a plain colour, with no pattern and no change to the padding.
        if (scrim == 0) {
            setBackgroundColor(color);
        } else {
            // repeating pattern tinted with the scrim color, layered over the base color
            final Drawable drawableToSet = new BitmapDrawable(Strings.resources(), IconUtils.getDrawable(R.drawable.cat_dialog_background));
            ((BitmapDrawable)drawableToSet).setTileModeX(Shader.TileMode.REPEAT);
            ((BitmapDrawable)drawableToSet).setTileModeY(Shader.TileMode.REPEAT);
            // SRC_IN keeps the bitmap's alpha shape and replaces its colour with the scrim.
            drawableToSet.setColorFilter(scrim, PorterDuff.Mode.SRC_IN);
            Drawable newBackground;
            if (animated) {
                // Fades over 200 ms from the previously recorded colour to the new one.
                newBackground = new AnimatedColorDrawable(currentColor, 200).animateToColor(color);
            } else {
                newBackground = new ColorDrawable(color);
            }
            // Layers draw in order, so the colour is at the bottom and the tinted pattern is on
            // top.
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {newBackground, drawableToSet});
            Drawing.setBackground(this, layerDrawable);
            // Top padding equal to the status bar height pushes the children below it, and
            // onMeasure adds this padding to the height.
            setPadding(0,Device.getStatusBarHeight(),0,0);
        }
        // Recorded in both branches, so the next animation starts from this colour.
        currentColor = color;
    }

    public void setBarColor(int color, boolean animated) {
        // Passes a fixed non-zero scrim, so the patterned branch is always taken.
        setBackgroundWithScrim(color, 0xA000000, animated);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // super runs first so that every child has a measured height before they are added up.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = 0;
        // The heights are summed and the width from super is kept. For example, children of 56 and
        // 48 with top padding 24 give a height of 128.
        for (int i = getChildCount()-1 ; i >= 0; i--){
            height += getChildAt(i).getMeasuredHeight();
        }
        setMeasuredDimension(getMeasuredWidth(), height + getPaddingTop() + getPaddingBottom());
    }
}
