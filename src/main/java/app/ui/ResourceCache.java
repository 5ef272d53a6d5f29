/*
 * Caches resources from DensityManager by resource id, with every cache access under one
 * class-wide lock. Bitmaps are held weakly and reloaded once collected, while their sizes are held
 * strongly. It also decodes raw bitmap resources, turning any exception into null, and loads
 * strings with a fixed placeholder for id 0. The single instance is registered with AppUtils when
 * the class loads, and its callback does nothing.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class ResourceCache implements AppUtils.Callback {
	private static final SparseIntArray widthCache = new SparseIntArray(32),
			heightCache = new SparseIntArray(32);
	private static final SparseArray<Drawable> drawableCache = new SparseArray<>(32),
			stateDrawableCache = new SparseArray<>(32),
			tintedDrawableCache = new SparseArray<>(32);
	/**
	 * Weak references let bitmaps be collected once nothing else holds them; getBitmap reloads
	 * them when that happens.
	 */
	private static final SparseArray<Reference<Bitmap>> bitmapCache = new SparseArray<>(1024);
	/**
	 * Held strongly, so a size outlives the collection of its bitmap.
	 */
	private static final SparseArray<Pair<Integer, Integer>> sizeCache = new SparseArray<>(1024);
	private static final ResourceCache instance = new ResourceCache();

	static {
		// Runs when the class is first loaded, before any cache method can be called.
		AppUtils.addListener(instance);
	}

	@Override
	public void onNotify(boolean isUp) {
	}

	public static synchronized void clearCaches() {
		bitmapCache.clear();
		widthCache.clear();
		tintedDrawableCache.clear();
		sizeCache.clear();
		drawableCache.clear();
		stateDrawableCache.clear();
	}

	public static Bitmap decodeResource(Resources res, int i) {
		return decodeResourceSafe(res, i, null);
	}

	/**
	 * Decodes a bitmap resource, returning null if decoding throws.
	 */
	public static Bitmap decodeResourceSafe(Resources res, int i, BitmapFactory.Options options) {

		try {
			return BitmapFactory.decodeResource(res, i, options);
		} catch (Exception e) {
			return null;
		}
	}

	public static synchronized Drawable getDrawable(int i) {
		return DensityManager.getDrawable(i);
	}

	/**
	 * Returns the bitmap for the id, reloading it when the weakly cached copy is gone.
	 */
	public static synchronized Bitmap getBitmap(int i) {
		Reference<Bitmap> wbitmap = bitmapCache.get(i);
		Bitmap bitmap = null;
		// A null load is also stored in a weak reference, and it reads back as a miss, so the next
		// call retries.
		if (wbitmap == null || (bitmap = wbitmap.get()) == null) {
			bitmap = DensityManager.getBitmap(i);
			bitmapCache.put(i, new WeakReference<>(bitmap));
			if (bitmap != null) {
				// Records the size while the bitmap is strongly held, so getBitmapSize reads it
				// from the bitmap instead of asking DensityManager.
				getBitmapSize(i);
			}
		}
		return bitmap;
	}

	private static synchronized Pair<Integer, Integer> getBitmapSize(int i) {
		Pair<Integer, Integer> sbounds = sizeCache.get(i);
		if (sbounds != null) {
			return sbounds;
		}

		Bitmap bitmap = null;
		Reference<Bitmap> wbitmap = bitmapCache.get(i);
		if (wbitmap != null) {
			bitmap = wbitmap.get();
		}
		if (bitmap != null) {
			sbounds = Pair.create(bitmap.getWidth(), bitmap.getHeight());
		} else {
			// Used when the bitmap is absent or collected; a null result is stored too but reads
			// back as a miss.
			sbounds = DensityManager.getBitmapSize(i);
		}
		sizeCache.put(i, sbounds);
		return sbounds;
	}

	public static synchronized String getString2(int i) {
		// Id 0 is treated as no resource and yields the literal "(null)" without a lookup.
		return i == 0 ? "(null)" : AppUtils.getContext().getResources().getString(i);
	}

	public static synchronized String getFormattedString(int i, Object... args) {
		return i == 0 ? "(null)" : AppUtils.getContext().getResources().getString(i, args);
	}

}
