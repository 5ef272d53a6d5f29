/*
 * Tracks a current display density and notifies registered listeners when it changes, clearing
 * ResourceCache first. It also offers helpers that load bitmaps, drawables and scaled bitmap sizes
 * from the app resources.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class DensityManager {
    public static int defaultDisplayDensity = 0;
    private static int currentDensity = 0;
    private static final List listeners = new ArrayList();
    public static int darkDisplayDensity = 1;

    public static Bitmap getBitmap(int n) {
        return ResourceCache.decodeResource(AppUtils.getAppResources(), n);
    }

    // Reads only the bounds and scales them to the target density
    public static Pair getBitmapSize(int n) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ResourceCache.decodeResourceSafe(AppUtils.getAppResources(), n, options);
        // Bounds of -1 mean the resource could not be decoded, which is reported as a 0 by 0 size.
        if (options.outWidth == -1 || options.outHeight == -1) {
            return Pair.create((Object)0, (Object)0);
        }
        // Scales by target over source density with rounding; for example, width 25 at density 160
        // for target 240 gives 37.5 + 0.5, stored as 38.
        n = (int)(0.5f + (float)options.inTargetDensity * (float)options.outWidth / (float)options.inDensity);
        int n2 = (int)(0.5f + (float)options.inTargetDensity * (float)options.outHeight / (float)options.inDensity);
        return Pair.create((Object)n, (Object)n2);
    }

    public static Drawable getDrawable(int n) {
        return ContextCompat.getDrawable(AppUtils.getContext(), n);
    }

    public static int getDensity() {
        return currentDensity;
    }

    public static void onDensityChanged() {
    }

    public static void addListener(DensityListener densityListener) {
        // Removing first keeps each listener once and moves a re-added one to the end of the
        // notify order.
        listeners.remove(densityListener);
        listeners.add(densityListener);
    }

    public static void setDensity(int n) {
        // Setting the same density again does nothing, so listeners hear only real changes.
        if (currentDensity != n) {
            currentDensity = n;
            // Caches are cleared before listeners run, so they reload resources at the new
            // density.
            ResourceCache.clearCaches();
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                ((DensityListener)iterator.next()).onDensityChanged();
            }
        }
    }

    public static interface DensityListener {
        public void onDensityChanged();
    }

}
