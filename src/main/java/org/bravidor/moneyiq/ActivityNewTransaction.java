/*
 * A transparent, portrait, standalone activity that opens a new-transaction editor on top of the
 * app without a transition. setupContentView sends the user to the main activity if the main flow
 * isn't ready. Otherwise it posts loadTransactionKind, which reads the requested type. When the
 * main flow is ready, startTransactionFlow creates the transaction at once; if not, creation waits
 * for a LAUNCH_STAGE event that arrives while the activity is resumed. Stage events then show the
 * destination sheet when editing starts and finish the activity when it ends.
 */
package org.bravidor.moneyiq;

import app.account.Account2;
import app.account.AccountManager;
import app.account.AppFlow;
import app.account.AppSettings;
import app.account.Category;
import app.account.CategoryRegistry;
import app.account.BudgetCore;
import app.account.Transaction;
import app.account.TransactionEditor;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.pages.DestinationSheetFragment;
import app.ui.AppUtils;
import app.ui.DateUtils;
import app.ui.TypefaceManager;

import java.util.ArrayList;

public class ActivityNewTransaction extends StageRoutingActivity {
	/**
	 * Non-null only between reading the intent and creating the transaction; a LAUNCH_STAGE event
	 * acts only while it is set.
	 */
	private Transaction.TransactionType transactionKind;
	private boolean resumed;

	private void loadTransactionKind() {
		Intent intent = getIntent();
		if (intent != null) {
			// The type extra is an ordinal of TransactionType; when it is absent, EXPENSE is used.
			transactionKind = Transaction.TransactionType.values()[intent.getIntExtra("type", Transaction.TransactionType.EXPENSE.ordinal())];
			if (AppFlow.isMainReady()) {
				startTransactionFlow();
			}
		}
	}

	private void startTransactionFlow() {
		dismissPendingDialogs();
		Account2 selectedAccount = null;
		// Needs transactionKind to be non-null, which both callers ensure. A transfer leaves
		// selectedAccount null.
		switch (transactionKind) {
			case INCOME:
				ArrayList<Account2> cl = CategoryRegistry.listByType(Category.CategoryType.INCOME, false, false);
				// With exactly one income category, that one is used; with zero or several, the
				// default income category is used.
				if (cl.size() == 1) {
					selectedAccount = cl.get(0);
				} else {
					selectedAccount = CategoryRegistry.getDefaultIncome();
				}
				break;
			case EXPENSE:
				selectedAccount = CategoryRegistry.getDefaultExpense();
				break;
			case TRANSFER:
				// A transfer needs at least two active accounts; with one or none, the activity
				// closes without creating anything.
				if (AccountManager.countActive() <= 1) {
					finish();
					return;
				}
		}

		TransactionEditor.createTransaction(transactionKind, BudgetCore.findItemForScreen(selectedAccount, null), selectedAccount, DateUtils.now());
		// Cleared so a later LAUNCH_STAGE event can't create a second transaction.
		transactionKind = null;
	}

	@Override protected Fragment createMainFragment() {
		// unused
		return null;
	}

	public boolean isSecureScreen() {
		return false;
	}

	@Override public boolean isLockSupported() {
		return false;
	}

	@Override public boolean isStandalone() {
		return true;
	}

	@Override protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Portrait is requested on every API level except 26.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
	}

	@Override void onStageChanged(TypefaceManager.EventBus source, AppSettings.Event arg) {
		super.onStageChanged(source, arg);
		switch (arg) {
			case LAUNCH_STAGE: {
				// Resumes the flow that was deferred because the main flow wasn't ready when the
				// intent was read.
				if (resumed && transactionKind != null && AppFlow.isMainReady()) {
					startTransactionFlow();
				}
				break;
			}
			case TRANSACTION_EDIT_STARTED: {
				if (resumed) {
					DestinationSheetFragment fragment = DestinationSheetFragment.newInstance(DestinationSheetFragment.Mode.TRANSACTION, null);
					fragment.show(getSupportFragmentManager(), null);
				}
				break;
			}
			case TRANSACTION_EDIT_FINISHED: {
				finish();
				break;
			}
		}
	}

	@Override protected void setupContentView() {
		if (!AppFlow.isMainReady()) {
			Intent intent = new Intent(AppUtils.getContext(), ActivityApplicationIQ.class);
			AppUtils.startActivitySafely(this, intent);
			finish();
			return;
		}
		// No transition animation.
		overridePendingTransition(0, 0);

		// Transparent window background.
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		setContentView(R.layout.activity_new_transaction);

		// Read the requested transaction type once the UI thread gets to it.
		AppUtils.postOnUiThread(this::loadTransactionKind);
	}

	@Override public void onStop() {
		// Leaving the screen always discards the edit, so an unfinished transaction is never kept.
		TransactionEditor.finishEdit(TransactionEditor.EditAction.DISCARD);
		super.onStop();
	}

	@Override protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override protected void onPostResume() {
		super.onPostResume();
		resumed = true;
	}
}
