/*
 * Builds a panel for one account. At the top is a rounded header with a tinted gradient, and a
 * balance button sits across the header's top edge. Below it an optional list shows the account's
 * child categories. The expandedMode flag is fixed at construction and is read in two places:
 * GroupHeaderView uses it to choose between a BalanceSummaryView and a SummaryRowView, and
 * GroupAdapter uses it to choose between CategoryRowView rows and CategoryBarRowView rows. bind()
 * collects and filters the children, passes them to GroupAdapter, and hides the list when none are
 * left. Row clicks go back through the OnTransactionClickListener.
 */
package app.ui.transaction;

import static app.ui.AppUtils.getPluralString;
import static app.ui.AppUtils.getStringFormatted;
import static app.ui.AppUtils.getStringOrNull;
import static app.ui.ResourceCache.getString2;
import static app.ui.LayoutHelper.applyTextAppearanceSingleLineWithColor;
import static app.ui.LayoutHelper.applyTextAppearanceWithColor;
import static app.ui.LayoutHelper.dpToPx;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.account.Account2;
import app.account.CurrencyUtils;
import app.account.AppSettings.Palette;
import app.account.AppSettings.TextStyle;
import app.account.CategoryRegistry;
import app.account.CommonUtils;
import app.account.Currency2;
import app.account.IconCatalog;
import app.account.AccountFilter;
import app.account.Ledger;
import app.account.BudgetCore;
import app.keypad.FabView;
import app.account.Amount;
import app.ui.AnimatedAdapter;
import app.ui.ColorScheme;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;
import org.bravidor.moneyiq.views.SmoothScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.Iterator;

public class TransactionGroupView extends LinearLayout {
	private final GroupHeaderView headerView;
	private final LinearLayout itemsContainer;
	private final FabView balanceView;
	private final GroupAdapter adapter;

	public interface OnTransactionClickListener {
		void onTransactionClick(Account2 account);
	}

	public TransactionGroupView(Context context, boolean expandedMode) {
		super(context);
		adapter = new GroupAdapter();
		setOrientation(LinearLayout.VERTICAL);

		final int headerId = View.generateViewId();
		final int balanceId = View.generateViewId();

		headerView = new GroupHeaderView(context, expandedMode);
		headerView.setId(headerId);
		headerView.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		balanceView = new FabView(context);
		balanceView.setId(balanceId);
		final ConstraintLayout.LayoutParams balanceLp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Both the top and the bottom of the balance view are tied to the header's top, which
		// centres the balance view on that edge so half of it sits above the header.
		balanceLp.topToTop = headerId;
		balanceLp.bottomToTop = headerId;
		balanceLp.endToEnd = headerId;
		balanceView.setLayoutParams(balanceLp);

		// Header with the balance view anchored to it
		ConstraintLayout topContainer = new ConstraintLayout(context);
		topContainer.setClipToPadding(false);
		// The 48dp top padding leaves room for the half of the balance view that sits above the
		// header, and clipToPadding(false) lets it draw there.
		topContainer.setPadding(0, dpToPx[48], 0, 0);
		topContainer.addView(headerView);
		topContainer.addView(balanceView);
		addView(topContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// List with divider header
		itemsContainer = new LinearLayout(context);
		itemsContainer.setOrientation(LinearLayout.VERTICAL);
		// A zero height with weight 1 makes the list area take all the vertical space left under
		// the header.
		final LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
		addView(itemsContainer, contentLp);

		final View listHeaderView = new View(getContext());
		listHeaderView.setBackgroundColor(ColorScheme.withAlphaFraction(Palette.colorNone, 0.15f));
		itemsContainer.addView(listHeaderView, ViewGroup.LayoutParams.MATCH_PARENT, dpToPx[1]);

		// List
		final RecyclerView recyclerView = new RecyclerView(context);
		recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(context, RecyclerView.VERTICAL, false));
		recyclerView.setPadding(0, dpToPx[8], 0, dpToPx[8]);
		recyclerView.setClipToPadding(false);
		recyclerView.setAdapter(adapter);
		recyclerView.setNestedScrollingEnabled(true);
		RecyclerView.ItemAnimator ia = recyclerView.getItemAnimator();
		// Change animations are turned off so that rebinding a row redraws it in place instead of
		// cross-fading.
		if (ia instanceof androidx.recyclerview.widget.SimpleItemAnimator) ((androidx.recyclerview.widget.SimpleItemAnimator) ia).setSupportsChangeAnimations(false);
		itemsContainer.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	/**
	 * When the child list is shown, listener must be non-null, because the method reference passed
	 * to the adapter evaluates it at once. appendParentTitles reaches the header as its simpleMode
	 * flag.
	 */
	public void bind(Account2 account, boolean appendParentTitles, boolean withChildren, final OnTransactionClickListener listener) {
		final int categIcon = account.getIconRes();
		final int tintColor = Palette.adjustTone(account.getIconColor(), true);

		balanceView.setIcons(CategoryRegistry.isCategory(account), categIcon, tintColor);
		headerView.bind(account, appendParentTitles);

		if (withChildren) {
			// Obtain child items
			ArrayList<Account2> childItems = BudgetCore.getChildren(account);
			// The children are the direct child accounts plus the extra items that
			// findItemsMatching returns for the same expense/income side.
			childItems.addAll(BudgetCore.findItemsMatching(account.isExpense(), null, true, account));
			// A top-level account with children is added as its own last row. CategoryBarRowView
			// shows that row with the default icon and the "unknown" title.
			if (!childItems.isEmpty() && account.isTopLevel()) childItems.add(account);

			// In the non-expanded mode, rows whose category total for the current filter and
			// budget page is zero are dropped.
			if (!headerView.expanded) {
				final AccountFilter f = BudgetCore.getAccountFilter();
				final Ledger db = BudgetCore.getBudgetPage(BudgetCore.getBudgetPageIndex());
				for (Iterator<Account2> it = childItems.iterator(); it.hasNext(); ) {
					Account2 child = it.next();
					// The account itself is appended last, so when it is checked the size already
					// reflects earlier removals. It is removed when it would be the only row left,
					// so a lone parent row never shows.
					if (CommonUtils.isZero(db.getCategoryTotal(f, child, false)) ||
							(CommonUtils.equalsItem(child, account) && childItems.size() == 1)) {
						it.remove();
					}
				}
			}
			// When nothing is left the list is hidden and the adapter keeps its old data.
			if (childItems.isEmpty()) withChildren = false;
			else {
				itemsContainer.setBackgroundColor(tintColor);
				adapter.setData(headerView.expanded, childItems, listener::onTransactionClick);
			}
		}
		itemsContainer.setVisibility(withChildren ? VISIBLE : GONE);
		requestLayout();
	}

	private static class GroupAdapter extends AnimatedAdapter {
		/**
		 * Raw list of Account2 rows from setData; computeTargetPosition casts each entry back.
		 */
		private ArrayList items3;

		/**
		 * Set from the header's expanded flag: true makes CategoryRowView rows, false makes
		 * CategoryBarRowView rows. It is unboxed on use, so setData must run before any rows are
		 * created or bound.
		 */
		private Boolean compact;
		private OnItemSelectedListener listener;

		public interface OnItemSelectedListener {
			void onSelected(Account2 category);
		}

		public int setData(Boolean compact, ArrayList items, OnItemSelectedListener listener) {
			this.compact = compact;
			this.listener = listener;
			items3 = items;
			// The items are not copied, so the caller's list becomes the adapter's backing data.
			return resetAndCount();
		}

		@Override
		public AnimatedAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = null;
			if (viewType == 1) {
				// The flag chooses which of the two row classes is inflated for item type 1.
				if (compact) view = new app.ui.transaction.CategoryRowView(parent.getContext());
				else view = new CategoryBarRowView(parent.getContext());
				view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			return new AnimatedAdapter.ItemViewHolder(view);
		}

		@Override
		protected int computeTargetPosition(AnimatedAdapter.ItemList items) {
			for (Object item3 : items3) {
				Account2 item = (Account2) item3;
				// Every item is added with view type 1, which is the only type that
				// onCreateViewHolder and bindItem handle.
				items.addItemWithData(1, item);
			}
			return -1;
		}

		@Override
		protected boolean onBindItem(RecyclerView.ViewHolder holder, int position) {
			return bindItem((AnimatedAdapter.ItemViewHolder) holder, position);
		}

		protected boolean bindItem(final AnimatedAdapter.ItemViewHolder holder, final int exPosition) {
			final int type = getItemViewType(exPosition);
			if (type == 1) {
				final Account2 account = (Account2) getItemData(exPosition);
				if (compact) {
					((app.ui.transaction.CategoryRowView) holder.itemView).bind(BudgetCore.getReportPage(), account, new app.ui.transaction.CategoryRowView.RowListener() {
						@Override
						public boolean onLongClick2(Context context, app.ui.transaction.CategoryRowView v) {
							// Returning false leaves long presses unconsumed, so they do nothing
							// here.
							return false;
						}

						@Override
						public void onClick2(Context context, app.ui.transaction.CategoryRowView v) {
							listener.onSelected(account);
						}
					}, true);
				} else {
					// The filter and budget page are fetched again on every bind, so rows show the
					// state current at the moment they are bound.
					final AccountFilter f = BudgetCore.getAccountFilter();
					final Ledger db = BudgetCore.getBudgetPage(BudgetCore.getBudgetPageIndex());
					final CategoryBarRowView v = (CategoryBarRowView) holder.itemView;
					v.bind(db, f, account);
					// The click listener is replaced on each bind, so a recycled view always
					// reports the account it was most recently bound to.
					v.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
						@Override
						public void onDebouncedClick(View v) {
							listener.onSelected(account);
						}
					});
				}
			}
			return true;
		}
	}

	/**
	 * Header summary used in the non-expanded mode. The top line holds the transaction count and
	 * the account total, then comes a share bar, and the bottom line holds the period title and
	 * the total for the account's type.
	 */
	private static class SummaryRowView extends LinearLayout {

		private final TextView titleView;
		private final TextView countView;
		private final MoneyView totalView;
		private final MoneyView detailAmountView;
		private final BarLabelView barView;

		public SummaryRowView(Context context) {
			super(context);
			setOrientation(VERTICAL);
			setPadding(dpToPx[16], dpToPx[16], dpToPx[16], dpToPx[16]);

			// First summary line
			LinearLayout headerRow = new LinearLayout(context);
			headerRow.setOrientation(LinearLayout.HORIZONTAL);
			headerRow.setGravity(Gravity.BOTTOM);

			titleView = new TextView(context);
			applyTextAppearanceSingleLineWithColor(titleView, Gravity.TOP | Gravity.START, TextStyle.LIST_TITLE0, 1,
					TextUtils.TruncateAt.END, Palette.colorNone);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMarginEnd(dpToPx[8]);
			headerRow.addView(titleView, lp);

			totalView = new MoneyView(context, TextStyle.LIST_BALANCE0, TextStyle.LIST_BALANCE0_CURRENCY, true);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			headerRow.addView(totalView, lp1);

			addView(headerRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// Progress bar
			barView = new BarLabelView(context, dpToPx[8], dpToPx[6]);
			addView(barView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// Second summary line
			LinearLayout footerRow = new LinearLayout(context);
			footerRow.setOrientation(LinearLayout.HORIZONTAL);
			footerRow.setGravity(Gravity.BOTTOM);

			countView = new TextView(context);
			applyTextAppearanceSingleLineWithColor(countView, Gravity.TOP | Gravity.START, TextStyle.LIST_VALUE1, 1,
					TextUtils.TruncateAt.END, Palette.colorNone);
			LinearLayout.LayoutParams p4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p4.setMarginEnd(dpToPx[8]);
			footerRow.addView(countView, p4);

			detailAmountView = new MoneyView(context, TextStyle.LIST_BALANCE3M, TextStyle.LIST_BALANCE3M_CURRENCY, true);
			LinearLayout.LayoutParams p5 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			footerRow.addView(detailAmountView, p5);

			addView(footerRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		public void bind(Account2 account, boolean hasChildren) {
			// The amounts take the title's current text color, so they match the header text.
			final int color = titleView.getCurrentTextColor();
			final Currency2 c = CurrencyUtils.getSelectedCurrency();
			final Ledger db = BudgetCore.getBudgetPage(BudgetCore.getBudgetPageIndex());
			final AccountFilter f = BudgetCore.getAccountFilter();
			final int count = db.countByCategoryAll(f, account, hasChildren);
			final boolean savings = account.isSavings();
			final Amount amount = db.getAmountWithTags(f, account, c, hasChildren);
			// The reference total is picked by account kind: the expense total for expense
			// accounts, otherwise savings or income.
			final Amount typeAmount = db.getTypeTotalNoCache(f, account.isExpense() ? BudgetCore.SummaryType.EXPENSES : savings ? BudgetCore.SummaryType.SAVINGS : BudgetCore.SummaryType.INCOME);
			final boolean emptyAmount = CommonUtils.isZero(amount);
			// A negative amount counts as 0, so the share bar never points backwards.
			final double v = Math.max(0, amount.doubleValue());
			final double vt = typeAmount.doubleValue();
			// Share of the type total, with 0 when that total is zero. For example, 25 of 200
			// gives 0.125, shown as "13%".
			final float p = vt == 0 ? 0 : (float) (v / vt);

			titleView.setText(count == 0 ? getStringOrNull(R.string.preview_transaction) :
					getPluralString(R.plurals.filter_transactions, count, count));
			totalView.setText(color, CurrencyUtils.formatCodeAmount(c, amount, true), c.getSymbol());
			totalView.setAlpha(emptyAmount ? 0.5f : 1);

			// The same clamped share drives both the label position and its text. A total above
			// the type total, such as 300 of 200, pins the bar at 1 (100%); color 0 selects the
			// highlighted colors.
			barView.bindValues(Math.max(0, Math.min(1, p)), Math.max(0, Math.min(1, p)), 0);
			// Accounts with a zero amount are drawn half transparent in both the total and the
			// bar.
			barView.setAlpha(emptyAmount ? 0.5f : 1);

			// The lower-left text shows the budget period title, not a count.
			countView.setText(BudgetCore.getPeriodTitle(BudgetCore.getBudgetPageIndex(), false));
			detailAmountView.setText(color, CurrencyUtils.formatCodeAmount(c, typeAmount, true), c.getSymbol());
		}
	}

	private static class GroupHeaderView extends LinearLayout {
		public GroupHeaderView(Context context, boolean expandedMode) {
			super(context);
			expanded = expandedMode;
			setOrientation(LinearLayout.VERTICAL);
			setPadding(0, dpToPx[16], 0, dpToPx[16]);
			setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					final int radius = dpToPx[16];
					// The outline reaches one radius below the view, so only the top corners are
					// rounded and the bottom edge stays square.
					outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + radius, radius);
				}
			});
			setClipToOutline(true);

			titleView = new TextView(context);
			applyTextAppearanceWithColor(titleView, Gravity.TOP | Gravity.START, TextStyle.HEADLINE_0, Palette.colorNone);
			titleView.setMaxLines(1);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titleView.setPadding(dpToPx[16], 0, dpToPx[16], 0);
			addView(titleView, ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			valueRow = new SummaryRowView(context);
			valueRow.setPadding(dpToPx[16], 0, dpToPx[16], 0);
			addView(valueRow, ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			categoryRow = new BalanceSummaryView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, dpToPx[8], 0, 0);
			addView(categoryRow, lp);
		}

		public void bind(Account2 account, boolean simpleMode) {
			CharSequence title;
			// Case b) for a top-level account: its own title becomes the parent part, and the
			// "unknown" string fills the braces.
			if (simpleMode) { // Case a) Full account name in title
				title = account.getTitle();
			} else { // Case b) Parent name with the child name in braces
				String parentName = account.isTopLevel() ?
						account.getTitle() :
						account.getParent().getTitle();
				String childName = account.isTopLevel() ?
						getString2(R.string.category_default_unknown) :
						account.getTitle();
				title = getStringFormatted(R.string.format_value_braces, parentName, childName);
			}
			titleView.setText(title);
			// Only one of the two summary views is visible at a time, chosen by the mode fixed at
			// construction.
			if (expanded) {
				valueRow.setVisibility(GONE);
				categoryRow.setVisibility(VISIBLE);
				categoryRow.bind(BudgetCore.getReportPage(), account, simpleMode);
			} else {
				categoryRow.setVisibility(GONE);
				valueRow.setVisibility(VISIBLE);
				valueRow.bind(account, simpleMode);
			}
			// A top-to-bottom gradient between two alpha variants of the account's tinted icon
			// color, rebuilt on every bind.
			final int[] colors = new int[2];
			final int tintColor = Palette.adjustTone(account.getIconColor(), true);
			colors[0] = ColorScheme.withAlpha(tintColor, 0xfffffff);
			colors[1] = ColorScheme.withAlpha(tintColor, 0xf000000);
			final GradientDrawable background = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, colors);
			ViewStyles.setBackgroundDrawable(this, background);
		}

		/**
		 * Package-visible so that the enclosing view's bind can read the mode when it filters
		 * children and feeds the adapter.
		 */
		final boolean expanded;
		private final SummaryRowView valueRow;
		private final BalanceSummaryView categoryRow;
		private final TextView titleView;
	}

	private static class CategoryBarRowView extends LinearLayout {
		private final ImageView iconView;
		private final TextView titleView;
		private final MoneyView amountViewPlaceholder;
		private final BarLabelView barView;

		public CategoryBarRowView(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(dpToPx[16], dpToPx[6], dpToPx[16], dpToPx[6]);

			iconView = new ImageView(context);
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			final LinearLayout.LayoutParams ivP = new LinearLayout.LayoutParams(
					dpToPx[24],
					dpToPx[24]);
			ivP.setMarginEnd(dpToPx[16]);
			addView(iconView, ivP);

			// Vertically stacked content
			final LinearLayout rowContent = new LinearLayout(context);
			rowContent.setOrientation(LinearLayout.VERTICAL);

			// Top line - title + amount
			LinearLayout line0 = new LinearLayout(context);
			line0.setOrientation(LinearLayout.HORIZONTAL);
			line0.setGravity(Gravity.BOTTOM);
			titleView = new TextView(context);
			applyTextAppearanceWithColor(titleView, Gravity.TOP | Gravity.START, TextStyle.LIST_TITLE1, Palette.colorNone);
			titleView.setMaxLines(1);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			line0.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			amountViewPlaceholder = new MoneyView(context, TextStyle.LIST_BALANCE1, TextStyle.LIST_BALANCE1_CURRENCY, true);
			line0.addView(amountViewPlaceholder, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rowContent.addView(line0, ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// Bottom line - balance progress bar
			barView = new BarLabelView(context);
			rowContent.addView(barView, ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			addView(rowContent, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		public void bind(Ledger db, AccountFilter f, Account2 account) {
			final int color = Palette.colorNone;
			// A top-level account stands for its own entry among its children, so it shows the
			// default icon and the "unknown" title.
			final int icon = account.isTopLevel() ? IconCatalog.getDefaultIconRes() : account.getIconRes();
			final String title = account.isTopLevel() ? getString2(R.string.category_default_unknown) : account.getTitle();
			final Currency2 wc = CurrencyUtils.getSelectedCurrency();

			final Amount amount = db.getCategoryAmount(f, account, wc, false);
			// The reference amount comes from the parent, or from the account itself when it is
			// top level.
			final Amount parentAmount = db.getCategoryAmount(f, account.isTopLevel() ? account : account.getParent(), wc, true);

			// Non-positive amounts count as 0, so the bar and label never go below the start.
			double v = CommonUtils.isPositive(amount) ? amount.doubleValue() : 0;
			double pv = parentAmount.doubleValue();
			double mv = Math.max(v, pv);
			// The label position is the account's share of the parent total. For example, 30 of
			// 120 gives 0.25, and a zero or negative parent total gives 0 or a value that is
			// clamped to 0.
			final float barFullValue = pv == 0 ? 0 : (float) (v / pv);
			// The label text divides by the larger of the two values, so it never exceeds 1. For
			// example, 30 with a parent of 0 gives 0 for the position but "100%" for the text.
			final float barPartValue = mv == 0 ? 0 : (float) (v / mv);

			iconView.setImageDrawable(ResourceCache.getDrawable(icon));
			iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			titleView.setText(title);
			amountViewPlaceholder.setText(color, CurrencyUtils.formatCodeAmount(wc, amount, true), wc.getSymbol());

			barView.bindValues(Math.max(0, Math.min(1, barFullValue)), Math.max(0, Math.min(1, barPartValue)), 0);
			// A new ripple background is made on each bind, so recycled rows keep their press
			// feedback.
			ViewCompat.setBackground(this, ViewStyles.createRippleDrawable(0, 0, 0, Palette.listDividerAlt, 0));
		}
	}
}
