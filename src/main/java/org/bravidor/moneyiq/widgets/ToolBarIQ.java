/*
 * Builds and positions the contents of a custom toolbar for one of the screen modes listed in
 * ToolBarType. setType removes the previous mode's views and adds the buttons, balance view,
 * reusable title view, search field or dropdown spinner that the new mode needs. It then calls
 * updateButtons to fill in titles, enabled states and the spinner selection from shared state in
 * AppState, SelectionState and AccountRepository. onMeasure and onLayout then override the
 * Toolbar's own placement: they size the title view to the room the visible buttons leave and
 * place the pieces by hand, mirrored when Strings.isRtl() is true. Button clicks pass through this
 * class to a single ButtonClickListener, which tells the buttons apart by the view ids set in
 * createButton.
 */
package org.bravidor.moneyiq.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import bc.Account;
import bc.AccountRepository;
import bc.AppState;
import bc.CurrencyUtils;
import bc.Entity;
import bc.ListType;
import bc.SelectionState;
import bc.TransactionFilter;

import fc.DimenHelper;
import fc.IconUtils;
import fc.Strings;

import ic.SpinnerAdapter;

import nc.TransactionListView;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.account.AccountPicker;

/**
 * Extends the AppCompat Toolbar but does most of its own measuring and layout. It is also the
 * click listener of every button it creates, so a ButtonClickListener set after the buttons exist
 * still receives their clicks.
 */
public class ToolBarIQ extends Toolbar implements View.OnClickListener {

    /**
     * setType, updateButtons and onLayout each switch on this value. A new constant needs a branch
     * in all three, or it gets no views, no refreshed state and no manual positioning.
     */
    public enum ToolBarType {
        MAIN,
        ACCOUNTS_MAIN,
        CATEGORIES_MAIN,
        OVERVIEW_MAIN,
        TRANSACTIONS_MAIN,
        BUDGET_MAIN,
        CATEGORIES_EDIT,
        CATEGORIES_BUDGET,
        TRANSACTIONS_SELECTION,
        TRANSACTIONS_SEARCH,
        TRANSACTIONS_FILTER,
        ACCOUNT,
        ACCOUNT_NEW,
        ACCOUNT_EDIT,
        CATEGORY_NEW,
        CATEGORY_EDIT,
        TAGS,
        SETTINGS,
        SIGN_IN,
        PREMIUM,
        PREMIUM_FEATURE_CATEGORIES,
        PREMIUM_FEATURE_ACCOUNTS,
    }

    /**
     * Null until the first setType call. onLayout returns early while it is null, and
     * updateButtons cannot run then, because a switch on a null enum throws NullPointerException.
     */
    private ToolBarType currentType;
    /**
     * What this holds depends on the type, as the casts in updateButtons show: a TransactionFilter
     * for TRANSACTIONS_FILTER, an Account for ACCOUNT, and a String title for SIGN_IN and PREMIUM.
     */
    private Object typeArgument;
    /**
     * createButton sets these button fields, but setType never clears them. After a type change a
     * field can still point at a button that has been removed from the toolbar, which is what the
     * getParent check in the ACCOUNT branch of onLayout tests for.
     */
    private ImageButton menuButton;
    private ImageButton selectButton;
    private ImageButton selectAllButton;
    private ImageButton tuneButton;
    private ImageButton searchButton;
    private ImageButton deleteButton;
    private ImageButton applyButton;
    private ImageButton accountIconButton;
    private ImageButton rateButton;
    private ImageButton todayButton;
    private ImageButton assistantButton;
    private ImageButton addButton;
    private ImageButton editButton;
    /**
     * Exists only while balanceView exists, that is in MAIN and the five other *_MAIN types.
     * setType sets it to null and creates a new spinner on each rebuild.
     */
    private AppCompatSpinner spinner;
    /**
     * Created on first need in updateButtons and kept across type changes. Each spinner that
     * setType recreates is given this same adapter and its current position.
     */
    private SpinnerAdapter spinnerAdapter;
    /**
     * Created by the first type that needs a title and reused afterwards. setType detaches it
     * together with the other children and adds it back for the types that show a title.
     */
    private TransactionListView contentView;
    /**
     * Non-null only while the type is TRANSACTIONS_SEARCH. setType checks it to know that focus
     * and keyboard must be released before the old views are removed.
     */
    private DimenHelper.SearchEditText searchField;
    /**
     * setType sets it to null on every rebuild and creates it only in the MAIN-style branches.
     * Whether it exists afterwards decides whether a spinner is added.
     */
    private ToolBarBalanceView balanceView;
    /**
     * May be null, in which case onClick drops button clicks.
     */
    private ButtonClickListener buttonClickListener;

    /**
     * Used when the toolbar is inflated from XML. No type is set yet, so the owner must call
     * setType before the toolbar shows any views of its own.
     */
    public ToolBarIQ(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Creates a themed icon button, appends it as the last child at dimens[56] square, and routes
     * its clicks to onClick. The id is what the ButtonClickListener sees, and ids repeat across
     * types. For example, 15 is the delete-icon selectButton in TRANSACTIONS_SELECTION and also
     * the deleteButton in TRANSACTIONS_FILTER, so a listener may need getType to tell them apart.
     */
    private ImageButton createButton(int id, int icon) {
        AppCompatImageButton button = new AppCompatImageButton(getContext());
        button.setId(id);
        // Resolves the theme attribute actionBarItemBackground to a resource id so the button uses
        // the theme's toolbar item background. Passing true makes resolveAttribute follow
        // references to the final resource.
        TypedValue rippleBackground = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.actionBarItemBackground, rippleBackground, true);
        button.setBackgroundResource(rippleBackground.resourceId);
        button.setImageDrawable(IconUtils.getDrawable(icon));
        // SRC_IN replaces the icon's colours with the toolbar content colour and keeps its alpha
        // shape, so the drawable's own colours do not show.
        button.setColorFilter(IconUtils.getColor(R.color.toolbar_content), PorterDuff.Mode.SRC_IN);
        // The button goes after anything the calling case has already added, so the order of
        // children follows the order of calls inside each setType branch.
        addView(button, DimenHelper.dimens[56], DimenHelper.dimens[56]);
        button.setOnClickListener(this);
        return button;
    }

    /**
     * Only requests a layout; no child views exist until setType runs.
     */
    private void initialize() {
        refreshLayout();
    }

    /**
     * Public so callers can force a new pass through onMeasure and onLayout, which redoes the
     * manual sizing and placement.
     */
    public void refreshLayout() {
        requestLayout();
    }

    /**
     * Returns false and changes nothing when type equals the current type. In that case argument
     * is ignored and typeArgument keeps its old value, so call updateButtons to refresh an
     * unchanged type. Otherwise it rebuilds the children for the new type and returns true.
     * onlyTitle is passed through updateButtons to contentView.setTitle.
     */
    public boolean setType(ToolBarType type, Object argument, boolean onlyTitle) {
        if (currentType == type) {
            return false;
        } else {
            currentType = type;
            typeArgument = argument;

            // When leaving search mode, focus and the keyboard are released while the field is
            // still attached, before the loop below detaches it.
            if (searchField != null) {
                searchField.clearFocus();
                Strings.hideKeyboard(searchField);
                searchField = null;
            }

            // Removes children from the end until one remains, so the first child survives type
            // changes. The button loop in onMeasure also stops before index 0.
            while (getChildCount() > 1) {
                removeView(getChildAt(getChildCount() - 1));
            }
            // Only these two view fields are reset here; the button fields keep whatever they last
            // held.
            spinner = null;
            balanceView = null;
            Context context = getContext();
            switch (currentType) {
                case MAIN: {
                    // Only the MAIN branch makes the balance view non-clickable. The other
                    // balance-view branches leave its clickable state as the view sets it.
                    balanceView = new ToolBarBalanceView(getContext());
                    balanceView.setType(ToolBarBalanceView.BalanceMode.MAIN);
                    balanceView.setPadding(DimenHelper.dimens[4], 0, DimenHelper.dimens[4], 0);
                    balanceView.setClickable(false);
                    // -1 is ViewGroup.LayoutParams.MATCH_PARENT for both sides; the size actually
                    // used comes from the AT_MOST re-measure in onMeasure.
                    addView(balanceView, -1, -1);
                    menuButton = createButton(10, R.drawable.ic_toolbar_menu);
                    break;
                }
                case ACCOUNTS_MAIN: {
                    balanceView = new ToolBarBalanceView(getContext());
                    balanceView.setType(ToolBarBalanceView.BalanceMode.MAIN);
                    balanceView.setPadding(DimenHelper.dimens[4], 0, DimenHelper.dimens[4], 0);
                    addView(balanceView, -1, -1);
                    addButton = createButton(28, R.drawable.ic_add2);
                    break;
                }
                case CATEGORIES_MAIN: {
                    balanceView = new ToolBarBalanceView(getContext());
                    balanceView.setType(ToolBarBalanceView.BalanceMode.MAIN);
                    balanceView.setPadding(DimenHelper.dimens[4], 0, DimenHelper.dimens[4], 0);
                    addView(balanceView, -1, -1);
                    editButton = createButton(26, R.drawable.ic_edit_o);
                    break;
                }
                case OVERVIEW_MAIN: {
                    balanceView = new ToolBarBalanceView(getContext());
                    balanceView.setType(ToolBarBalanceView.BalanceMode.MAIN);
                    balanceView.setPadding(DimenHelper.dimens[4], 0, DimenHelper.dimens[4], 0);
                    addView(balanceView, -1, -1);
                    todayButton = createButton(19, R.drawable.ic_toolbar_today);
                    break;
                }
                case TRANSACTIONS_MAIN: {
                    balanceView = new ToolBarBalanceView(getContext());
                    balanceView.setType(ToolBarBalanceView.BalanceMode.MAIN);
                    balanceView.setPadding(DimenHelper.dimens[4], 0, DimenHelper.dimens[4], 0);
                    addView(balanceView, -1, -1);
                    searchButton = createButton(30, R.drawable.ic_search);
                    tuneButton = createButton(16, R.drawable.ic_toolbar_tune);
                    break;
                }
                case BUDGET_MAIN: {
                    balanceView = new ToolBarBalanceView(getContext());
                    balanceView.setType(ToolBarBalanceView.BalanceMode.MAIN);
                    balanceView.setPadding(DimenHelper.dimens[4], 0, DimenHelper.dimens[4], 0);
                    addView(balanceView, -1, -1);
                    assistantButton = createButton(17, R.drawable.ic_toolbar_assistant);
                    break;
                }
                // These types show only a title, which updateButtons sets from a string resource
                // or, for SIGN_IN and PREMIUM, from the String argument.
                case CATEGORIES_EDIT:
                case CATEGORIES_BUDGET:
                case SIGN_IN:
                case TAGS:
                case PREMIUM: {
                    if (contentView == null) {
                        contentView = new TransactionListView(context);
                    }
                    // The removal loop above has detached contentView, which is what lets it be
                    // added again here. Adding a view that still has a parent throws
                    // IllegalStateException.
                    addView(contentView, -1, -1);
                    break;
                }
                case SETTINGS: {
                    if (contentView == null) {
                        contentView = new TransactionListView(context);
                    }
                    addView(contentView, -1, -1);
                    break;
                }
                case ACCOUNT: {
                    // The icon here comes from the repository's selected account, but
                    // updateButtons at once replaces it with the icon of the Account passed as the
                    // argument.
                    accountIconButton = createButton(23, AccountRepository.getSelectedAccount().getIconId());
                    // Starts with ic_rate_0; updateButtons switches it to ic_rate_1 when the
                    // account passes CurrencyUtils.isDefault.
                    rateButton = createButton(25, R.drawable.ic_rate_0);
                    if (contentView == null) {
                        contentView = new TransactionListView(context);
                    }
                    addView(contentView, -1, -1);
                    break;
                }
                case ACCOUNT_NEW: {
                    // ACCOUNT_NEW, ACCOUNT_EDIT and CATEGORY_NEW all give the apply button id 13,
                    // so the listener needs getType to tell these modes apart.
                    applyButton = createButton(13, R.drawable.ic_toolbar_apply);
                    if (contentView == null) {
                        contentView = new TransactionListView(context);
                    }
                    addView(contentView, -1, -1);
                    break;
                }
                case ACCOUNT_EDIT: {
                    applyButton = createButton(13, R.drawable.ic_toolbar_apply);
                    if (contentView == null) {
                        contentView = new TransactionListView(context);
                    }
                    addView(contentView, -1, -1);
                    break;
                }
                case CATEGORY_NEW: {
                    applyButton = createButton(13, R.drawable.ic_toolbar_apply);
                    if (contentView == null) {
                        contentView = new TransactionListView(context);
                    }
                    addView(contentView, -1, -1);
                    break;
                }
                case PREMIUM_FEATURE_CATEGORIES:
                case PREMIUM_FEATURE_ACCOUNTS: {
                    if (contentView == null) {
                        contentView = new TransactionListView(context);
                    }
                    addView(contentView, -1, -1);
                    break;
                }
                case CATEGORY_EDIT: {
                    if (contentView == null) {
                        contentView = new TransactionListView(context);
                    }
                    addView(contentView, -1, -1);
                    menuButton = createButton(10, R.drawable.ic_toolbar_menu);
                    break;
                }
                case TRANSACTIONS_SELECTION: {
                    // Four buttons are appended in this order, and onLayout stacks them from the
                    // trailing edge in the same order.
                    menuButton = createButton(10, R.drawable.ic_toolbar_menu);
                    selectButton = createButton(15, R.drawable.ic_toolbar_delete);
                    selectAllButton = createButton(20, R.drawable.ic_toolbar_select_all);
                    // In this type the tune button has id 22 and a filter icon, while in
                    // TRANSACTIONS_MAIN and TRANSACTIONS_SEARCH it has id 16.
                    tuneButton = createButton(22, R.drawable.ic_toolbar_filter);
                    if (contentView == null) {
                        contentView = new TransactionListView(context);
                    }
                    addView(contentView, -1, -1);
                    break;
                }
                case TRANSACTIONS_SEARCH: {
                    tuneButton = createButton(16, R.drawable.ic_toolbar_tune);
                    searchField = new DimenHelper.SearchEditText(getContext());
                    // Text sits at the reading-direction start, RIGHT when Strings.isRtl() is true
                    // and LEFT otherwise, and is vertically centred.
                    DimenHelper.applyTextStyle(searchField, Gravity.CENTER_VERTICAL | (Strings.isRtl() ? Gravity.RIGHT : Gravity.LEFT), ListType.ThemeTextStyle.LIST_TITLE, IconUtils.getColor(R.color.toolbar_content));
                    // A transparent tint list removes the tint from the field's background so it
                    // shows no colour of its own against the toolbar.
                    ViewCompat.setBackgroundTintList(searchField, ColorStateList.valueOf(Color.TRANSPARENT));
                    searchField.setSingleLine(true);
                    searchField.setInputType(InputType.TYPE_CLASS_TEXT);
                    // Sets the keyboard's action to search. The editor listener below handles that
                    // action and DONE alike.
                    searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                    searchField.setPadding(DimenHelper.dimens[0], searchField.getPaddingTop(), DimenHelper.dimens[0], searchField.getPaddingBottom());
                    searchField.setHint(Strings.getString(R.string.filter_hint));
                    // The field starts with the current filter's search text, and stays empty when
                    // that text is null.
                    String searchText = AppState.getTransactionFilter().getSearchText();
                    searchField.setText("");
                    if (searchText != null) {
                        searchField.append(searchText);
                    }
                    searchField.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    // The query is applied only for the DONE and SEARCH actions. Returning false
                    // lets the default handling of the action continue.
                    searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(final TextView view, int actionId, KeyEvent event) {
                            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                                // The text is read inside the callback, so edits made before the
                                // deferred runnable runs do not change the query.
                                final String query = view.getText().toString();
                                Strings.runDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The query is set on a new TransactionFilter constructed
                                        // from the current one, which is then passed to
                                        // setTransactionFilter. setMode runs first, so the mode is
                                        // already NONE when the filter is set.
                                        TransactionFilter filter = new TransactionFilter(AppState.getTransactionFilter());
                                        filter.setSearchText(query);
                                        view.clearFocus();
                                        AppState.setMode(AppState.Mode.NONE, true);
                                        AppState.setTransactionFilter(filter, true);
                                    }
                                }, 0L);
                            }
                            return false;
                        }
                    });
                    addView(searchField, -1, -1);
                    // Focus is requested at once, but the keyboard is shown 200 ms later from a
                    // runnable posted to the field.
                    searchField.requestFocus();
                    searchField.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Strings.showKeyboard(searchField);
                        }
                    }, 200);
                    break;
                }
                case TRANSACTIONS_FILTER: {
                    if (contentView == null) {
                        contentView = new TransactionListView(context);
                    }
                    addView(contentView, -1, -1);
                    // The delete button is added after the title view. updateButtons enables it
                    // only for a non-empty filter.
                    deleteButton = createButton(15, R.drawable.ic_toolbar_delete);
                    break;
                }
            }
            // A dropdown spinner is added only for types that created a balance view, inserted
            // directly after it in child order. onLayout gives it its bounds.
            if (balanceView != null) {
                spinner = new AppCompatSpinner(context, Spinner.MODE_DROPDOWN);
                addView(spinner, indexOfChild(balanceView) + 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DimenHelper.dimens[56]));
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        // onItemPicked decides whether the picked position is accepted. When it
                        // returns false, the spinner is moved to the adapter's fallback position.
                        if (!spinnerAdapter.onItemPicked(view.getContext(), pos)) {
                            spinner.setSelection(spinnerAdapter.getFallbackPosition());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
            // Runs before the spinner styling below, and is also where the spinner gets its
            // adapter and initial selection.
            updateButtons(onlyTitle);
            if (spinner != null) {
                spinner.setPopupBackgroundDrawable(IconUtils.getDrawable(R.drawable.ui_spinner_dropdown));
                if (!Strings.isTabletLayout()) {
                    // On non-tablet layouts the dropdown is shifted up by dimens[56] pixels, so it
                    // opens over the toolbar row. On tablets it opens with a 1-pixel offset.
                    spinner.setDropDownVerticalOffset(-DimenHelper.dimens[56]);
                } else {
                    spinner.setDropDownVerticalOffset(1);
                }
                // Clears the spinner's own background, using setBackground when
                // Strings.hasNewBackgroundApi() is true and the deprecated setBackgroundDrawable
                // otherwise.
                if (Strings.hasNewBackgroundApi()) {
                    spinner.setBackground(null);
                } else {
                    //noinspection deprecation
                    spinner.setBackgroundDrawable(null);
                }
                spinner.setPadding(DimenHelper.dimens[4], 0, 0, 0);
            }
            return true;
        }
    }

    /**
     * Refreshes the current type's views from its argument and from shared state without
     * rebuilding them. It needs setType to have run: most branches use the buttons or the balance
     * view that the matching setType branch created.
     */
    public void updateButtons(boolean onlyTitle) {
        switch (currentType) {
            case MAIN: {
                menuButton.setVisibility(VISIBLE);
                balanceView.bindData(null);
                break;
            }
            case ACCOUNTS_MAIN: {
                addButton.setVisibility(VISIBLE);
                balanceView.bindData(null);
                break;
            }
            case CATEGORIES_MAIN: {
                editButton.setVisibility(VISIBLE);
                balanceView.bindData(null);
                break;
            }
            case OVERVIEW_MAIN: {
                // The today button is enabled only when CurrencyUtils.hasItems is false for the
                // current filter and 0. A disabled button is drawn at half opacity, as the
                // assistant and delete buttons are.
                boolean enabled = !CurrencyUtils.hasItems(AppState.getFilter(), 0);
                todayButton.setAlpha(!enabled ? 0.5f : 1.f);
                todayButton.setEnabled(enabled);
                balanceView.bindData(null);
                break;
            }
            case TRANSACTIONS_MAIN: {
                // The tune button is INVISIBLE, and onLayout skips buttons that are not VISIBLE,
                // so only the search button is placed at the spot the two share.
                tuneButton.setVisibility(INVISIBLE);
                searchButton.setVisibility(VISIBLE);
                balanceView.bindData(null);
                break;
            }
            case BUDGET_MAIN: {
                // The assistant button is enabled by AccountPicker.isAvailable for a BUDGET_PERIOD
                // request whose second argument is null.
                boolean enabled = AccountPicker.isAvailable(new AccountPicker.Request(AccountPicker.Target.BUDGET_PERIOD, null));
                assistantButton.setAlpha(!enabled ? 0.5f : 1.f);
                assistantButton.setEnabled(enabled);
                balanceView.bindData(null);
                break;
            }
            case TRANSACTIONS_FILTER: {
                // The argument must be a TransactionFilter: any other class throws
                // ClassCastException and null throws NullPointerException. An empty filter leaves
                // the delete button disabled at half opacity.
                if (((TransactionFilter) typeArgument).isEmpty()) {
                    deleteButton.setAlpha(0.5f);
                    deleteButton.setEnabled(false);
                } else {
                    deleteButton.setAlpha(1.f);
                    deleteButton.setEnabled(true);
                }
                if (contentView != null) {
                    contentView.setTitle(Strings.getString(R.string.filter_title), null, false, onlyTitle);
                }
                break;
            }
            case TRANSACTIONS_SELECTION: {
                // The title is the selection count as text. The tune button is GONE when selection
                // is not allowed or fewer than two items are selected. A count of 1 hides it; a
                // count of 3 with isSelectable true shows it.
                contentView.setTitle(Integer.toString(SelectionState.getCount()), null, false, onlyTitle);
                tuneButton.setVisibility(!SelectionState.isSelectable() || (SelectionState.getCount() <= 1) ? GONE : VISIBLE);
                break;
            }
            case ACCOUNT: {
                // The argument must be an Account. The rate icon becomes ic_rate_1 when
                // CurrencyUtils.isDefault holds for the repository currency and this account, and
                // ic_rate_0 otherwise.
                Entity account = (Account) typeArgument;
                accountIconButton.setImageDrawable(IconUtils.getDrawable(account.getIconId()));
                rateButton.setImageDrawable(IconUtils.getDrawable(CurrencyUtils.isDefault(AccountRepository.getCurrency(), account) ? R.drawable.ic_rate_1 : R.drawable.ic_rate_0));
                if (contentView != null) {
                    contentView.setTitle(account.getName(), "", false, onlyTitle);
                }
                break;
            }
            case SIGN_IN:  {
                if (contentView != null) {
                    // The argument is cast to String and used as the title; a null argument is
                    // passed through as a null title.
                    contentView.setTitle((String) typeArgument, "", false, onlyTitle);
                }
                break;
            }
            case PREMIUM:  {
                if (contentView != null) {
                    contentView.setTitle((String) typeArgument, "", false, onlyTitle);
                }
                break;
            }
            case CATEGORIES_EDIT:  {
                if (contentView != null) {
                    contentView.setTitle(Strings.getString(R.string.category_edit_categories), "", false, onlyTitle);
                }
                break;
            }
            case CATEGORIES_BUDGET:  {
                if (contentView != null) {
                    contentView.setTitle(Strings.getString(R.string.budget_edit_budget), "", false, onlyTitle);
                }
                break;
            }
            case TAGS:  {
                if (contentView != null) {
                    contentView.setTitle(Strings.getString(R.string.tag_management), "", false, onlyTitle);
                }
                break;
            }
            case SETTINGS:  {
                if (contentView != null) {
                    contentView.setTitle(Strings.getString(R.string.prefs_settings), "", false, onlyTitle);
                }
                break;
            }
            case ACCOUNT_NEW:  {
                if (contentView != null) {
                    contentView.setTitle(Strings.getString(R.string.account_new_account), null, false, onlyTitle);
                }
                break;
            }
            case CATEGORY_NEW:  {
                if (contentView != null) {
                    contentView.setTitle(Strings.getString(R.string.category_new_category), null, false, onlyTitle);
                }
                break;
            }
            case CATEGORY_EDIT:  {
                if (contentView != null) {
                    contentView.setTitle(Strings.getString(R.string.category_prefs_header_general), null, false, onlyTitle);
                }
                // CATEGORY_EDIT is the one title-only type that also shows the menu button, which
                // its setType branch created.
                menuButton.setVisibility(VISIBLE);
                break;
            }
            case ACCOUNT_EDIT:  {
                if (contentView != null) {
                    contentView.setTitle(Strings.getString(R.string.account_edit_account), null, false, onlyTitle);
                }
                break;
            }
            case PREMIUM_FEATURE_ACCOUNTS:  {
                if (contentView != null) {
                    contentView.setTitle(Strings.getString(R.string.premium_feature_select_accounts), null, false, onlyTitle);
                }
                break;
            }
            case PREMIUM_FEATURE_CATEGORIES:  {
                if (contentView != null) {
                    contentView.setTitle(Strings.getString(R.string.premium_feature_select_expenses), null, false, onlyTitle);
                }
                break;
            }
            // TRANSACTIONS_SEARCH is the only type that reaches this branch; its field was already
            // filled in setType.
            default: {
                break;
            }
        }
        // setAdapter is called on every refresh, so a spinner that setType has just recreated gets
        // the shared adapter and is then moved to the adapter's current position.
        if (spinner != null) {
            if (spinnerAdapter == null) {
                spinnerAdapter = new SpinnerAdapter();
            }
            spinner.setAdapter(spinnerAdapter);
            spinner.setSelection(spinnerAdapter.getCurrentPosition(), true);
        }
    }

    /**
     * Returns the most recently created menu button, or null if none has been created yet. After a
     * switch to a type without one, the returned button is no longer a child of this toolbar.
     */
    public View getOptionsMenuButton() {
        return menuButton;
    }

    /**
     * Null before the first setType call.
     */
    public ToolBarType getType() {
        return currentType;
    }

    @Override
    public void onClick(View v) {
        // Forwards clicks from the buttons built in createButton to the outside listener, which
        // tells them apart by view id.
        if (buttonClickListener != null) {
            buttonClickListener.onClick(v);
        }
    }

    // The last argument of layoutView selects which point of the view is placed at (x, y).
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The Toolbar lays out its children first, and the switch below then moves the current
        // type's views, overriding that placement. With no type set, the Toolbar's layout is left
        // as it is.
        super.onLayout(changed, left, top, right, bottom);
        if (currentType == null) {
            return;
        }
        int paddingTop = getPaddingTop();
        int width = right - left;
        // onMeasure sets the measured height to dimens[56] plus both vertical paddings, so
        // toolbarHeight includes the padding.
        int toolbarHeight = getMeasuredHeight();

        switch (currentType) {
            case TRANSACTIONS_SEARCH: {
                // A single trailing button goes at x = dimens[56] / 2 in RTL or width - dimens[56]
                // / 2 in LTR, half a button in from the edge. The one-button types below use the
                // same rule.
                if (Strings.isRtl()) {
                    if ((tuneButton != null) && (tuneButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(tuneButton, DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                    // Centred views use y = (toolbarHeight - paddingBottom) / 2 + paddingTop. For
                    // example, height 72 with paddings of 8 gives (72 - 8) / 2 + 8 = 40. In RTL
                    // the search field's x and anchor mirror the LTR values.
                    DimenHelper.layoutView(searchField, width - DimenHelper.dimens[72], (toolbarHeight - getPaddingBottom()) / 2 + paddingTop, 9);
                } else {
                    if ((tuneButton != null) && (tuneButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(tuneButton, width - DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                    DimenHelper.layoutView(searchField, DimenHelper.dimens[72], (toolbarHeight - getPaddingBottom()) / 2 + paddingTop, 8);
                }
                break;
            }
            // The apply button goes at the trailing edge, and the title fills the space between
            // the leading dimens[72] gap and that button. For example, in LTR with width 1000,
            // dimens[72] 200 and a 150-wide apply button, the title spans x 200 to 850.
            case ACCOUNT_EDIT:
            case CATEGORY_NEW:
            case ACCOUNT_NEW: {
                int rightOffset;
                int leftOffset;
                if (Strings.isRtl()) {
                    rightOffset = width - DimenHelper.dimens[72];
                    leftOffset = 0;
                    if ((applyButton != null) && (applyButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(applyButton, 0, paddingTop, 0);
                        leftOffset += applyButton.getMeasuredWidth();
                    }
                } else {
                    rightOffset = width;
                    leftOffset = DimenHelper.dimens[72];
                    if ((applyButton != null) && (applyButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(applyButton, width, paddingTop, 1);
                        rightOffset -= applyButton.getMeasuredWidth();
                    }
                }
                contentView.layout(leftOffset, paddingTop, rightOffset, toolbarHeight);
                break;
            }
            // The account icon sits inside the leading dimens[56] gap, and the menu and rate
            // buttons stack from the trailing edge, with the title between them. This type creates
            // no menu button, so the getParent check skips a field left over from an earlier type.
            case ACCOUNT: {
                int rightOffset;
                int leftOffset;
                if (Strings.isRtl()) {
                    rightOffset = width - DimenHelper.dimens[56];
                    leftOffset = 0;
                    if ((menuButton != null) && (menuButton.getParent() == this) && (menuButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(menuButton, 0, paddingTop, 0);
                        leftOffset += menuButton.getMeasuredWidth();
                    }
                    if ((rateButton != null) && (rateButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(rateButton, leftOffset, paddingTop, 0);
                        leftOffset += rateButton.getMeasuredWidth();
                    }
                    if ((accountIconButton != null) && (accountIconButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(accountIconButton, rightOffset, paddingTop, 1);
                        rightOffset -= accountIconButton.getWidth();
                    }
                } else {
                    rightOffset = width;
                    leftOffset = DimenHelper.dimens[56];
                    if ((menuButton != null) && (menuButton.getParent() == this) && (menuButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(menuButton, width, paddingTop, 1);
                        rightOffset -= menuButton.getMeasuredWidth();
                    }
                    if ((rateButton != null) && (rateButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(rateButton, rightOffset, paddingTop, 1);
                        rightOffset -= rateButton.getMeasuredWidth();
                    }
                    if ((accountIconButton != null) && (accountIconButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(accountIconButton, leftOffset, paddingTop, 0);
                        leftOffset += accountIconButton.getWidth();
                    }
                }

                contentView.layout(leftOffset, paddingTop, rightOffset, toolbarHeight);
                break;
            }
            // Tune and search share the same x; updateButtons keeps tune INVISIBLE, so only search
            // is placed.
            case TRANSACTIONS_MAIN: {
                if (Strings.isRtl()) {
                    if ((tuneButton != null) && (tuneButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(tuneButton, DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                    if ((searchButton != null) && (searchButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(searchButton, DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                } else {
                    if ((tuneButton != null) && (tuneButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(tuneButton, width - DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                    if ((searchButton != null) && (searchButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(searchButton, width - DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                }
                // The six balance-view types all place it at the horizontal middle, width / 2, at
                // the same centre y as the search field.
                DimenHelper.layoutView(balanceView, width / 2, (toolbarHeight - getPaddingBottom()) / 2 + paddingTop, 12);
                break;
            }
            case CATEGORIES_MAIN: {
                if (Strings.isRtl()) {
                    if ((editButton != null) && (editButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(editButton, DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                } else {
                    if ((editButton != null) && (editButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(editButton, width - DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                }
                DimenHelper.layoutView(balanceView, width / 2, (toolbarHeight - getPaddingBottom()) / 2 + paddingTop, 12);
                break;
            }
            case ACCOUNTS_MAIN: {
                if (Strings.isRtl()) {
                    if ((addButton != null) && (addButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(addButton, DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                } else {
                    if ((addButton != null) && (addButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(addButton, width - DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                }
                DimenHelper.layoutView(balanceView, width / 2, (toolbarHeight - getPaddingBottom()) / 2 + paddingTop, 12);
                break;
            }
            case BUDGET_MAIN: {
                if (Strings.isRtl()) {
                    if ((assistantButton != null) && (assistantButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(assistantButton, DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                } else {
                    if ((assistantButton != null) && (assistantButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(assistantButton, width - DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                }
                DimenHelper.layoutView(balanceView, width / 2, (toolbarHeight - getPaddingBottom()) / 2 + paddingTop, 12);
                break;
            }
            case OVERVIEW_MAIN: {
                if (Strings.isRtl()) {
                    if ((todayButton != null) && (todayButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(todayButton, DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                } else {
                    if ((todayButton != null) && (todayButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(todayButton, width - DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                }
                DimenHelper.layoutView(balanceView, width / 2, (toolbarHeight - getPaddingBottom()) / 2 + paddingTop, 12);
                break;
            }
            case TRANSACTIONS_FILTER: {
                if (Strings.isRtl()) {
                    if ((deleteButton != null) && (deleteButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(deleteButton, DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                    // The title's bounds are not reduced for the delete button here, but onMeasure
                    // has already subtracted the visible buttons from its measured width.
                    contentView.layout(0, paddingTop, width - DimenHelper.dimens[72], toolbarHeight);
                } else {
                    if ((deleteButton != null) && (deleteButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(deleteButton, width - DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                    contentView.layout(DimenHelper.dimens[72], paddingTop, width, toolbarHeight);
                }
                break;
            }
            case MAIN: {
                if (Strings.isRtl()) {
                    if ((menuButton != null) && (menuButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(menuButton, DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                } else {
                    if ((menuButton != null) && (menuButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(menuButton, width - DimenHelper.dimens[56] / 2, paddingTop, 4);
                    }
                }
                DimenHelper.layoutView(balanceView, width / 2, (toolbarHeight - getPaddingBottom()) / 2 + paddingTop, 12);
                break;
            }
            // Buttons stack from the trailing edge in creation order. For example, in LTR with
            // width 1000 and buttons 150 wide (dimens[56] 150), rightOffset goes 1000, 850, 700,
            // 550, 400, and the title ends at 400. When tune is GONE it is skipped and the title
            // gains its 150.
            case TRANSACTIONS_SELECTION: {
                int rightOffset = width;
                int leftOffset = 0;
                if (Strings.isRtl()) {
                    if ((menuButton != null) && (menuButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(menuButton, DimenHelper.dimens[56] / 2, paddingTop, 4);
                        leftOffset += DimenHelper.dimens[56];
                    }
                    if ((selectButton != null) && (selectButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(selectButton, leftOffset, paddingTop, 0);
                        leftOffset += selectButton.getWidth();
                    }
                    if ((selectAllButton != null) && (selectAllButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(selectAllButton, leftOffset, paddingTop, 0);
                        leftOffset += selectAllButton.getWidth();
                    }
                    if ((tuneButton != null) && (tuneButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(tuneButton, leftOffset, paddingTop, 0);
                        leftOffset += tuneButton.getWidth();
                    }
                    contentView.layout(leftOffset, paddingTop, width - DimenHelper.dimens[72], toolbarHeight);
                } else {
                    if ((menuButton != null) && (menuButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(menuButton, width - DimenHelper.dimens[56] / 2, paddingTop, 4);
                        rightOffset -= DimenHelper.dimens[56];
                    }
                    if ((selectButton != null) && (selectButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(selectButton, rightOffset, paddingTop, 1);
                        rightOffset -= selectButton.getWidth();
                    }
                    if ((selectAllButton != null) && (selectAllButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(selectAllButton, rightOffset, paddingTop, 1);
                        rightOffset -= selectAllButton.getWidth();
                    }
                    if ((tuneButton != null) && (tuneButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(tuneButton, rightOffset, paddingTop, 1);
                        rightOffset -= tuneButton.getWidth();
                    }
                    contentView.layout(DimenHelper.dimens[72], paddingTop, rightOffset, toolbarHeight);
                }
                break;
            }
            // The title stops short of the menu button by dimens[56], or runs to the edge when the
            // button is not visible.
            case CATEGORY_EDIT: {
                if (Strings.isRtl()) {
                    int leftOffset = 0;
                    if ((menuButton != null) && (menuButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(menuButton, DimenHelper.dimens[56] / 2, paddingTop, 4);
                        leftOffset = DimenHelper.dimens[56];
                    }
                    contentView.layout(leftOffset, paddingTop, width - DimenHelper.dimens[72], toolbarHeight);
                } else {
                    int rightOffset = width;
                    if ((menuButton != null) && (menuButton.getVisibility() == VISIBLE)) {
                        DimenHelper.layoutView(menuButton, width - DimenHelper.dimens[56] / 2, paddingTop, 4);
                        rightOffset = width - DimenHelper.dimens[56];
                    }
                    contentView.layout(DimenHelper.dimens[72], paddingTop, rightOffset, toolbarHeight);
                }
                break;
            }
            // Title-only types: the title spans from the leading dimens[72] gap to the trailing
            // edge, mirrored in RTL.
            case CATEGORIES_BUDGET:
            case CATEGORIES_EDIT:
            case PREMIUM:
            case SIGN_IN:
            case SETTINGS: {
                if (Strings.isRtl()) {
                    contentView.layout(0, paddingTop, width - DimenHelper.dimens[72], toolbarHeight);
                } else {
                    contentView.layout(DimenHelper.dimens[72], paddingTop, width, toolbarHeight);
                }
                break;
            }
            // Same bounds as the title-only types above, with no buttons.
            case PREMIUM_FEATURE_ACCOUNTS:
            case PREMIUM_FEATURE_CATEGORIES: {
                if (Strings.isRtl()) {
                    contentView.layout(0, paddingTop, width - DimenHelper.dimens[72], toolbarHeight);
                } else {
                    contentView.layout(DimenHelper.dimens[72], paddingTop, width, toolbarHeight);
                }
                break;
            }
            // Same bounds as the other title-only types.
            case TAGS: {
                if (Strings.isRtl()) {
                    contentView.layout(0, paddingTop, width - DimenHelper.dimens[72], toolbarHeight);
                } else {
                    contentView.layout(DimenHelper.dimens[72], paddingTop, width, toolbarHeight);
                }
                break;
            }
        }

        // Runs after the switch, so the spinner's bounds, from dimens[56] to the trailing edge and
        // mirrored in RTL, are set after the balance view was placed.
        if (spinner != null) {
            if (Strings.isRtl()) {
                spinner.layout(0, paddingTop, width - DimenHelper.dimens[56], toolbarHeight);
            } else {
                spinner.layout(DimenHelper.dimens[56], paddingTop, width, toolbarHeight);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The Toolbar's measure runs first so children have measured sizes, including the button
        // widths subtracted below. contentView and balanceView are then measured again within
        // tighter limits, and the height is fixed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if ((contentView != null) && (contentView.getVisibility() == VISIBLE)) {
            // The title's room is the total width minus a trailing gap (dimens[56] for ACCOUNT,
            // dimens[72] otherwise), minus dimens[4], minus each visible button. For example,
            // width 1000, dimens[72] 200, dimens[4] 10 and two visible 150-wide buttons leave 1000
            // - 210 - 300 = 490.
            int rightButtonsOffset = DimenHelper.dimens[currentType == ToolBarType.ACCOUNT ? 56 : 72] + DimenHelper.dimens[4];
            int width = MeasureSpec.getSize(widthMeasureSpec) - rightButtonsOffset;
            int hmsRight = MeasureSpec.makeMeasureSpec(DimenHelper.dimens[56], MeasureSpec.AT_MOST);
            int i = getChildCount();
            while (--i >= 1) {
                View child = getChildAt(i);
                // Only AppCompatImageButton children are counted, which are the createButton
                // buttons; the spinner, search field and balance view are not subtracted.
                if ((child.getVisibility() == VISIBLE) && (child instanceof AppCompatImageButton)) {
                    width -= child.getMeasuredWidth();
                }
            }
            // Math.max clamps the width to zero when the buttons take more than the available
            // width, since a negative size is not valid in a MeasureSpec.
            int wmsRight = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.AT_MOST);
            contentView.measure(wmsRight, hmsRight);
        }

        if ((balanceView != null) && (balanceView.getVisibility() == VISIBLE)) {
            // The balance view may use at most the width minus dimens[52] on each side. For
            // example, width 1000 and dimens[52] 140 give 720.
            int width = MeasureSpec.getSize(widthMeasureSpec) - DimenHelper.dimens[52] * 2;
            int wmsRight = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.AT_MOST);
            int hmsRight = MeasureSpec.makeMeasureSpec(DimenHelper.dimens[56], MeasureSpec.AT_MOST);
            balanceView.measure(wmsRight, hmsRight);
        }

        // The height is dimens[56] plus vertical padding, whatever heightMeasureSpec asks for; the
        // width is the spec's size, whatever its mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), DimenHelper.dimens[56] + getPaddingBottom() + getPaddingTop());
    }

    public void setButtonClickListener(ButtonClickListener listener) {
        // Replaces any earlier listener; passing null turns click forwarding off.
        buttonClickListener = listener;
    }

    /**
     * Adds no methods. onClick receives the clicked button, whose id identifies it.
     */
    public interface ButtonClickListener extends View.OnClickListener {
    }
}
