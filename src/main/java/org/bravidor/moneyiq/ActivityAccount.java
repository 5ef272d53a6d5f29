/*
 * Opens the account editor, either for a new account of a given type or for an existing account by
 * id. The two static builders pack the type or id and an optional edit source into intent extras.
 * onCreate unpacks them into fields, and createMainFragment opens an AccountManager edit session
 * and returns the editor fragment. The activity closes itself whenever no edit session is active,
 * both at creation and on each onStart.
 */
package org.bravidor.moneyiq;

import app.account.Account2;
import app.account.Account;
import app.account.AccountManager;
import app.account.AppFlow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.pages.AccountFragment;
import app.ui.KeyboardUtils;

public class ActivityAccount extends StageRoutingActivity {

	//--- Accounts editor ---
	private Long accountId;
	private Account.AccountType accountType;
	/**
	 * Null when the intent carries no source; createMainFragment then uses EditSource.EDITOR.
	 */
	private AccountManager.EditSource accountSource;

	/**
	 * Enums travel as ordinals, so the constant order of AccountType and EditSource must be the
	 * same when writing here and reading in onCreate; a null source is not written at all.
	 */
	public static Intent newIntentForType(Context ctx, Account.AccountType type, AccountManager.EditSource source) {
		final Intent intent = new Intent(ctx, ActivityAccount.class);
		intent.putExtra("account_type", type.ordinal());
		if (source != null) intent.putExtra("account_src", source.ordinal());
		return intent;
	}

	public static Intent newIntentForId(Context context, Account2 account, AccountManager.EditSource source) {
		final Intent intent = new Intent(context, ActivityAccount.class);
		intent.putExtra("account_id", account.getId());
		if (source != null) intent.putExtra("account_src", source.ordinal());
		return intent;
	}
	//-----------------------

	@Override protected Fragment createMainFragment() {
		final Account toEdit = AccountManager.findAccountById(accountId);
		// An existing account's own type takes precedence over any type from the intent.
		final Account.AccountType type = toEdit != null ? toEdit.getType() : accountType;
		AccountManager.beginEdit(toEdit, accountSource != null ? accountSource : AccountManager.EditSource.EDITOR, type);
		// A call to beginEdit is not taken as success on its own: if the main flow isn't ready or
		// no session was opened, the activity finishes and shows no fragment.
		if (!AppFlow.isMainReady() || !AccountManager.isEditing()) {
			finish();
			return null;
		}
		return AccountFragment.newInstance();
	}

	@Override public void configureWindow(Activity activity) {
		super.configureWindow(activity);
		// ADJUST_PAN shifts the window to keep the focused field visible; the keyboard state is
		// unspecified for a new account (accountId null) and always hidden for an existing one.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| (accountId == null
						? WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
						: WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				));
	}

	@Override public boolean dispatchTouchEvent(MotionEvent e) {
		KeyboardUtils.handleActivityTouch(this, e, true);
		return super.dispatchTouchEvent(e);
	}

	@Override protected void onCreate(@Nullable Bundle savedInstanceState) {
		final Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("account_id")) {
				accountId = intent.getLongExtra("account_id", 0L);
			}
			if (intent.hasExtra("account_type")) {
				accountType = Account.AccountType.values()[intent.getIntExtra("account_type", Account.AccountType.REGULAR.ordinal())];
			}
			if (intent.hasExtra("account_src")) {
				accountSource = AccountManager.EditSource.values()[intent.getIntExtra("account_src", AccountManager.EditSource.EDITOR.ordinal())];
			}
		}
		// The fields are filled before super.onCreate so they are already set when the base
		// class's creation steps run.
		super.onCreate(savedInstanceState);
	}

	@Override protected void onStart() {
		super.onStart();
		// Checked on every start, so the screen closes if the edit session ended while it was
		// stopped.
		if (!AccountManager.isEditing()) finish();
	}
}
