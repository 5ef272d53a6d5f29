/*
 * Shows a settings page as a vertical RecyclerView list built once in the constructor, with
 * SettingsAdapter holding the page and its rows. While attached to a window it listens on
 * TypefaceManager, and each AppSettings event it gets triggers a diff refresh of the list. Palette
 * and theme events also redraw rows without animation and repaint the background.
 */
package org.bravidor.moneyiq.views.settings;

import app.account.AppSettings;
import app.account.AppSettings.Palette;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.ui.ScreenUtils;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;

import java.util.Observable;
import java.util.Observer;

import settings.ui.SettingsItemDecoration;

public class SettingsLayout extends FrameLayout implements Observer {
	private final SettingsAdapter adapter = new SettingsAdapter();
	private RecyclerView recyclerView;


	private void initViews() {
		recyclerView = new RecyclerView(getContext());
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new SettingsItemDecoration());
		// Bottom padding is the system bottom inset plus 8dp, and with clipToPadding off, rows
		// scroll through that padding instead of being cut at its edge.
		recyclerView.setPadding(0, LayoutHelper.dpToPx[8], 0, ScreenUtils.getBottomInset() + LayoutHelper.dpToPx[8]);
		recyclerView.setClipToPadding(false);

		RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
		// With change animations off, rows refreshed in place don't cross-fade on every diff.
		if (animator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
		}
		addView(recyclerView, -1, -1);
		applyBackground();
	}

	private void refreshList() {
		adapter.dispatchDiff(recyclerView);
	}

	private void applyBackground() {
		recyclerView.setBackgroundColor(Palette.statusBarTone);
	}

	public SettingsLayout(@androidx.annotation.NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		TypefaceManager.addObserver(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		TypefaceManager.removeObserver(this);
		super.onDetachedFromWindow();
	}

	/**
	 * The row count returned by the adapter is not used here.
	 */
	public void set(SettingsAdapter.SettingsPage page) {
		adapter.setPageAndGetCount(page);
	}

	@Override
	public void update(Observable o, Object arg) {
		// arg must be an AppSettings.Event, or the cast throws; event types not listed are
		// ignored.
		switch ((AppSettings.Event) arg) {
			case PALETTE:
			case THEME:
				// Rows are redrawn without animation before the diff. The background is reapplied
				// because it reads the current Palette tone.
				adapter.refreshWithoutAnimation(recyclerView);
				refreshList();
				applyBackground();
				break;
			case CONNECTION_SYNCED:
			case CONNECTION_SYNC_TIME:
			case PROFILE:
			case SETTINGS:
			case FLAGS:
			case PARAMS:
			case PARAMS_CURRENCY_FORMAT:
			case ACCOUNT_CHANGED:
			case SECURITY_CODE_CHANGED:
				if (arg == AppSettings.Event.CONNECTION_SYNCED) {
					adapter.clearRefreshPending();
				}
				refreshList();
				break;
		}
	}
}
