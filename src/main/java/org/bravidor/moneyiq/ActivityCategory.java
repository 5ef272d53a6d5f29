/*
 * Opens the category editor, either for a new category of a given type or for an existing one by
 * id. The static builders write the type or id and an optional source as extras. onCreate reads
 * them into fields, and createMainFragment starts a CategoryRegistry edit session before returning
 * the editor fragment. The activity closes whenever no edit session is active.
 */
package org.bravidor.moneyiq;

import app.account.Account2;
import app.account.AppFlow;
import app.account.Category;
import app.account.CategoryRegistry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.pages.CategoryFragment;
import app.ui.KeyboardUtils;

public class ActivityCategory extends StageRoutingActivity {

	//--- Categories editor ---
	private Long categoryId;
	private Category.CategoryType categoryType;
	private CategoryRegistry.EditSource categorySource;

	public static Intent newIntentForType(Context ctx, Category.CategoryType type, CategoryRegistry.EditSource source) {
		final Intent intent = new Intent(ctx, ActivityCategory.class);
		intent.putExtra("category_type", type.ordinal());
		if (source != null) intent.putExtra("category_src", source.ordinal());
		return intent;
	}

	public static Intent newIntentForId(Context context, Account2 account, CategoryRegistry.EditSource source) {
		final Intent intent = new Intent(context, ActivityCategory.class);
		// A subcategory resolves to its parent's id, so the editor always opens on a top-level
		// category; e.g. a child of category 7 stores 7.
		intent.putExtra("category_id", account.isTopLevel()?account.getId():account.getParent().getId());
		if (source != null) intent.putExtra("category_src", source.ordinal());
		return intent;
	}
	//-----------------------

	@Override protected Fragment createMainFragment() {
		final Category category = CategoryRegistry.getById(categoryId);
		// The found category's type takes precedence over the type from the intent.
		final Category.CategoryType type = category != null ? category.getType() : categoryType;
		// With neither a known id nor a type, no session is started, so the isEditing check below
		// closes the activity.
		if (type != null) {
			CategoryRegistry.startEdit(category, categorySource != null ? categorySource : CategoryRegistry.EditSource.EDITOR, type);
		}
		if (!AppFlow.isMainReady() || !CategoryRegistry.isEditing()) {
			finish();
			return null;
		}
		return CategoryFragment.newInstance();
	}

	@Override public void configureWindow(Activity activity) {
		super.configureWindow(activity);
		// Keyboard state is unspecified for a new category and always hidden when an existing one
		// is opened.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| (categoryId == null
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
			if (intent.hasExtra("category_id")) {
				categoryId = intent.getLongExtra("category_id", 0L);
			}
			if (intent.hasExtra("category_type")) {
				categoryType = Category.CategoryType.values()[intent.getIntExtra("category_type", Category.CategoryType.EXPENSE.ordinal())];
			}
			if (intent.hasExtra("category_src")) {
				categorySource = CategoryRegistry.EditSource.values()[intent.getIntExtra("category_src", CategoryRegistry.EditSource.EDITOR.ordinal())];
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override protected void onStart() {
		super.onStart();
		// Re-checked on every start so a stopped editor whose session ended closes.
		if (!CategoryRegistry.isEditing()) finish();
	}
}
