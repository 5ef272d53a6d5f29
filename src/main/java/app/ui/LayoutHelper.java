/*
 * Static helpers for views: copying a text style's paint settings onto TextViews, caching dp-to-px
 * conversions, placing a view by an anchor point and gravity flags, and theming Material text
 * inputs with palette colours. A click listener drops clicks that arrive within a set interval of
 * the last accepted one. An edit text clears its focus when back is released before the IME sees
 * it. layoutViewWithSize fills the shared tempRect and reads it straight back.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BlendMode;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.account.AppSettings.Palette;

public abstract class LayoutHelper {
	/**
	 * Indexed by dp value, each slot holding the rounded pixel count; stays null until
	 * initDpToPxCache runs.
	 */
	public static int[] dpToPx;
	private static final Rect tempRect = new Rect();

	public static void applyTextAppearance(TextView tv, int gravity, Enum style) {
		// Copies only typeface, fake bold, skew and size from the style's paint; colour is set by
		// the WithColor variants.
		Paint data = TypefaceManager.getPaint(style);
		tv.setTypeface(data.getTypeface());
		tv.getPaint().setFakeBoldText(data.isFakeBoldText());
		tv.getPaint().setTextSkewX(data.getTextSkewX());
		if (tv.getPaint().getTextSize() != data.getTextSize()) {
			tv.getPaint().setTextSize(data.getTextSize());
		}
		tv.setGravity(gravity);
		tv.setTextDirection(View.TEXT_DIRECTION_LOCALE);
	}

	public static void applyTextAppearanceWithColor(TextView tv, int gravity, Enum style, int color) {
		applyTextAppearance(tv, gravity, style);
		tv.setTextColor(color);
	}

	public static void applyTextAppearanceSingleLine(TextView tv, int gravity, Enum style, int maxLines, TextUtils.TruncateAt ellipsize) {
		applyTextAppearance(tv, gravity, style);
		// Single-line mode is on only for maxLines 1; for any other value it is off and the line
		// cap applies.
		tv.setSingleLine(maxLines == 1);
		tv.setMaxLines(maxLines);
		tv.setEllipsize(ellipsize);
	}

	public static void applyTextAppearanceSingleLineWithColor(TextView tv, int gravity, Enum style, int maxLines, TextUtils.TruncateAt ellipsize, int color) {
		applyTextAppearanceSingleLine(tv, gravity, style, maxLines, ellipsize);
		tv.setTextColor(color);
	}

	public static void applyTextAppearanceWithColorList(TextView tv, int gravity, Enum style, ColorStateList color) {
		applyTextAppearance(tv, gravity, style);
		tv.setTextColor(color);
	}

	public static int getTextHeight(Enum style) {
		Paint.FontMetrics fm = TypefaceManager.getPaint(style).getFontMetrics();
		// top is negative above the baseline, so this spans the glyph box rounded outward; e.g.
		// top -9.2 and bottom 2.3 give 3 - (-10) = 13.
		return (int) (Math.ceil(fm.bottom) - Math.floor(fm.top));
	}

	// Flags: 0x40 centres horizontally on x; 0x10 (or 4 in RTL, 8 otherwise) makes x the right edge;
	// 0x80 centres vertically on y; 0x20 makes y the bottom edge.
	private static void computeGravityBounds(float x, float y, int w, int h, Rect outBounds, int gravity) {
		if ((gravity & 0x40) != 0) {
			// w / 2 is integer division, so an odd width leaves the extra pixel on the right; e.g.
			// x 100, w 11 gives left 95, right 106.
			float hw = (float) (w / 2);
			x -= hw;
			outBounds.left = (int) x;
			outBounds.right = outBounds.left + w;
		} else if ((gravity & 0x10) != 0 || (AppUtils.isRtl() ? (gravity & 4) != 0
				: (gravity & 8) != 0)) {
			outBounds.right = (int) x;
			outBounds.left = outBounds.right - w;
		} else {
			outBounds.left = (int) x;
			outBounds.right = outBounds.left + w;
		}

		if ((gravity & 0x80) != 0) {
			// Centring only shifts y, then falls through to the top-edge case below; e.g. y 50, h
			// 20 gives top 40, bottom 60.
			y -= (float) (h / 2);
		} else if ((gravity & 0x20) != 0) {
			outBounds.bottom = (int) y;
			outBounds.top = outBounds.bottom - h;
			return;
		}

		outBounds.top = (int) y;
		outBounds.bottom = outBounds.top + h;
	}

	public static void initDpToPxCache() {
		ScreenUtils.initDisplayMetrics(AppUtils.getContext());

		// At least 1281 dp or the longer screen side, with 41 more slots, so indices run from 0 to
		// that size plus 40.
		int size = Math.max(1281, Math.max(ScreenUtils.getScreenWidthDp(), ScreenUtils.getScreenHeightDp()));
		dpToPx = new int[size + 41];

		float density = ScreenUtils.displayMetrics().density;
		for (int i = dpToPx.length - 1; i >= 0; --i) {
			// E.g. density 2.625 maps 3 dp to round(7.875) = 8 px.
			dpToPx[i] = Math.round(i * density);
		}
	}

	public static void layoutView(View v, int left, int top, int gravity) {
		if (v != null) {
			layoutViewWithSize(v, left, top, v.getMeasuredWidth(), v.getMeasuredHeight(), gravity);
		}
	}

	public static void layoutViewWithSize(View view, int left, int top, int width, int height, int gravity) {
		if (view == null) {
			return;
		}
		// A zero width or height falls back to the measured size, so callers can pass 0 to keep
		// it.
		width = width == 0 ? view.getMeasuredWidth() : width;
		height = height == 0 ? view.getMeasuredHeight() : height;
		computeGravityBounds((float) left, (float) top, width, height, tempRect, gravity);
		view.layout(tempRect.left, tempRect.top, tempRect.right, tempRect.bottom);
	}

	/**
	 * Applies the palette colours, icons and hint to a text input and its layout.
	 * A null icon resource hides that icon; a null hint disables the hint.
	 */
	public static void styleTextInput(TextInputEditText txt, TextInputLayout layout,
	                                  @TextInputLayout.BoxBackgroundMode int mode, Integer start, Integer clear, Integer end,
	                                  @TextInputLayout.EndIconMode int endMode, String hint) {
		// p is the base text colour; its 38% alpha form serves as the disabled colour throughout.
		int p = Palette.dialogTitleColor;
		int palette = Palette.listValueColor;
		txt.setTextColor(ColorScheme.enabledStates(p, ColorScheme.withAlphaFraction(p, 0.38f)));
		txt.setHighlightColor(ColorScheme.withAlphaFraction(Palette.accentPrimary, 0.5f));
		// The select handle getters and setters need Android 10 (Q) or later, so handle and cursor
		// tinting is skipped on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Drawable[] drawables = {txt.getTextSelectHandle(), txt.getTextSelectHandleLeft(),
					txt.getTextSelectHandleRight()};
			// SRC_IN keeps each handle's shape and replaces its colour with the accent.
			drawables[0].setColorFilter(ColorFilters.blendFilter(Palette.accentPrimary, BlendMode.SRC_IN));
			drawables[1].setColorFilter(ColorFilters.blendFilter(Palette.accentPrimary, BlendMode.SRC_IN));
			drawables[2].setColorFilter(ColorFilters.blendFilter(Palette.accentPrimary, BlendMode.SRC_IN));
			txt.setTextSelectHandle(drawables[0]);
			txt.setTextSelectHandleLeft(drawables[1]);
			txt.setTextSelectHandleRight(drawables[2]);
			layout.setCursorColor(ColorStateList.valueOf(Palette.accentPrimary));
			layout.setCursorErrorColor(ColorStateList.valueOf(Palette.incomeColor));
		}
		ColorStateList csl_palette = ColorScheme
				.enabledStates(palette, ColorScheme.withAlphaFraction(p, 0.38F));
		layout.setBoxBackgroundMode(mode);
		// Stroke colours are set only in outline mode; other box modes keep their defaults.
		if (mode == TextInputLayout.BOX_BACKGROUND_OUTLINE) {
			layout.setBoxStrokeColorStateList(ColorScheme.focusStates(Palette.toolbarTitleColor,
					Palette.accentPrimary, ColorScheme.withAlphaFraction(p, 0.38f)));

		}

		if (start == null) {
			layout.setStartIconVisible(false);
		} else {
			layout.setStartIconVisible(true);
			layout.setStartIconDrawable(start);
			layout.setStartIconTintList(csl_palette);
		}

		if (end == null) {
			layout.setEndIconVisible(false);
		} else {
			// In clear-text mode the icon starts hidden, though its mode, drawable and tint are
			// still applied.
			layout.setEndIconVisible(endMode != TextInputLayout.END_ICON_CLEAR_TEXT);
			layout.setEndIconMode(endMode);
			layout.setEndIconDrawable(end);
			layout.setEndIconTintList(csl_palette);
		}

		// Errors start disabled; clear only supplies the icon and colours used once an error is
		// shown.
		layout.setErrorEnabled(false);
		if (clear != null) {
			layout.setErrorIconDrawable(clear);
			layout.setErrorTextColor(ColorStateList.valueOf(Palette.incomeColor));
			layout.setErrorIconTintList(ColorStateList.valueOf(Palette.incomeColor));
		}
		// A null hint turns off the hint together with its animation and expanded form.
		if (hint == null) {
			layout.setHintEnabled(false);
			layout.setHintAnimationEnabled(false);
			layout.setExpandedHintEnabled(false);
		} else {
			layout.setHintEnabled(true);
			layout.setHintAnimationEnabled(true);
			layout.setExpandedHintEnabled(true);
			layout.setHint(hint);
		}

		layout.setPlaceholderTextColor(csl_palette);
		layout.setDefaultHintTextColor(ColorScheme.focusStates(palette,
				Palette.accentPrimary, ColorScheme.withAlphaFraction(p, 0.38f)));

	}

	/**
	 * Click listener that ignores clicks arriving sooner than the minimum interval after the last accepted one.
	 */
	public static abstract class DebouncedClickListener implements View.OnClickListener {
		private long minIntervalMillis;
		private long lastClickTime = 0;

		public DebouncedClickListener() {
			// Default interval of 1250 ms.
			this(1250L);
		}

		public void setMinIntervalMillis(long minIntervalMillis) {
			this.minIntervalMillis = minIntervalMillis;
		}

		@Override
		public void onClick(View v) {
			// The interval is measured on the clock that input events use; the wall clock can be set back.
			long now = SystemClock.uptimeMillis();
			// A lastClickTime of 0 means no click accepted yet, so the first click passes.
			// Rejected clicks leave it unchanged, so a burst cannot extend the wait; e.g. with
			// 1250 ms, clicks at 1000 and 2000 drop the second, while one at 2250 passes.
			if (lastClickTime == 0L || (now - lastClickTime >= minIntervalMillis)) {
				lastClickTime = now;
				onDebouncedClick(v);
			}
		}

		public DebouncedClickListener(long minIntervalMillis) {
			this.minIntervalMillis = minIntervalMillis;
		}

		public abstract void onDebouncedClick(View v);
	}

	/**
	 * Edit text that drops focus when the back key is released while the IME is shown.
	 */
	public static class ImeAwareEditText extends AppCompatEditText {

		public ImeAwareEditText(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			// Acts only on the release of back; the superclass result is returned, so the event is
			// not consumed here.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				clearFocus();
			}
			return super.onKeyPreIme(keyCode, event);
		}
	}

}
