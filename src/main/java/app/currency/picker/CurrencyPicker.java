/*
 * Shows a tabbed currency chooser: a tab strip over a ViewPager with one RecyclerView list per
 * currency group, where the Scope decides which groups appear and in what order. The constructor
 * loads all group contents once into currenciesByGroup, and every page reads them through the
 * callbacks given to its list adapter. A row tap stores the currency in selectedCurrency and
 * redraws the affected pages. After a short delay, the SelectionListener is called either directly
 * or, when the same ISO code sits in several groups, through a CurrencyDialog.
 */
package app.currency.picker;

import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.AppSettings;
import app.dialogs.CurrencyDialog;
import app.ui.theme.ThemedRadioButton;
import app.ui.AnimatedAdapter;
import app.ui.ColorScheme;
import app.ui.AppUtils;
import app.ui.ViewStyles;
import app.ui.LayoutHelper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.bravidor.moneyiq.R;

import static app.ui.LayoutHelper.applyTextAppearance;
import static app.ui.LayoutHelper.dpToPx;

public class CurrencyPicker extends LinearLayout {
	private final Scope scope;
	private final SelectionListener listener;
	/**
	 * Keyed by CurrencyGroup.getIndex() rather than by the enum; a group with no entry gives null,
	 * which the lookup loops below skip.
	 */
	private final HashMap<Integer, Set<Currency2>> currenciesByGroup;
	/**
	 * The one selection value shared by all pages: each list adapter reads it through
	 * Callbacks.getSelectedCurrency, so every page highlights from the same value.
	 */
	private Currency2 selectedCurrency;
	private final ViewPager viewPager;
	
	private final CurrencyPagerAdapter adapter = new CurrencyPagerAdapter();
	
	public enum Scope {
		GENERAL,
		ACCOUNT,
		CATEGORY,
		TRANSACTION;
		
		@NonNull
		public CurrencyGroup[] getCurrencies() {
			// TRANSACTION is the only scope that adds MY, placing it first; the other three scopes
			// share the same four groups.
			List<CurrencyGroup> list = Arrays.asList((switch (this) {
				case GENERAL, ACCOUNT, CATEGORY -> new CurrencyGroup[] {
						CurrencyGroup.MAIN, CurrencyGroup.OTHER, CurrencyGroup.CRYPTO, CurrencyGroup.METALS};
				case TRANSACTION -> new CurrencyGroup[] {CurrencyGroup.MY,
						CurrencyGroup.MAIN, CurrencyGroup.OTHER, CurrencyGroup.CRYPTO, CurrencyGroup.METALS};
			}));
			// The tab strip is forced to LTR, so reversing here mirrors the tab order; an RTL
			// transaction picker runs METALS, CRYPTO, OTHER, MAIN, MY, which puts MY at the right
			// edge.
			if (AppUtils.isRtl()) {
				Collections.reverse(list);
			}
			return list.toArray(new CurrencyGroup[0]);
		}
		
		@Override @NonNull
		public String toString() {
			return AppUtils.getStringOrNull(switch (this) {
				case GENERAL -> R.string.prefs_general_currency_default;
				case ACCOUNT -> R.string.account_prefs_currency;
				case CATEGORY -> R.string.category_prefs_currency;
				case TRANSACTION -> R.string.currency;
			});
		}
	}
	
	public interface SelectionListener {
		void onSelected(Currency2 selectedAccount);
	}
	
	private enum CurrencyGroup {
		MY,
		MAIN,
		OTHER,
		CRYPTO,
		METALS;
		
		// Key of the group in the currency groups map
		public int getIndex() {
			return switch (this) {
				case MAIN -> 0;
				case OTHER -> 1;
				case CRYPTO -> 2;
				case METALS -> 3;
				case MY-> 4;
			};
		}
		
		@Override @NonNull
		public String toString() {
			return AppUtils.getStringOrNull(switch (this) {
				case MAIN -> R.string.prefs_currency_header_primary;
				case OTHER -> R.string.prefs_currency_header_another;
				case CRYPTO -> R.string.prefs_currency_header_crypto;
				case METALS -> R.string.prefs_currency_header_metals;
				case MY -> R.string.prefs_currency_header_my;
			});
		}
		
		@DrawableRes
		public int getIcon() {
			return switch (this) {
				case MAIN -> R.drawable.toolbar_currency;
				case OTHER -> R.drawable.toolbar_currency_other;
				case CRYPTO -> R.drawable.toolbar_currency_crypto;
				case METALS -> R.drawable.toolbar_currency_metal;
				case MY -> R.drawable.toolbar_currency_my;
			};
		}
	}
 
	private static class CurrencyRowView extends LinearLayout {
		private final ThemedRadioButton checkBox;
		private final TextView titleView;
		private final TextView valueView;
		
		public CurrencyRowView(Context context) {
			super(context);
			
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(dpToPx[16], 0, dpToPx[16], 0);
			
			checkBox = new ThemedRadioButton(context);
			// The radio button copies the row's state and takes no clicks itself, so a tap reaches
			// the row and the row's selected state drives the check.
			checkBox.setDuplicateParentStateEnabled(true);
			checkBox.setMinHeight(dpToPx[48]);
			checkBox.setClickable(false);
			addView(checkBox, new LayoutParams(dpToPx[48], dpToPx[48]));
			
			titleView = new TextView(context);
			titleView.setDuplicateParentStateEnabled(true);
			applyTextAppearance(titleView, Gravity.START | Gravity.TOP, AppSettings.TextStyle.LIST_TITLE0);
			titleView.setSingleLine();
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			// A zero width with weight 1 gives the title all the space the symbol leaves, and the
			// title is cut with an ellipsis when it is too long.
			addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			
			valueView = new TextView(context);
			valueView.setDuplicateParentStateEnabled(true);
			applyTextAppearance(valueView, Gravity.END | Gravity.TOP, AppSettings.TextStyle.LIST_TITLE0);
			valueView.setEllipsize(TextUtils.TruncateAt.END);
			valueView.setSingleLine();
			LayoutParams valueParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			valueParams.setMarginStart(dpToPx[4]*2);
			valueParams.setMarginEnd(dpToPx[4]);
			addView(valueView, valueParams);
			
			ViewCompat.setBackground(this, ViewStyles.createRippleDrawable(
					Color.TRANSPARENT, 0, Color.TRANSPARENT,
					AppSettings.Palette.secondaryDim, 0.0F));
		}
		
		public void bind(@NonNull Currency2 currency, boolean isSelected) {
			// Each tint switches to accentPrimary in the selected state, which the children pick
			// up once setSelected runs below.
			ColorStateList valueTint = ColorScheme.selectedStates(
					AppSettings.Palette.listValueColor, AppSettings.Palette.accentPrimary);
			ColorStateList subtleTint = ColorScheme.selectedStates(
					AppSettings.Palette.tertiaryDim, AppSettings.Palette.accentPrimary);
			ColorStateList titleTint = ColorScheme.selectedStates(
					AppSettings.Palette.headerTint, AppSettings.Palette.accentPrimary);
			
			checkBox.setButtonTintList(valueTint);
			checkBox.setChecked(isSelected);
			titleView.setText(CurrencyUtils.getLocalizedName(currency));
			titleView.setTextColor(subtleTint);
			valueView.setText(currency.getSymbol());
			valueView.setTextColor(titleTint);
			
			// The children duplicate the parent state, so this single call recolours the radio
			// button and both texts at once.
			setSelected(isSelected);
		}
	}

	private static class CurrencyListAdapter extends AnimatedAdapter {
		private @NonNull CurrencyGroup group;
		private Callbacks listener;
		
		interface Callbacks {
			void onCurrencyClick(@NonNull Currency2 account);
			@NonNull Set<Currency2> getCurrenciesFor(@NonNull CurrencyGroup group);
			Currency2 getSelectedCurrency();
		}
		
		@Override
		protected boolean onBindItem(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
			return bindRow(((ItemViewHolder)viewHolder), position);
		}
		
		@NonNull @Override
		public AnimatedAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int itemType) {
			// Only item type 1 builds a row, and computeTargetPosition adds nothing else; any
			// other type would give a holder with a null view.
			View view = switch (itemType) {
				case 1 -> {
					CurrencyRowView rowView = new CurrencyRowView(parent.getContext());
					rowView.setLayoutParams(new RecyclerView.LayoutParams(
							RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
					yield rowView;
				}
				default -> null;
			};
			return new AnimatedAdapter.ItemViewHolder(view);
		}
		
		/**
		 * This must run before any row is bound, since bindRow and computeTargetPosition both
		 * dereference listener; the result is used by the pager as the row to scroll to, with -1
		 * meaning none.
		 */
		public int bindCurrencies(@NonNull CurrencyGroup group, @NonNull Callbacks listener) {
			this.group = group;
			this.listener = listener;
			return resetAndCount();
		}
		
		protected boolean bindRow(@NonNull ItemViewHolder holder, int position) {
			if (getItemViewType(position) == 1) {
				CurrencyRowView contentView = ((CurrencyRowView) holder.itemView);
				Currency2 currency = (Currency2)getItemData(position);

				// An identity check is enough because computeTargetPosition stores the selected
				// instance itself in every row whose ISO code matches it.
				contentView.bind(currency, (listener.getSelectedCurrency() == currency));
				contentView.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
					@Override
					public void onDebouncedClick(View v) {
						listener.onCurrencyClick(currency);
					}
				});
			}
			return true;
		}
		
		@Override
		@SuppressWarnings("DataFlowIssue")
		protected int computeTargetPosition(@NonNull ItemList items) {
			String previousIso = null;
			Currency2 selected = listener.getSelectedCurrency();
			int position = -1;
			
			for (Currency2 currency : listener.getCurrenciesFor(group)) {
				// Skipping consecutive entries with the same currency
				if (TextUtils.equals(currency.getIso(), previousIso)) {
					continue;
				}
				previousIso = currency.getIso();
				
				if (TextUtils.equals(selected.getIso(), previousIso)) {
					// The row of the selected currency shows the selected instance
					position = items.size();
					items.addItemWithData(1, selected);
				} else {
					items.addItemWithData(1, currency);
				}
			}
			return position;
		}
	}
	
	private class CurrencyPagerAdapter extends PagerAdapter {
		/**
		 * Holds only the pages that are currently instantiated: instantiateItem adds an entry and
		 * destroyItem removes it, so pages destroyed offscreen are never refreshed.
		 */
		final HashMap<CurrencyGroup, Pair<RecyclerView, CurrencyListAdapter>> pageViews = new HashMap<>();
		
		private CurrencyGroup getPageRect(int position) {
			// Recomputes the ordered group array on each call, so positions agree with getCount
			// and the tab icons as long as the RTL setting does not change.
			return scope.getCurrencies()[position];
		}
		
		@Override @NonNull
		public CharSequence getPageTitle (int position) {
			return getPageRect(position).toString();
		}
		
		@Override
		public @NonNull Object instantiateItem (@NonNull ViewGroup container, int position) {
			CurrencyGroup group = getPageRect(position);
			Context context = CurrencyPicker.this.getContext();
			
			RecyclerView view = new RecyclerView(context);
			view.setBackgroundColor(AppSettings.Palette.statusBarTone);
			view.setPadding(0, dpToPx[8], 0, dpToPx[8]);
			view.setClipToPadding(false);
			view.setLayoutManager(new LinearLayoutManager(context));
			// Turning off change animations keeps the radio buttons from cross-fading when a
			// refresh rebinds rows.
			RecyclerView.ItemAnimator itemAnimator = view.getItemAnimator();
			if (itemAnimator instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
				((androidx.recyclerview.widget.SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
			}

			CurrencyListAdapter adapter = new CurrencyListAdapter();
			view.setAdapter(adapter);

			// The callbacks read the picker's shared map and selection live, so a later refresh of
			// this page reflects clicks made on any page.
			int focusedPosition = adapter.bindCurrencies(group, new CurrencyListAdapter.Callbacks() {
				@Override
				public void onCurrencyClick(@NonNull Currency2 currency) {
					setSelectedCurrency(currency);
				}

				@Override @NonNull
				public Set<Currency2> getCurrenciesFor(@NonNull CurrencyGroup group) {
					return currenciesByGroup.get(group.getIndex());
				}

				@Override
				public Currency2 getSelectedCurrency() {
					return selectedCurrency;
				}
			});
			if (focusedPosition != -1) {
				view.scrollToPosition(focusedPosition);
			}
			
			pageViews.put(group, Pair.create(view, adapter));
			// The position tag lets onPageSelected find this page again with findViewWithTag.
			view.setTag(position);
			// An index of -1 appends the page, and -1, -1 gives it MATCH_PARENT width and height.
			container.addView(view, -1, -1);
			// Only the visible page scrolls together with any nested-scrolling parent; the rest
			// are switched off here and updated in onPageSelected.
			view.setNestedScrollingEnabled(viewPager.getCurrentItem() == position);

			return view;
		}
		
		@Override
		public int getCount() {
			return scope.getCurrencies().length;
		}

		@Override
		public boolean isViewFromObject (@NonNull View v, @NonNull Object o) {
			// Each page's key object is its RecyclerView, so identity is the whole test.
			return (v == o);
		}
		
		@Override
		public void destroyItem (@NonNull ViewGroup container, int position, @NonNull Object object) {
			pageViews.remove(getPageRect(position));
			container.removeView((View) object);
		}
		
		/**
		 * Does nothing for a group whose page is not currently built.
		 */
		private void refreshPage (@NonNull CurrencyGroup group) {
			Pair<RecyclerView, CurrencyListAdapter> pair = pageViews.get(group);
			if (pair != null) {
				pair.second.refreshWithoutAnimation(pair.first);
			}
		}
		
		@DrawableRes
		public int getIconAt (int position) {
			return getPageRect(position).getIcon();
		}
	}
	
	/**
	 * Returns the first group, in tab order, that holds a currency with the selected ISO code.
	 * This also decides which page opens first and which pages a click refreshes.
	 */
	private CurrencyGroup getPageSelectedCurrency() {
		CurrencyGroup[] groups = scope.getCurrencies();
		for (CurrencyGroup group : groups) {
			Set<Currency2> currencies = currenciesByGroup.get(group.getIndex());
			if (currencies != null) {
				for (Currency2 currency : currencies) {
					if (TextUtils.equals(currency.getIso(), selectedCurrency.getIso())) {
						return group;
					}
				}
			}
		}
		// Defaulting to leftmost page
		return groups[0];
	}
	
	private boolean isUniqueCurrency(@NonNull Currency2 currency) {
		// A currency from the 'MY' group, or one listed at most once, needs no confirmation
		Set<Currency2> myCurrencies = currenciesByGroup.get(CurrencyGroup.MY.getIndex());
		if (myCurrencies != null && myCurrencies.contains(currency)) {
			return true;
		}
		// Counts ISO matches across all groups in scope; for example, a code listed under both
		// MAIN and OTHER counts 2, and the dialog is shown.
		int count = 0;
		for (CurrencyGroup group : scope.getCurrencies()) {
			Set<Currency2> currencies = currenciesByGroup.get(group.getIndex());
			if (currencies != null) {
				for (Currency2 anotherCurrency : currencies) {
					if (TextUtils.equals(anotherCurrency.getIso(), currency.getIso())) {
						count++;
					}
				}
			}
		}
		return count <= 1;
	}
	
	/**
	 * Both branches pass the selectedCurrency held at call time, not the argument, which only
	 * decides whether the dialog is needed.
	 */
	private void confirmChange(@NonNull Currency2 currency) {
		if (isUniqueCurrency(currency)) {
			listener.onSelected(selectedCurrency);
		} else {
			CurrencyDialog.newInstance(selectedCurrency, listener::onSelected)
					.show(ViewStyles.getFragmentManager(getContext()), null);
		}
	}
	
	private void setSelectedCurrency(@NonNull Currency2 currency) {
		// The old page has to be found before the field changes, because getPageSelectedCurrency
		// reads selectedCurrency.
		CurrencyGroup oldPage = getPageSelectedCurrency();
		selectedCurrency = currency;
		
		adapter.refreshPage(oldPage);
		
		CurrencyGroup newPage = getPageSelectedCurrency();
		if (oldPage != newPage) {
			adapter.refreshPage(newPage);
		}
		
		// The listener runs on the UI thread 200 ms after the page refreshes, not at the moment of
		// the tap.
		AppUtils.runOnUiThreadDelayed(() -> confirmChange(currency), 200L);
	}
	
	public Currency2 getCurrencySelected() {
		return selectedCurrency;
	}
	
	/**
	 * Builds the tab strip and the pager, loads all group contents once, and opens on the page
	 * that holds the given currency.
	 */
	public CurrencyPicker(@NonNull Context context, @NonNull Scope scope,
	                      @NonNull Currency2 selectedAccount, @NonNull SelectionListener listener) {
		super(context);
		
		this.scope = scope;
		this.listener = listener;
		this.selectedCurrency = selectedAccount;
		
		CurrencyGroup[] groups = scope.getCurrencies();
		// Only the TRANSACTION scope contains MY, so only it asks CurrencyUtils to include the
		// user's own account currencies.
		boolean includeOwnAccounts = ViewStyles.indexOfEnum(groups, CurrencyGroup.MY) != -1;
		currenciesByGroup = CurrencyUtils.getCurrencyGroups(includeOwnAccounts);
		
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setBackgroundColor(AppSettings.Palette.listSubtitleColor);
		
		TabLayout tabLayout = new TabLayout(context);
		tabLayout.setBackgroundColor(AppSettings.Palette.listSubtitleColor);
		tabLayout.setClipToPadding(false);
		tabLayout.setTabMode(TabLayout.MODE_AUTO);
		tabLayout.setInlineLabel(false);
		tabLayout.setPadding(dpToPx[52], 0, dpToPx[52], 0);

		tabLayout.setTabRippleColor(ColorStateList.valueOf(AppSettings.Palette.listDivider));
		tabLayout.setTabTextColors(AppSettings.Palette.listValueColor, AppSettings.Palette.accentPrimary);
		// State lists match the first entry that fits, so the empty catch-all set must stay last
		// or the selected colour would never apply.
		tabLayout.setTabIconTint(new ColorStateList(
				new int[][] {
						new int[] {android.R.attr.state_selected},
						new int[] {}
				},
				new int[] {
						AppSettings.Palette.accentPrimary,
						AppSettings.Palette.listValueColor
				}));
		tabLayout.setSelectedTabIndicatorColor(AppSettings.Palette.accentPrimary);
		// Fixing LTR here lets getCurrencies handle mirroring by reversing the group order,
		// without the tab strip mirroring it again.
		tabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		addView(tabLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		viewPager = new ViewPager(context);
		// Three pages each side of the current one stay alive; four groups are always all kept,
		// while with five the far end page is dropped when the first or last tab is showing.
		viewPager.setOffscreenPageLimit(3);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged (int state) {
			}
			
			@Override
			public void onPageSelected (int position) {
				// Only the current page takes part in nested scrolling
				for (int i = adapter.getCount(); --i >= 0; ) {
					// The boxed Integer tags from instantiateItem match here by equals; pages not
					// currently built return null and are skipped.
					View view = viewPager.findViewWithTag(i);
					if (view != null) {
						view.setNestedScrollingEnabled(position == i);
					}
				}
			}
		});
		// MATCH_PARENT width and WRAP_CONTENT height.
		addView(viewPager, -1, -2);

		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);
		// setupWithViewPager builds the tabs from the page titles, so the icons can only be set
		// after it runs, using the same position-to-group mapping.
		for (int i = tabLayout.getTabCount(); --i >= 0; ) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null) {
				tab.setIcon(adapter.getIconAt(i));
			}
		}
		
		// The index is looked up in the same ordered array the adapter uses, so in RTL it points
		// to the mirrored tab.
		CurrencyGroup selectedGroup = getPageSelectedCurrency();
		viewPager.setCurrentItem(ViewStyles.indexOfEnum(groups, selectedGroup));
	}
}
