/*
 * Smooth scroller that always moves toward later items at a slow, density-scaled speed, keeping
 * BaseScroller's snap to start.
 */
package org.bravidor.moneyiq.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

class DownwardSmoothScroller extends BaseScroller {

    DownwardSmoothScroller(Context context) {
        super(context);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        return new PointF(0, 1.0F);
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics dm){
        // Milliseconds per pixel: at 480 dpi this gives 150 / 480 = 0.3125 ms for each pixel
        // scrolled.
        return 150f / dm.densityDpi;
    }
}
