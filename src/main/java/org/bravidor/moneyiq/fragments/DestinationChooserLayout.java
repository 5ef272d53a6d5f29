/*
 * Shows a tabbed pager of one to three pick lists, made of category and account lists, from which
 * the user chooses where a transaction's money goes to or comes from. The chooser type given to
 * setup fixes which pages appear. setup stores the destination, type and callback, then attaches
 * the page adapter, which builds each page's RecyclerView on demand, binds it to a shared adapter
 * and wires click callbacks. Those callbacks either create a new transaction or change the one
 * being edited, inside a runnable handed to IQPremium.checkFeatureAccess, and then report through
 * Callback.onChanged. While the layout is attached, a data observer refreshes the built lists, or
 * reports back when the current destination is gone; setup must run before the pager asks for
 * pages, since the page list comes from the type.
 */
package org.bravidor.moneyiq.fragments;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.ActivityAccountEditor;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.Amounts;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.Destination;
import org.bravidor.moneyiq.data.IQAccount;
import org.bravidor.moneyiq.data.IQAccounts;
import org.bravidor.moneyiq.data.IQCategories;
import org.bravidor.moneyiq.data.IQCategory;
import org.bravidor.moneyiq.data.IQOverview;
import org.bravidor.moneyiq.data.IQPremium;
import org.bravidor.moneyiq.data.IQTransaction;
import org.bravidor.moneyiq.data.IQTransactions;
import org.bravidor.moneyiq.helpers.DeviceUtils;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.ViewUtils;
import org.bravidor.moneyiq.views.account.CustomPager;
import org.bravidor.moneyiq.views.accounts.AccountAdapter;
import org.bravidor.moneyiq.views.accounts.AccountsItemDecoration;
import org.bravidor.moneyiq.views.budget.BudgetItemDecoration;
import org.bravidor.moneyiq.views.transaction.TransactionAdapter;
import org.bravidor.moneyiq.views.transaction.TransactionLayout;
import org.bravidor.moneyiq.widgets.ViewPagerTabs;

/**
 * Hosts three children: the tabs on top, the pager below them, and a shadow image laid over the
 * pager's top edge.
 */
public class DestinationChooserLayout extends ViewGroup {

	/**
	 * Called after each pick or create request in a list, and by the observer when the destination
	 * shown is removed or no longer exists.
	 */
	interface Callback {
		void onChanged ();
	}

	// Page types
	private enum PageType {
		CATEGORY, 			// categories
		CATEGORIES_FROM, 	// income categories
		CATEGORIES_TO, 		// expense categories
		ACCOUNTS_TO, 		// destination accounts
		ACCOUNTS_FROM 		// source accounts
	}

	// Chooser types
	public enum Type {
		TO_ACCOUNT,								// 0. Select single account in EXPENSE transaction
		INCOME_TO_ACCOUNT,						// 1. Select single account in INCOME transaction
		TO_CATEGORY,							// 2. Select single category in EXPENSE transaction
		FROM_ACCOUNT,							// 3. Select single source account
		FROM_CATEGORY, 							// 4. Select single category in INCOME transaction
		TO_CATEGORY_FROM_CATEGORY, 				// 5. Select destination and source category
		TO_CATEGORY_TO_ACCOUNT, 				// 6. Select destination category and destination account
		TO_ACCOUNT_TO_CATEGORY, 				// 7. Select destination account and destination category
		FROM_ACCOUNT_FROM_CATEGORY, 			// 8. Select source account and source category
		FROM_CATEGORY_FROM_ACCOUNT, 			// 9. Select source category and source account
		TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY, 	// 10. Select destination account, source and destination category
		FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT, 	// 11. Select source and destination category, destination account
		FROM_CATEGORY_TO_CATEGORY, 				// 12. Select source and destination category
		CATEGORIES,								// 13. Select single category (income or expense)
		CATEGORIES_TO_ACCOUNT					// 14. Select single category (income or expense) and destination account
	}

	/**
	 * Chooser type from setup; it decides the page list and how a pick is applied to a
	 * transaction.
	 */
	private Type type;
	/**
	 * Destination passed to setup; picks are compared with it and it is passed along when a new
	 * transaction is created.
	 */
	private Destination destination;
	private Callback callback;

	/**
	 * Null until the matching page is built, which is why the observer checks before refreshing;
	 * CATEGORY pages also store their recycler here.
	 */
	private RecyclerView categoriesToRecycler;
	private RecyclerView categoriesFromRecycler;
	private RecyclerView accountsRecycler;
	/**
	 * Filled on the first getPageTypes call from type and then reused; it is not rebuilt later.
	 */
	private PageType[] pageTypes;

	/**
	 * The adapters are final and outlive the recyclers, so a page built again binds to the same
	 * instance.
	 */
	final private TransactionAdapter categoriesToAdapter = new TransactionAdapter();
	final private TransactionAdapter categoriesFromAdapter = new TransactionAdapter();
	final private AccountAdapter accountsAdapter = new AccountAdapter();

	class DataObserver implements Observer {
		@Override
		@SuppressWarnings ("UnnecessaryReturnStatement")
		public void update (Observable o, Object arg) {
			// arg is cast to the update kind, so an observable sending any other object throws
			// here; update kinds not listed are ignored.
			switch ((DM.UpdateType) arg) {
				case CATEGORY_ADDED:
				case CATEGORY_DELETED:
				case CATEGORY_CHANGED:
				case TRANSACTION_CATEGORIES:
					// While the destination still exists, refresh every category list that is
					// built. Otherwise the owner is told to
					// react.
					if (!IQCategories.isCategoryDeleted(destination) && IQCategories.existsCategory(destination)) {
						if (categoriesToRecycler != null) {
							categoriesToAdapter.refresh(categoriesToRecycler);
						}
						if (categoriesFromRecycler != null) {
							categoriesFromAdapter.refresh(categoriesFromRecycler);
						}
					} else {
						callback.onChanged();
					}
					break;
				case ACCOUNT_ADDED:
				case ACCOUNT_DELETED:
				case ACCOUNT_CHANGED:
				case ACCOUNT_DEFAULT:
				case ACCOUNTS_ARCHIVE_EXPANDED:
					// Refreshes unless the destination is a regular account that no longer exists;
					// in that case the owner is told instead and the list is left as it is.
					if (!IQAccounts.isRegularAccount(destination) || IQAccounts.existsAccount(destination)) {
						if (accountsRecycler != null) {
							accountsAdapter.refresh(accountsRecycler, true);
						}
					} else {
						callback.onChanged();
					}
					break;
				// A lock change can affect every list, so each built list refreshes without
				// checking the destination.
				case LOCK_FEATURE:
					if (categoriesToRecycler != null) {
						categoriesToAdapter.refresh(categoriesToRecycler);
					}
					if (categoriesFromRecycler != null) {
						categoriesFromAdapter.refresh(categoriesFromRecycler);
					}
					if (accountsRecycler != null) {
						accountsAdapter.refresh(accountsRecycler, true);
					}
					break;
			}
		}
	}
	private final DataObserver dataObserver = new DataObserver();

	/**
	 * Builds pages from the cached page list; selectedPosition starts at -1 so the first
	 * setPrimaryItem call always passes a view to the pager.
	 */
	private class PageAdapter extends PagerAdapter {
		private int selectedPosition = -1;

		/**
		 * Maps the chooser type to pages, e.g. TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY gives
		 * ACCOUNTS_TO, CATEGORIES_TO, CATEGORIES_FROM. type must be set first, because a switch on
		 * a null enum throws.
		 */
		private PageType[] getPageTypes () {
			if (pageTypes == null) {
				switch (type) {
					case TO_ACCOUNT: 							pageTypes = new PageType[]{PageType.ACCOUNTS_TO};  break;
					case INCOME_TO_ACCOUNT: 					pageTypes = new PageType[]{PageType.ACCOUNTS_TO};  break;
					case TO_CATEGORY: 							pageTypes = new PageType[]{PageType.CATEGORIES_TO};  break;
					case FROM_ACCOUNT: 							pageTypes = new PageType[]{PageType.ACCOUNTS_FROM};  break;
					case FROM_CATEGORY: 						pageTypes = new PageType[]{PageType.CATEGORIES_FROM};  break;
					case TO_CATEGORY_FROM_CATEGORY: 			pageTypes = new PageType[]{PageType.CATEGORIES_TO, PageType.CATEGORIES_FROM};  break;
					case TO_ACCOUNT_TO_CATEGORY: 				pageTypes = new PageType[]{PageType.ACCOUNTS_TO, PageType.CATEGORIES_TO};  break;
					case TO_CATEGORY_TO_ACCOUNT: 				pageTypes = new PageType[]{PageType.CATEGORIES_TO, PageType.ACCOUNTS_TO};  break;
					case FROM_ACCOUNT_FROM_CATEGORY: 			pageTypes = new PageType[]{PageType.ACCOUNTS_FROM, PageType.CATEGORIES_FROM}; break;
					case FROM_CATEGORY_FROM_ACCOUNT: 			pageTypes = new PageType[]{PageType.CATEGORIES_FROM, PageType.ACCOUNTS_FROM};  break;
					case TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY:  pageTypes = new PageType[]{PageType.ACCOUNTS_TO, PageType.CATEGORIES_TO, PageType.CATEGORIES_FROM};  break;
					case FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT:  pageTypes = new PageType[]{PageType.CATEGORIES_FROM, PageType.CATEGORIES_TO, PageType.ACCOUNTS_TO};  break;
					case FROM_CATEGORY_TO_CATEGORY:				pageTypes = new PageType[]{PageType.CATEGORIES_FROM, PageType.CATEGORIES_TO};  break;
					case CATEGORIES:							pageTypes = new PageType[]{PageType.CATEGORY};  break;
					case CATEGORIES_TO_ACCOUNT:					pageTypes = new PageType[]{PageType.CATEGORY, PageType.ACCOUNTS_TO};  break;
				}
			}
			return pageTypes;
		}

		@Override
		public int getCount () {
			return getPageTypes().length;
		}

		@Override
		public boolean isViewFromObject (View view, Object object) {
			// Each page view is also its own key, since instantiateItem returns the view it adds.
			return view == object;
		}

		@Override
		public Object instantiateItem (ViewGroup container, int position) {
			final DestinationChooserLayout self = DestinationChooserLayout.this;
			final Context ctx = self.getContext();
			// This local type is the page kind; inside the callbacks below, the chooser type is
			// read as DestinationChooserLayout.this.type.
			final PageType type = getPageTypes()[position];
			View root = null;
			switch (type) {
				case CATEGORY:
				case CATEGORIES_FROM:
				case CATEGORIES_TO: {
					final RecyclerView recycler = new RecyclerView(ctx);
					recycler.setLayoutManager(new TransactionLayout.SmoothScrollLinearLayoutManager(ctx, RecyclerView.VERTICAL, false));
					recycler.a(new BudgetItemDecoration());
					recycler.setBackgroundColor(DM.getTheme().backgroundColor);
					// null shows all categories, otherwise only expense or income ones
					final Boolean isExpense = type == PageType.CATEGORY ? null : type == PageType.CATEGORIES_TO;
					TransactionAdapter adapter;
					// Only the income page, where isExpense is false, uses the from recycler;
					// CATEGORY (null) shares the to recycler and adapter with CATEGORIES_TO, and
					// no chooser type has both.
					if (isExpense != null && !isExpense) {
						categoriesFromRecycler = recycler;
						adapter = categoriesFromAdapter;
					} else {
						categoriesToRecycler = recycler;
						adapter = categoriesToAdapter;
					}
					recycler.setAdapter(adapter);
					// bind returns a position or -1, and -1 skips the call below.
					int pos = adapter.bind(isExpense, null, new TransactionAdapter.TransactionCallbacks() {
						@Override
						public Destination getDestination () {
							return destination;
						}

						@Override
						public IQTransaction getTransaction () {
							return IQTransactions.getEditTransaction();
						}

						// These report no row as selected and selection as off.
						@Override
						public boolean isDestinationSelected (Destination data) {
							return false;
						}

						@Override
						public boolean isSelectionEnabled () {
							return false;
						}

						@Override
						public void onDestinationSelected (final Destination data) {
							// The pick is applied inside the runnable; callback.onChanged below
							// runs right after checkFeatureAccess returns, whether or not the
							// runnable has run by then.
							IQPremium.checkFeatureAccess(getContext(), IQPremium.LockFeature.USE_DESTINATION, data, new Runnable() {
								@Override
								public void run () {
									// With no transaction being edited, a new one is created and
									// the runnable returns; otherwise each case breaks to
									// changeCategoryAndAccount. Types not listed, such as
									// TO_ACCOUNT, do nothing here.
									switch (DestinationChooserLayout.this.type) {
										case FROM_CATEGORY:
										case FROM_ACCOUNT_FROM_CATEGORY:
										case FROM_CATEGORY_FROM_ACCOUNT: {
											if (IQTransactions.getEditTransaction() == null) {
												IQTransactions.createNewTransaction(IQTransaction.Type.INCOME, destination, data);
												return;
											}
											break;
										}
										case TO_ACCOUNT_TO_CATEGORY:
										case FROM_CATEGORY_TO_CATEGORY:
										case TO_CATEGORY_FROM_CATEGORY:
										case TO_CATEGORY_TO_ACCOUNT:
										case FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT:
										case TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY: {
											if (IQTransactions.getEditTransaction() == null) {
												// In mixed chooser types the page decides the kind:
												// a pick on the income page makes an INCOME
												// transaction, and a pick on any other page makes an
												// EXPENSE one.
												if (type == PageType.CATEGORIES_FROM) {
													IQTransactions.createNewTransaction(IQTransaction.Type.INCOME, destination, data);
												} else {
													IQTransactions.createNewTransaction(IQTransaction.Type.EXPENSE, destination, data);
												}
												return;
											}
											break;
										}
										case CATEGORIES:
										case CATEGORIES_TO_ACCOUNT: {
											// Null data ends here, before any transaction is
											// created or changed.
											if (data == null) {
												return;
											}
											if (IQTransactions.getEditTransaction() == null) {
												// The single category page mixes both kinds, so the
												// picked category's own isExpense chooses the
												// transaction type.
												if (data.isExpense()) {
													IQTransactions.createNewTransaction(IQTransaction.Type.EXPENSE, destination, data);
												} else {
													IQTransactions.createNewTransaction(IQTransaction.Type.INCOME, destination, data);
												}
												return;
											}
											break;
										}
										case TO_CATEGORY: {
											if (IQTransactions.getEditTransaction() == null) {
												IQTransactions.createNewTransaction(IQTransaction.Type.EXPENSE, destination, data);
												return;
											}
											break;
										}
										default:
											return;
									}
									IQTransactions.changeCategoryAndAccount(destination, data);
								}
							});
							callback.onChanged();
						}

						@Override
						public void onCreateCategory (final boolean isExpense) {
							// The lock feature checked depends on the requested category kind; the
							// runnable starts a new category edit of that kind and marks the
							// category being edited as the overview's edited destination.
							IQPremium.checkFeatureAccess(getContext(),
									isExpense ? IQPremium.LockFeature.CREATE_CATEGORY_EXPENSE : IQPremium.LockFeature.CREATE_CATEGORY_INCOME,
									null, new Runnable() {
										@Override
										public void run () {
											IQCategories.startEdit(null, IQCategories.EditSource.BUDGET, isExpense ? IQCategory.Type.EXPENSE : IQCategory.Type.INCOME);
											IQOverview.setEditedDestination(IQCategories.getEditing());
										}
									});
							// As with picks, the owner is notified as soon as the access check
							// call returns.
							callback.onChanged();
						}
					});
					if (pos != -1) {
						recycler.a(pos);
					}
					root = recycler;
					break;
				}

				case ACCOUNTS_FROM:
				case ACCOUNTS_TO:
					final com.b.a.a.a.c.l wrapper = new com.b.a.a.a.c.l();
					wrapper.a((NinePatchDrawable) ContextCompat.getDrawable(H.getAppContext(), R.drawable.material_shadow_z3));
					wrapper.a(true);
					wrapper.b(false);
					accountsRecycler = new RecyclerView(ctx);
					accountsRecycler.setLayoutManager(new TransactionLayout.SmoothScrollLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
					accountsRecycler.a(new AccountsItemDecoration(true, false));
					accountsRecycler.setBackgroundColor(DM.getTheme().backgroundColor);
					accountsRecycler.setAdapter(wrapper.a(accountsAdapter));

					// When the current destination is archived, the archive is expanded before
					// binding; onDetachedFromWindow collapses it again.
					if (destination != null && destination.isArchived()) {
						IQAccounts.setArchiveExpanded (true, false);
					}

					int pos = accountsAdapter.bind(new AccountAdapter.AccountsCallbacks() {
						@Override
						public boolean isDestinationSelected (Destination data) {
							return false;
						}

						// Returns false for a row equal to the current destination while no
						// transaction is edited, and, for the source and income types, for a row
						// already in the edited transaction. All other rows reach the last line:
						// any non-null row returns true, and the null row returns true only with
						// fewer than two active accounts, e.g. countActive 1 gives true, 3 gives
						// false.
						@Override
						public boolean isDestinationDisabled (Destination data) {
							IQTransaction trn = IQTransactions.getEditTransaction();
							if (trn == null && Amounts.isSame(data, destination) && data != null) {
								return false;
							}
							switch (DestinationChooserLayout.this.type) {
								case FROM_ACCOUNT_FROM_CATEGORY:
								case FROM_CATEGORY_FROM_ACCOUNT:
								case INCOME_TO_ACCOUNT:
									if (trn != null && trn.getDestinationIndex(data) != -1) {
										return false;
									}
									break;
							}
							return data != null || IQAccounts.countActive() < 2;
						}

						@Override
						public void onClick (final Destination data) {
							IQPremium.checkFeatureAccess(ctx,
									data == null ? IQPremium.LockFeature.CREATE_ACCOUNT : IQPremium.LockFeature.USE_ACCOUNT,
									data,
									new Runnable() {
								@Override
								public void run () {
									// Source types create an EXPENSE with the picked account first
									// and the destination second, INCOME_TO_ACCOUNT does the same
									// with INCOME, and the destination types pass the destination
									// first. With no transaction being edited a new one is created
									// even for null data; with one being edited, non-null data
									// goes to applyEdit or setCategory.
									switch (DestinationChooserLayout.this.type) {
										case FROM_CATEGORY_FROM_ACCOUNT:
										case FROM_ACCOUNT_FROM_CATEGORY:
										case FROM_ACCOUNT: {
											if (IQTransactions.getEditTransaction() == null) {
												IQTransactions.createNewTransaction(IQTransaction.Type.EXPENSE, data, destination);
											} else if (data != null) {
												IQTransactions.applyEdit(data);
											}
											// After the transaction step, null data opens the
											// account editor for a regular account with the
											// TRANSACTION_FROM edit source.
											if (data == null) {
												H.startActivity(ctx, ActivityAccountEditor.createIntent(ctx, IQAccount.Type.REGULAR, IQAccounts.EditSource.TRANSACTION_FROM));
											}
											break;
										}
										case INCOME_TO_ACCOUNT: {
											if (IQTransactions.getEditTransaction() == null) {
												IQTransactions.createNewTransaction(IQTransaction.Type.INCOME, data, destination);
											} else if (data != null) {
												IQTransactions.applyEdit(data);
											}
											if (data == null) {
												H.startActivity(ctx, ActivityAccountEditor.createIntent(ctx, IQAccount.Type.REGULAR, IQAccounts.EditSource.TRANSACTION_FROM));
											}
											break;
										}
										case CATEGORIES_TO_ACCOUNT:
										case TO_ACCOUNT:
										case TO_ACCOUNT_TO_CATEGORY:
										case TO_CATEGORY_TO_ACCOUNT:
										case FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT:
										case TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY: {
											if (IQTransactions.getEditTransaction() == null) {
												IQTransactions.createNewTransaction(IQTransaction.Type.EXPENSE, destination, data);
											} else if (data != null) {
												IQTransactions.setCategory(data);
											}
											// Destination types open the editor with
											// TRANSACTION_TO instead.
											if (data == null) {
												H.startActivity(ctx, ActivityAccountEditor.createIntent(ctx, IQAccount.Type.REGULAR, IQAccounts.EditSource.TRANSACTION_TO));
											}
											break;
										}
									}
								}
							});
							callback.onChanged();
						}

						@Override
						public void onEdit (Destination data) {
							onClick(data);
						}

						@Override
						public boolean disableBothDestinations (Destination data) {
							return data != null && Amounts.isSame(data, destination);
						}

						@Override
						public void onCurrencyChange (IQAccount.Type type) {
							// A currency change is handled as a click on the null row, which leads
							// to the new account editor.
							onClick(null);
						}

						@Override
						public boolean onLastItemDetected () {
							return false;
						}

						@Override
						public void onVisibilityChanged () {

						}

						@Override
						public void onListChanged () {

						}
					}, true, false, null);

					// As with the category pages, -1 from bind skips the call below.
					if (pos != -1) {
						accountsRecycler.a(pos);
					}
					wrapper.a(accountsRecycler);
					root = accountsRecycler;
			}
			// Every page spans the full width and wraps its height; the pager itself is capped in
			// onMeasure.
			root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			container.addView(root);
			root.requestFocus();
			return root;
		}

		@Override
		public void destroyItem (ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle (int position) {
			return H.getString (getPageId(getPageTypes()[position]));
		}

		@StringRes
		public int getPageId (PageType t) {
			switch (t) {
				case CATEGORY: 			return R.string.transaction_category;
				case CATEGORIES_FROM: 	return R.string.transaction_income;
				case CATEGORIES_TO: 	return R.string.transaction_expense;
				case ACCOUNTS_FROM: 	return R.string.transaction_account_from;
				// ACCOUNTS_TO is titled as a transfer whenever it shares the pager with other
				// pages, e.g. in TO_CATEGORY_TO_ACCOUNT, and as the plain target account when it
				// is alone.
				case ACCOUNTS_TO: 		return getPageTypes().length > 1 ? R.string.transaction_transfer : R.string.transaction_account_to;
			}
			// Every page kind returns above, so this line is not reached.
			return 0;
		}

		@Override
		public void setPrimaryItem (ViewGroup pager, int position, Object object) {
			super.setPrimaryItem (pager, position, object);
			// Forwards only when the primary page changes, so repeated calls for the same page
			// leave the pager's current view alone.
			if (position != selectedPosition) {
				final View v = (View) object;
				if (v != null) {
					selectedPosition = position;
					((CustomPager) pager).setCurrentView(v);
				}
			}
		}
	}

	final PageAdapter pageAdapter = new PageAdapter();
	private ImageView shadowImage;
	private CustomPager pager;
	private ViewPagerTabs tabs;

	public DestinationChooserLayout (Context context) {
		super(context);

		pager = new CustomPager(context);
		// Keeps two pages on each side alive; with at most three pages, every page stays built
		// once shown, so all the needed recycler fields get set and the observer can refresh them.
		pager.setOffscreenPageLimit(2);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected (int position) {

			}

			@Override
			public void onPageScrollStateChanged (int state) {

			}
		});
		addView (pager, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		tabs = new ViewPagerTabs(context);
		tabs.init (ResourceHelper.getColor (R.color.palette_accent), R.array.dialog_tabs);
		tabs.setDistributeEvenly (true);
		tabs.setHeightDp(56);
		addView (tabs, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// Added last, so it draws over the pager's top edge just below the tabs.
		shadowImage = new ImageView(context);
		shadowImage.setScaleType (ImageView.ScaleType.FIT_XY);
		shadowImage.setImageDrawable(ResourceHelper.getDrawable(R.drawable.appbar_shadow_down));
		addView(shadowImage, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	protected void onAttachedToWindow () {
		super.onAttachedToWindow();
		// The observer is registered only while the layout is attached.
		DM.addObserver(dataObserver);
	}

	protected void onDetachedFromWindow () {
		super.onDetachedFromWindow();
		DM.deleteObserver(dataObserver);
		// Collapses the account archive that may have been expanded for an archived destination.
		IQAccounts.setArchiveExpanded(false, false);
	}

	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		// The pager and the shadow both start at the tabs' bottom, so the shadow overlaps the
		// pager and adds no height.
		LayoutHelper.layoutView(tabs, 0, 0, 0);
		LayoutHelper.layoutView(pager, 0, tabs.getBottom(), 0);
		LayoutHelper.layoutView(shadowImage, 0, tabs.getBottom(), 0);
	}

	protected void onMeasure (int ws, int hs) {
		int measuredW = MeasureSpec.getSize(ws);
		int measuredH = MeasureSpec.getSize(hs);

		// Shadow
		measureChild(shadowImage, ws, hs);

		// Tabs
		measureChild (tabs, ws, hs);

        // Pager
		int rowHeight = DeviceUtils.getContentHeight() + LayoutHelper.dpPixels[72];
	    // The pager gets at most the smaller of rowHeight and the height left under the tabs, e.g.
	    // rowHeight 900 against 1000 - 150 = 850 gives AT_MOST 850.
	    measureChild(pager, ws, MeasureSpec.makeMeasureSpec(Math.min(rowHeight, measuredH - tabs.getMeasuredHeight()), MeasureSpec.AT_MOST));

		// Height is tabs plus pager; the shadow is not counted because it overlays the pager.
		setMeasuredDimension (measuredW, tabs.getMeasuredHeight() + pager.getMeasuredHeight());
	}

	/**
	 * type must be stored before setAdapter, because the adapter derives its pages from it;
	 * selected defaults to 0, the first page.
	 */
	public void setup (Destination destination, Type type, Callback callback) {
		this.callback = callback;
		this.destination = destination;
		this.type = type;
		int selected = 0;

		pager.setAdapter(pageAdapter);
		tabs.setViewPager(pager);

		switch (this.type) {
			case FROM_CATEGORY_TO_CATEGORY:
			case FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT:
			case TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY: {
				// Select income or expense pager depending on selected overview
				PageType expenseOrIncome = DM.getApplicationPage() == DM.ApplicationPage.CATEGORIES && IQOverview.getOverviewType() == IQOverview.OverviewType.EXPENSES ?
						PageType.CATEGORIES_FROM : PageType.CATEGORIES_TO;
				// E.g. FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT has pages CATEGORIES_FROM,
				// CATEGORIES_TO, ACCOUNTS_TO: the expense overview on the categories page selects
				// index 0, any other state index 1.
				selected = ViewUtils.indexOf(pageAdapter.getPageTypes(), expenseOrIncome);
				break;
			}
			case FROM_CATEGORY_FROM_ACCOUNT: {
				// FROM_CATEGORY_FROM_ACCOUNT opens on its account page, which is index 1.
				selected = ViewUtils.indexOf(pageAdapter.getPageTypes(), PageType.ACCOUNTS_FROM);
				break;
			}
		}
		pager.setCurrentItem(selected);
	}
}
