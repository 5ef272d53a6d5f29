/*
 * Shows a tabbed picker of accounts and categories for moving, merging or transferring between
 * them. setup stores the mode, the current selection and the listener, then attaches
 * TabPagerAdapter, which turns the mode's sections into tabs and builds one RecyclerView per page
 * on demand. Taps on list items go back to the SelectionListener. While the view is attached,
 * ChangeObserver refreshes whichever lists have been built when settings events arrive. setup must
 * run before the pager is used, because every adapter method reads mode.
 */
package app.currency.picker;

import app.account.Account;
import app.account.AccountManager;
import app.account.AppSettings;
import app.account.CommonUtils;
import app.account.PassCodeLock;
import app.account.TransactionEditor;
import app.account.Account2;
import app.keypad.IconGridAdapter;
import app.ui.AppUtils;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;
import app.ui.ViewStyles;
import app.ui.transaction.TransactionItemDecoration;

import accounts.ui.AccountsAdapter;
import accounts.ui.SpacingDecoration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.SmoothScrollLinearLayoutManager;

public class CategoryPickerView extends LinearLayout {

	/**
	 * Receives the user's choice. Category and subcategory lists call onSelectAll or onMove, and
	 * the account list calls onTransfer.
	 */
	public interface SelectionListener {
		void onSelectAll(TransferMode mode, boolean from);
		void onMove(TransferMode mode, Account2 from, Account2 to);
		void onTransfer(TransferMode mode, Account2 from, Account to);
	}

	public enum TransferMode {
		TO_ACCOUNT,
		FROM_ACCOUNT,
		TO_CATEGORY,
		FROM_CATEGORY,
		TO_CATEGORY_TO_ACCOUNT,
		TO_ACCOUNT_TO_CATEGORY,
		FROM_ACCOUNT_FROM_CATEGORY,
		FROM_CATEGORY_FROM_ACCOUNT,
		FROM_CATEGORY_TO_CATEGORY,
		FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT,
		MOVE_TO_CATEGORY,
		MERGE_WITH_CATEGORY,
		MERGE_WITH_SUBCATEGORY,
		;

		/**
		 * Maps each mode to its tab order, left to right. Under RTL the order is reversed in
		 * place; Arrays.asList writes through to the fresh array, so the reversal stays within
		 * this call. For example, FROM_CATEGORY_TO_CATEGORY gives INCOME, EXPENSES in LTR and
		 * EXPENSES, INCOME in RTL.
		 */
		public Section[] getSections() {
			Section[] sections = switch (this) {
				case TO_ACCOUNT -> new Section[] {Section.ACCOUNTS_TO};
				case FROM_ACCOUNT -> new Section[] {Section.ACCOUNTS_FROM};
				case TO_CATEGORY -> new Section[] {Section.EXPENSES};
				case FROM_CATEGORY -> new Section[] {Section.INCOME};
				case TO_CATEGORY_TO_ACCOUNT -> new Section[] {Section.EXPENSES, Section.ACCOUNTS_TO};
				case TO_ACCOUNT_TO_CATEGORY -> new Section[] {Section.ACCOUNTS_TO, Section.EXPENSES};
				case FROM_ACCOUNT_FROM_CATEGORY -> new Section[] {Section.ACCOUNTS_FROM, Section.INCOME};
				case FROM_CATEGORY_FROM_ACCOUNT -> new Section[] {Section.INCOME, Section.ACCOUNTS_FROM};
				case FROM_CATEGORY_TO_CATEGORY -> new Section[] {Section.INCOME, Section.EXPENSES};
				case FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT -> new Section[] {Section.INCOME, Section.EXPENSES, Section.TRANSFER};
				case MOVE_TO_CATEGORY, MERGE_WITH_CATEGORY -> new Section[] {Section.CATEGORIES};
				case MERGE_WITH_SUBCATEGORY -> new Section[] {Section.SUBCATEGORIES};
			};
			List<Section> tabs = Arrays.asList(sections);
			if (AppUtils.isRtl()) Collections.reverse(tabs);
			return tabs.toArray(new Section[0]);
		}
	}

	enum Section {
		EXPENSES,
		INCOME,
		TRANSFER,
		ACCOUNTS_FROM,
		ACCOUNTS_TO,
		CATEGORIES,
		SUBCATEGORIES,
		;

		/**
		 * Returns 0 for CATEGORIES and SUBCATEGORIES, which setup takes to mean that the tab gets
		 * no icon.
		 */
		public int getIconRes() {
			return switch (this) {
				case EXPENSES -> R.drawable.toolbar_expense;
				case INCOME -> R.drawable.toolbar_income;
				case TRANSFER, ACCOUNTS_FROM, ACCOUNTS_TO -> R.drawable.toolbar_transfer;
				default -> 0;
			};
		}
		
		@Override
		public String toString() {
			// The switch has no default, so each Section constant must map to a string; this value
			// is the page title.
			return AppUtils.getStringOrNull(switch (this) {
				case EXPENSES -> R.string.transaction_expense;
				case INCOME -> R.string.transaction_income;
				case TRANSFER -> R.string.transaction_transfer;
				case SUBCATEGORIES -> R.string.category_subcategories;
				case CATEGORIES -> R.string.transaction_categories;
				case ACCOUNTS_FROM -> R.string.transaction_account_from;
				case ACCOUNTS_TO -> R.string.transaction_account_to;
			});
		}

	}

	/**
	 * These three adapters live as long as the view and are shared by any page that is rebuilt.
	 * The list fields below stay null until their page is instantiated.
	 */
	private final IconGridAdapter categoryAdapter = new IconGridAdapter();
	private final IconGridAdapter subcategoryAdapter = new IconGridAdapter();
	private final AccountsAdapter accountAdapter = new AccountsAdapter();

	private Account2 selectedCategory;
	private TransferMode mode;
	private SelectionListener listener;

	private RecyclerView accountList;
	private RecyclerView categoryList;
	private RecyclerView secondaryList;

	private final TabLayout tabLayout;
	private final ViewPager viewPager;
	final TabPagerAdapter pagerAdapter = new TabPagerAdapter();

	public CategoryPickerView(Context context) {
		super(context);

		setOrientation(VERTICAL);

		tabLayout = new TabLayout(context);
		tabLayout.setBackgroundColor(AppSettings.Palette.listSubtitleColor);
		tabLayout.setClipToPadding(false);
		tabLayout.setTabMode(TabLayout.MODE_AUTO);
		tabLayout.setInlineLabel(true);
		tabLayout.setTabRippleColor(ColorStateList.valueOf(AppSettings.Palette.listDivider));
		tabLayout.setTabTextColors(AppSettings.Palette.listValueColor, AppSettings.Palette.accentPrimary);
		// Selected tabs get the accent colour and all others the value colour. The selected-state
		// entry must come before the empty catch-all state, since the first matching state wins.
		tabLayout.setTabIconTint(new ColorStateList(
									new int[][] {new int[] {android.R.attr.state_selected}, new int[] {}},
									new int[] {AppSettings.Palette.accentPrimary, AppSettings.Palette.listValueColor}));
		tabLayout.setSelectedTabIndicatorColor(AppSettings.Palette.accentPrimary);
		// The tab strip is forced to LTR because getSections already reverses the order for RTL;
		// letting the layout mirror as well would undo that reversal.
		tabLayout.setLayoutDirection(LAYOUT_DIRECTION_LTR);
		addView(tabLayout, LayoutParams.MATCH_PARENT, LayoutHelper.dpToPx[48]);

		viewPager = new ViewPager(context);
		// With a limit of 2, up to five pages stay built, which covers the longest section list
		// (three).
		viewPager.setOffscreenPageLimit(2);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int pos, float off, int posOffPixels) {}
			@Override
			public void onPageScrollStateChanged(int position) {}
			@Override
			public void onPageSelected(int state) {
				// Pages are tagged with their position in instantiateItem. Only the selected page
				// keeps nested scrolling on, so a parent that coordinates scrolling follows the
				// visible list.
				for (int i = pagerAdapter.getCount(); --i >= 0 ;) {
					View v = viewPager.findViewWithTag(i);
					if (v != null) {
						v.setNestedScrollingEnabled(state == i);
					}
				}		
			}
		});
		addView(viewPager, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The fields are assigned before setAdapter, because attaching the adapter calls getCount and
	 * getPageTitle, and those read mode.
	 */
	public void setup(TransferMode mode, Account2 selectedCategory, SelectionListener listener) {
		this.listener = listener;
		this.selectedCategory = selectedCategory;
		this.mode = mode;

		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		// Icons are set after setupWithViewPager, because that call rebuilds the tabs from the
		// page titles.
		for (int i = tabLayout.getTabCount(); --i >= 0;) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null) {
				int res = pagerAdapter.getIconRes(i);
				if (res != 0) {
					tab.setIcon(res);
				}
			}
		}

		// The index is looked up in the same RTL-adjusted order the pager uses. The pager opens on
		// the expenses tab when there is one, and on the first tab otherwise.
		int expensesIndex = ViewStyles.indexOfEnum(mode.getSections(), Section.EXPENSES);
		viewPager.setCurrentItem(expensesIndex == -1 ? 0 : expensesIndex);
	}

	private final ChangeObserver changeObserver = new ChangeObserver();
	class ChangeObserver implements Observer {
		@Override
		public void update(Observable o, Object arg) {
			// LOCK_FEATURE refreshes all three lists. Category events refresh only the two
			// icon-grid lists, and account events only the account list.
			switch ((AppSettings.Event)arg) {
				case LOCK_FEATURE:
					if (categoryList != null) {
						categoryAdapter.dispatchDiff(categoryList);
					}
					if (secondaryList != null) {
						subcategoryAdapter.dispatchDiff(secondaryList);
					}
					if (accountList != null) {
						accountAdapter.dispatchDiff(accountList);
					}
					break;

				case CATEGORY_ADDED, CATEGORY_DELETED, CATEGORY_CHANGED, TRANSACTION_CATEGORIES:
					// Category events refresh every category list that is built.
					if (categoryList != null) {
						categoryAdapter.dispatchDiff(categoryList);
					}
					if (secondaryList != null) {
						subcategoryAdapter.dispatchDiff(secondaryList);
					}
					break;

				case ACCOUNT_ADDED, ACCOUNT_CHANGED, ACCOUNT_DELETED, ACCOUNT_DEFAULT, ACCOUNTS_ARCHIVE_EXPANDED:
					if (accountList != null) {
						accountAdapter.dispatchDiff(accountList);
					}
					break;
			}
		}
     }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration is tied to attachment, and the observer is removed on detach.
		TypefaceManager.addObserver(changeObserver);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		TypefaceManager.removeObserver(changeObserver);
	}

	private class TabPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key object.
			return view == obj;
		}

		public int getIconRes(int position) {
			return mode.getSections()[position].getIconRes();
		}

		@Override
		public int getCount() {
			return mode.getSections().length;
		}

		@Override
 		public CharSequence getPageTitle(int position) {
 			return mode.getSections()[position].toString();
 		}

		@Override
		public Object instantiateItem(ViewGroup pager, int position) {
			Context context = getContext();
			final Section section = mode.getSections()[position];
			RecyclerView list = switch (section) {
				case ACCOUNTS_FROM, ACCOUNTS_TO, TRANSFER -> {
					// Drag starting is turned off both on long press and on move. The list gets
					// the wrapped adapter, not accountAdapter directly, and attachRecyclerView is
					// called last, once the adapter is set.
					com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager decoration = new com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager();
					decoration.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(AppUtils.getContext(), R.drawable.material_shadow_z3));
					decoration.setInitiateOnLongPress(false);
					decoration.setInitiateOnMove(false);

					accountList = new RecyclerView(context);
					accountList.setClipToPadding(false);
					accountList.setLayoutManager(new SmoothScrollLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
					accountList.addItemDecoration(new SpacingDecoration());
					accountList.setBackgroundColor(AppSettings.Palette.statusBarTone);
					accountList.setAdapter(decoration.createWrappedAdapter(accountAdapter));
					accountAdapter.setFilters(AccountManager.AccountSection.ALL_ACCOUNTS, false, PassCodeLock.shouldLock(), new AccountsAdapter.Listener() {
						 @Override
						 public void onItemClick(Account2 item) {
							 // The chosen account is passed through AccountManager.asRegular
							 // before being sent as the transfer target.
							 listener.onTransfer(mode, selectedCategory, AccountManager.asRegular(item));
						 }

						 @Override
						 public void onAddClick(Account.AccountType type) {
							 // The add action is sent as a tap on a null item.
							 onItemClick(null);
						 }

						 @Override
						 public boolean isVisible(Account2 item) {
							 // The current selection is never offered as its own target. A null
							 // item is shown only while fewer than two accounts are active.
							 return !CommonUtils.equalsItem(item, selectedCategory) &&
											(item != null || AccountManager.countActive() < 2);
						 }
					});
					decoration.attachRecyclerView(accountList);
					yield accountList;
				}
				case EXPENSES, INCOME, SUBCATEGORIES, CATEGORIES -> {
					RecyclerView sectionList = new RecyclerView(context);
					sectionList.setLayoutManager(new SmoothScrollLinearLayoutManager(context, RecyclerView.VERTICAL, false));
					sectionList.addItemDecoration(new TransactionItemDecoration());
					sectionList.setBackgroundColor(AppSettings.Palette.statusBarTone);
					// EXPENSES gives TRUE and INCOME gives FALSE. SUBCATEGORIES and CATEGORIES
					// follow the selection's isExpense, or null when nothing is selected.
					Boolean onlySubcategories = switch (section) {
						case EXPENSES -> Boolean.TRUE;
						case SUBCATEGORIES, CATEGORIES -> selectedCategory != null ? selectedCategory.isExpense() : null;
						default -> Boolean.FALSE;
					};
					RecyclerView.ItemAnimator itemAnimator = sectionList.getItemAnimator();
					// Change animations are turned off, so dispatchDiff updates do not cross-fade
					// the rows.
					if (itemAnimator instanceof androidx.recyclerview.widget.SimpleItemAnimator itemAnim) {
						itemAnim.setSupportsChangeAnimations(false);
					}
					// Only an explicit FALSE picks subcategoryAdapter. For
					// FROM_CATEGORY_TO_CATEGORY, the INCOME page therefore becomes secondaryList
					// and the EXPENSES page becomes categoryList.
					final var adapter = onlySubcategories != null && !onlySubcategories ? 
								subcategoryAdapter : categoryAdapter;
					if (adapter == subcategoryAdapter) {
						secondaryList = sectionList;
					} else {
						categoryList = sectionList;
					}
					sectionList.setAdapter(adapter);
					adapter.updateItems(onlySubcategories, new IconGridAdapter.ItemSource() {
						@Override
						public void setSelected(Account2 selected, boolean leftToRight) {
							// A null selection means "all" for the given direction; any other item
							// is a move from selectedCategory.
							if (selected == null) {
								listener.onSelectAll(mode, leftToRight);
							} else {
								listener.onMove(mode, selectedCategory, selected);
							}
						}

						@Override
						public Account2 getItem() {
							// Pages other than SUBCATEGORIES highlight the top-level ancestor. A
							// selected subcategory is mapped to its parent, so the parent category
							// is shown as current.
							return switch (section) {
								case SUBCATEGORIES -> selectedCategory;
								default ->
									(selectedCategory != null && !selectedCategory.isTopLevel()) ?
										selectedCategory.getParent() : selectedCategory;
							};
						}

						@Override
						public boolean isSelected(Account2 selected) {
							if (selected == null) {
								// The null ("all") item can be offered only for the listed modes,
								// and only while the passcode lock is not in force. Those modes
								// fall out of the switch, and every other mode returns false.
								switch(mode) {
									case TO_CATEGORY,
										 FROM_CATEGORY,
										 FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT,
										 TO_CATEGORY_TO_ACCOUNT,
										 FROM_CATEGORY_FROM_ACCOUNT,
										 FROM_CATEGORY_TO_CATEGORY,
										 FROM_ACCOUNT_FROM_CATEGORY,
										 TO_ACCOUNT_TO_CATEGORY ->
										{
											if (PassCodeLock.shouldLock()) {
												return false;
											}
										}
									default -> {
										return false;
									}
								}
								// Even then, "all" is offered only on EXPENSES and INCOME pages,
								// and only when getAvailableSources finds nothing for that type.
								return switch(section) {
									case EXPENSES, INCOME ->
										TransactionEditor.getAvailableSources(null,
															section == Section.EXPENSES, null).isEmpty();
									default ->
										false;
								};
							}

							// The item already selected is never offered as a target.
							if (CommonUtils.equalsItem(selectedCategory, selected)) {
								return false;
							}
							final boolean noSelection = selectedCategory == null;
							return switch (section) {
								case EXPENSES, INCOME -> {
									yield selected.isTopLevel();
								}
								// Subcategory targets must be below top level. When something is
								// selected, they must also share its parent, so subcategories are
								// offered only under the same parent.
								case SUBCATEGORIES -> {
									if (selected.isTopLevel() ||
										(!noSelection && !CommonUtils.equalsItem(
												selectedCategory.getParent(), selected.getParent()))) {
										yield false;
									}
									yield true;
								}
								// Category targets must be top level. When something is selected,
								// they must also have the same currency as the selection.
								case CATEGORIES -> {
									if (!selected.isTopLevel() || (!noSelection &&
										!CommonUtils.equalsCurrency(
												selected.getCurrency(), selectedCategory.getCurrency()))) {
										yield false;
									}
									yield true;
								}
								default -> {
									yield false;
								}
							};
						}
					});
					yield sectionList;
				}
			};
			// The tag is the boxed position that onPageSelected looks up with findViewWithTag.
			list.setTag(position);
			pager.addView(list, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// A page built while it is already current gets nested scrolling at once, because
			// onPageSelected does not fire for the page that is already selected.
			list.setNestedScrollingEnabled(viewPager.getCurrentItem() == position);
			return list;
		}

		@Override
		public void destroyItem(ViewGroup pager, int position, Object view) {
			// Only the page view is removed. The adapters are kept and reused when the page is
			// instantiated again.
			pager.removeView((View) view);
		}
	}
}
