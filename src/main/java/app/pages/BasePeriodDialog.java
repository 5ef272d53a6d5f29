/*
 * A bottom-sheet dialog base that matches the navigation bar icon style to the current night-mode
 * setting and sends every dismissal through one path. That path can schedule a callback and skips
 * closing once the activity is gone. A helper sets a window background made of two layers: an
 * empty first layer, and a colored rectangle that is inset horizontally to the sheet's width.
 */
package app.pages;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.account.AppSettings;
import app.ui.AppUtils;
import app.ui.ScreenUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.bravidor.moneyiq.R;

public class BasePeriodDialog extends BottomSheetDialogFragment {

	@Override
	public void dismiss() {
		// A plain dismiss passes no callback and no delay, so it takes the same activity check and
		// state-loss-tolerant dismissal as a scheduled one.
		dismissAfter(null, null);
	}

	@Override
	public @NonNull
	Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (dialog.getWindow() != null) {
			// Dark navigation bar icons are requested only when night mode is off, so they stay
			// readable on a light bar.
			androidx.core.view.WindowCompat.getInsetsController(dialog.getWindow(), dialog.getWindow().getDecorView()).setAppearanceLightNavigationBars(!AppSettings.isNightMode());
		}
		return dialog;
	}

	/**
	 * onDismiss is scheduled even when the dismissal below is skipped, which happens if getActivity() is
	 * null or destroyed.
	 */
	public void dismissAfter(final Runnable onDismiss, @SuppressWarnings("SameParameterValue") final Long delay) {
		AppUtils.runOnUiThreadDelayed(onDismiss, delay);
		if (getActivity() != null && !getActivity().isDestroyed()) {
			super.dismissAllowingStateLoss();
		}
	}

	public void applyRoundedBackground(final Dialog dialog, final int color) {
		if (dialog == null) {
			return;
		}
		// Below API 26 the window background is left unchanged.
		if (Build.VERSION.SDK_INT < 26) {
			return;
		}

		Window window = dialog.getWindow();
		if (window == null) {
			return;
		}

		final GradientDrawable blur = new GradientDrawable();
		final GradientDrawable gpu = new GradientDrawable();

		gpu.setShape(GradientDrawable.RECTANGLE);
		gpu.setColor(color);

		final FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
		// This 60-pixel padding is used when the sheet view is missing or its behavior has no
		// width cap.
		int padding = 60; // Fallback padding

		if (bottomSheet != null) {
			final BottomSheetBehavior<?> bs = BottomSheetBehavior.from(bottomSheet);
			if (bs.getMaxWidth() != ViewGroup.LayoutParams.MATCH_PARENT) {
				// Centres the colored layer under a capped sheet: a 1080 px screen with a 640 px
				// max width gives (1080 − 640) / 2 = 220 px on each side; a cap wider than the
				// screen clamps to 0.
				padding = Math.max(0, (ScreenUtils.getScreenWidth() - bs.getMaxWidth()) / 2);
			}
		}

		final Drawable[] layers = new Drawable[2];
		layers[0] = blur;
		layers[1] = new InsetDrawable(gpu, padding, 0, padding, 0);

		LayerDrawable layerDrawable = new LayerDrawable(layers);
		// The top of layer 1 is pushed down by the full screen height, so the colored rectangle
		// starts at that offset inside the window.
		layerDrawable.setLayerInsetTop(1, ScreenUtils.getScreenHeight());
		window.setBackgroundDrawable(layerDrawable);
	}
}
