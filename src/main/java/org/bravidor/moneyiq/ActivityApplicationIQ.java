/*
 * Hosts the main screen, built from MainFragment, and routes intents, back presses, touches and
 * app events to the shared managers. An intent carrying tr_id is stored as a pending transaction.
 * It is opened for editing only once the main flow is ready: either at once, or later from
 * onMainShown. Back presses on the main fragment first undo page state (highlight, edit, budget or
 * search mode, selection, filter), one layer per press. A LANGUAGE event restarts the activity.
 */
package org.bravidor.moneyiq;

import app.account.AccountManager;
import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.Transaction;
import app.account.TransactionEditor;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.pages.Readiness;
import app.pages.MainFragment;
import app.ui.AppUtils;
import app.ui.TypefaceManager;

import com.google.android.material.tabs.TabLayout;

public class ActivityApplicationIQ extends StageRoutingActivity implements MainFragment.HostListener {
	/**
	 * One Rect is shared by all instances and reused on each touch, so dispatchTouchEvent does not
	 * allocate.
	 */
	private final static Rect tmpRect = new Rect();

	/**
	 * Set from the tr_id extra and cleared once applyPendingTransaction has run with the main flow
	 * ready, whether a transaction was found or not.
	 */
	private Long pendingTransactionId;
	private Long pendingBaseTransactionId;

	private void resetFilters() {
		AppSettings.setCurrentPage(AppFlow.getSession().getStartupPage(), false);
		AccountManager.setSection(AccountManager.AccountSection.REGULAR);
		BudgetCore.setBudgetPageIndex(0, false);
		BudgetCore.setReportPage(0, false);
		BudgetCore.setBudgetFlowType(BudgetCore.FlowType.EXPENSES, false);
	}

	private void handleIntent(Intent intent) {
		if (intent == null) return;
		if (intent.hasExtra("tr_id")) {
			pendingTransactionId = intent.getLongExtra("tr_id", 0);
			pendingBaseTransactionId = intent.getLongExtra("tr_base_id", 0);
			applyPendingTransaction();
		}
	}

	/**
	 * If the exact transaction is gone, the latest repeat of its base is opened instead;
	 * tr_base_id defaults to 0 when the extra is absent. When the main flow isn't ready, the ids
	 * are kept for onMainShown to retry.
	 */
	private void applyPendingTransaction() {
		if (!AppFlow.isMainReady()) {
			return;
		}
		if (pendingTransactionId == null) {
			return;
		}
		Transaction t = TransactionEditor.findById(pendingTransactionId);
		if (t == null) {
			t = TransactionEditor.findLatestRepeat(pendingBaseTransactionId);
		}
		if (t != null) {
			TransactionEditor.startEditFromRoot(t);
		}
		pendingTransactionId = null;
		pendingBaseTransactionId = null;
	}

	@Override protected boolean canGoBack() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_iq);

		// True when there is no fragment, or when the fragment reports it is ready.
		if (fragment == null || fragment instanceof Readiness && ((Readiness) fragment).isReady()) {
			return true;
		}
		// The main fragment's pages handle back events themselves.
		if (fragment instanceof MainFragment) {
			// Each branch clears only the first active state in its order, so a press returns true
			// after one step. Example: on CATEGORIES with both a highlight and edit mode on, the
			// first back clears the highlight and the second leaves edit mode.
			switch (AppSettings.getCurrentPage()) {
				case CATEGORIES:
					if (BudgetCore.getHighlightedItem() != null) {
						BudgetCore.setHighlight(null, true);
						return true;
					} else if (BudgetCore.isEditMode()) {
						BudgetCore.setEditMode(false, true);
						return true;
					} else if (BudgetCore.isBudgetMode()) {
						BudgetCore.setBudgetMode(false, true);
						return true;
					}
					break;
				case BUDGET:
					if (BudgetCore.isEditMode()) {
						BudgetCore.setEditMode(false, true);
						return true;
					}
					break;
				case TRANSACTIONS:
					if (BudgetCore.getSearchMode() != BudgetCore.SearchMode.NONE) {
						BudgetCore.setSearchMode(BudgetCore.SearchMode.NONE, true);
						return true;
					} else if (TransactionEditor.hasSelection()) {
						TransactionEditor.clearSelection(true);
						return true;
					} else if (BudgetCore.hasTransactionFilter()) {
						BudgetCore.clearTransactionFilter(true);
						return true;
					}
					break;
				default:
					break;
			}
		}
		return false;
	}

	@Override public Fragment createMainFragment() {
		return MainFragment.newInstance();
	}

	@Override protected void onStageChanged(TypefaceManager.EventBus source, AppSettings.Event arg) {
		super.onStageChanged(source, arg);
		switch (arg) {
			case LANGUAGE:
				// finish only schedules the close, so the fresh instance is still started from
				// this context.
				finish();
				// Start from the beginning.
				AppUtils.startActivitySafely(this, new Intent(this, ActivityApplicationIQ.class));
				break;
		}
	}

	@Override protected void onMainShown() {
		super.onMainShown();
		ReceiverNotifications.requestNotificationPermission(this);
		// The pending transaction is applied before resetFilters sets the startup page and default
		// sections.
		applyPendingTransaction();
		resetFilters();
	}

	@Override protected void onExtraSetup(@Nullable Bundle savedInstanceState) {
		handleIntent(getIntent());
	}

	@Nullable public TabLayout getTabLayout() {
		Fragment mainFragment = getMainFragment();
		if (mainFragment instanceof MainFragment) {
			return ((MainFragment) mainFragment).getTabLayout();
		}
		return null;
	}

	@Override public void onFragmentReady(Fragment fragment) {
		dismissPendingDialogs();
	}

	@Override public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press outside the focused text field's visible rectangle, focus is dropped and the
		// keyboard hidden; presses inside the field pass through untouched.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View focus = getCurrentFocus();
			if (focus instanceof EditText) {
				focus.getGlobalVisibleRect(tmpRect);
				if (!tmpRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					focus.clearFocus();
					AppUtils.hideSoftInput(focus);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// suppress options menu
		return false;
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is always consumed, and refreshes MainFragment's more menu when one is
		// attached.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
			MainFragment mf = (MainFragment) getMainFragment();
			if (mf != null) {
				mf.refreshMoreMenu();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to the running instance may carry a new tr_id, so it goes through
		// the same pending-transaction path.
		handleIntent(intent);
	}

	@Override protected void onResume() {
		super.onResume();
		// On every resume in the PREMIUM_EXPIRED stage, the stage is advanced again.
		switch (AppFlow.getStage()) {
			case PREMIUM_EXPIRED:
				AppFlow.advanceStage(AppFlow.Stage.PREMIUM_EXPIRED, true);
				break;
		}
	}
}
