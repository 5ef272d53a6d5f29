/*
 * Renders an app header whose children are rebuilt for each screen mode. setType tears down the
 * old children and picks, per ToolBarType, a leading button, trailing buttons and either a centred
 * balance view or a title placeholder, with a text field added for search. It then calls
 * updateTitleAndTint to fill in the title, refresh data-dependent buttons and tint icons. Buttons
 * are made by createButton, which asks the delegate whether to show them and gives each view its
 * button ID as its view id, so findToolButton and the delegate's onClick can tell them apart.
 * onMeasure and onLayout place the leading button at the start edge, trailing buttons at the end
 * edge (mirrored for right-to-left), and the content between them.
 */
package org.bravidor.moneyiq.views.toolbar;

import app.account.Account;
import app.account.AppSettings;
import app.account.AccountManager;
import app.account.CommonUtils;
import app.account.AccountFilter;
import app.account.BudgetCore;
import app.account.TransactionEditor;
import app.content.ContentPlaceholderView;
import app.currency.picker.MagicListView;
import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;

import org.bravidor.moneyiq.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Toolbar subclass that manages its own children and its own measuring and layout rather than
 * using the Toolbar title and menu; it shows nothing until setType is first called.
 */
public class ToolBarIQ extends Toolbar {
    /**
     * Each value selects a set of buttons in setType and a title in updateTitleAndTint. Values
     * with no case in setType, such as TAGS, ACCOUNT_BALANCE, CATEGORIES_BUDGET and the two
     * PREMIUM_FEATURE values, get only the title placeholder and no buttons.
     */
    public enum ToolBarType {
        APP_ACCOUNTS,
        APP_CATEGORIES,
        APP_TRANSACTIONS,
        APP_BUDGET,
        APP_OVERVIEW,
        CATEGORIES_EDIT,
        CATEGORIES_BUDGET,
        TRANSACTIONS_SELECTION,
        TRANSACTIONS_SEARCH,
        FILTER_TRANSACTIONS,
        FILTER_ACCOUNTS,
        CURRENCY_DIALOG,
        CURRENCY_SELECTOR,
        BUDGET_ASSISTANT,
        ACCOUNT,
        ACCOUNT_NEW,
        ACCOUNT_EDIT,
        ACCOUNT_BALANCE,
        ACCOUNT_ICON,
        CATEGORY_NEW,
        CATEGORY_EDIT,
        CATEGORY_EDIT_UNKNOWN,
        CATEGORY_ICON,
        SUBCATEGORY_ICON,
        TAGS,
        SETTINGS_GENERAL,
        SETTINGS_GENERAL_THEME,
        SETTINGS_DATA,
        SETTINGS_PROFILE,
        SETTINGS_ABOUT,
        REGISTRATION,
        REGISTRATION_PREMIUM,
        PREMIUM,
        PREMIUM_FEATURE_CATEGORIES,
        PREMIUM_FEATURE_ACCOUNTS
    }

    /**
     * onClick receives the created button view, whose id is one of the ToolBarResources BUTTON_ID
     * values, so implementers branch on v.getId(). shouldShowButton is asked only while setType
     * builds the buttons, so a changed answer takes effect at the next type change.
     */
    public interface ToolBarDelegate extends OnClickListener {
        // Click on balance view
        void onBalanceClick();
        // Whether the button with the given ID is created at all
        boolean shouldShowButton(int buttonID);
    }

    /**
     * Button IDs here serve both as lookup keys for icons and descriptions and as the Android view
     * ids of the created buttons.
     */
    public abstract static class ToolBarResources {
        static final int BUTTON_ID_MENU = 10;
        static final int BUTTON_ID_CLOSE = 11;
        static final int BUTTON_ID_BACK = 12;
        static final int BUTTON_ID_DONE = 13;
        static final int BUTTON_ID_PREMIUM = 14;
        static final int BUTTON_ID_DELETE = 15;
        static final int BUTTON_ID_FILTER = 16;
        static final int BUTTON_ID_BUDGET = 18;
        static final int BUTTON_ID_TODAY = 19;
        static final int BUTTON_ID_SELECT_ALL = 20;
        static final int BUTTON_ID_DATE = 21;
        static final int BUTTON_ID_HIGHLIGHT = 22;
        static final int BUTTON_ID_ACCOUNT = 23;
        // Done button with an icon
        static final int BUTTON_ID_DONE_WITH_ICON = 24;
        static final int BUTTON_ID_FAVORITE = 25;
        static final int BUTTON_ID_MANAGE = 26;
        static final int BUTTON_ID_PROFILE = 27;
        static final int BUTTON_ID_NEW = 28;
        static final int BUTTON_ID_RANGE = 29;
        static final int BUTTON_ID_SEARCH = 30;

        /**
         * Drawable resources looked up by iconFor; they stay private so callers go through the ID
         * mapping.
         */
        private static final int TOOLBAR_ICON_MENU = R.drawable.toolbar_menu;
        private static final int TOOLBAR_ICON_BACK = R.drawable.toolbar_backward;
        private static final int TOOLBAR_ICON_PROFILE = R.drawable.toolbar_profile;
        private static final int TOOLBAR_ICON_ADD = R.drawable.toolbar_new;
        private static final int TOOLBAR_ICON_MANAGE = R.drawable.toolbar_edit;
        private static final int TOOLBAR_ICON_DELETE = R.drawable.toolbar_delete;
        private static final int TOOLBAR_ICON_SELECT_ALL = R.drawable.ic_toolbar_select_all;
        private static final int TOOLBAR_ICON_FILTER = R.drawable.toolbar_filter;
        private static final int TOOLBAR_ICON_DONE = R.drawable.toolbar_apply;
        private static final int TOOLBAR_ICON_CLOSE = R.drawable.toolbar_close;
        private static final int TOOLBAR_ICON_HIGHLIGHT = R.drawable.toolbar_highlight;
        private static final int TOOLBAR_ICON_TODAY = R.drawable.toolbar_calendar;
        /**
         * Date and Today share the same calendar drawable.
         */
        private static final int TOOLBAR_ICON_DATE = R.drawable.toolbar_calendar;
        private static final int TOOLBAR_ICON_RANGE = R.drawable.toolbar_range_custom;
        private static final int TOOLBAR_ICON_SEARCH = R.drawable.toolbar_search;
        private static final int TOOLBAR_ICON_BUDGET = R.drawable.toolbar_budget;
        private static final int TOOLBAR_ICON_PREMIUM = R.drawable.nav_premium;
        // FAVORITES
        private static final int TOOLBAR_ICON_FAVORITE_OFF = R.drawable.toolbar_rate_0;
        /**
         * Used only by updateTitleAndTint, when the shown account is the default account.
         */
        private static final int TOOLBAR_ICON_FAVORITE_ON = R.drawable.toolbar_rate_1;

        /**
         * Maps a button ID to its drawable, returning 0 for IDs with no case. The account icon is
         * resolved on each call, and the favorite button always starts with the off icon until
         * updateTitleAndTint swaps it.
         */
        @DrawableRes
        static int iconFor (int buttonID) {
            switch (buttonID) {
                case BUTTON_ID_DELETE: {
                    return TOOLBAR_ICON_DELETE;
                }
                case BUTTON_ID_SELECT_ALL: {
                    return TOOLBAR_ICON_SELECT_ALL;
                }
                case BUTTON_ID_FILTER: {
                    return TOOLBAR_ICON_FILTER;
                }
                case BUTTON_ID_MENU: {
                    return TOOLBAR_ICON_MENU;
                }
                case BUTTON_ID_BACK: {
                    return TOOLBAR_ICON_BACK;
                }
                case BUTTON_ID_DONE: {
                    return TOOLBAR_ICON_DONE;
                }
                case BUTTON_ID_PROFILE: {
                    return TOOLBAR_ICON_PROFILE;
                }
                case BUTTON_ID_NEW: {
                    return TOOLBAR_ICON_ADD;
                }
                case BUTTON_ID_MANAGE: {
                    return TOOLBAR_ICON_MANAGE;
                }
                case BUTTON_ID_CLOSE: {
                    return TOOLBAR_ICON_CLOSE;
                }
                // Both IDs share the highlight drawable; for the done-with-icon button it becomes
                // the MaterialButton's leading icon rather than an ImageView image.
                case BUTTON_ID_HIGHLIGHT:
                case BUTTON_ID_DONE_WITH_ICON: {
                    return TOOLBAR_ICON_HIGHLIGHT;
                }
                case BUTTON_ID_TODAY: {
                    return TOOLBAR_ICON_TODAY;
                }
                case BUTTON_ID_DATE: {
                    return TOOLBAR_ICON_DATE;
                }
                case BUTTON_ID_RANGE: {
                    return TOOLBAR_ICON_RANGE;
                }
                case BUTTON_ID_SEARCH: {
                    return TOOLBAR_ICON_SEARCH;
                }
                case BUTTON_ID_BUDGET: {
                    return TOOLBAR_ICON_BUDGET;
                }
                case BUTTON_ID_PREMIUM: {
                    return TOOLBAR_ICON_PREMIUM;
                }
                case BUTTON_ID_ACCOUNT: {
                    // Read from AccountManager at call time, so the icon reflects that account's
                    // current icon resource.
                    return AccountManager.getAllAccount().getIconRes();
                }
                case BUTTON_ID_FAVORITE: {
                    return TOOLBAR_ICON_FAVORITE_OFF;
                }
            }
            return 0;
        }

        /**
         * Gives the content description for icon-only buttons; createButton calls it only for the
         * ImageView style, since the Done and Premium styles show text from string resources. The
         * strings are fixed English text, and IDs with no case, such as BUTTON_ID_DONE_WITH_ICON,
         * get "Unknown".
         */
        static String descriptionFor (int buttonID) {
            switch (buttonID) {
                case BUTTON_ID_DELETE: {
                    return "Delete";
                }
                case BUTTON_ID_SELECT_ALL: {
                    return "Select all";
                }
                case BUTTON_ID_FILTER: {
                    return "Filter";
                }
                case BUTTON_ID_MENU: {
                    return "More";
                }
                case BUTTON_ID_BACK: {
                    return "Back";
                }
                case BUTTON_ID_DONE: {
                    return "Done";
                }
                case BUTTON_ID_PREMIUM: {
                    return "Premium";
                }
                case BUTTON_ID_PROFILE: {
                    return "Profile";
                }
                case BUTTON_ID_NEW: {
                    return "New";
                }
                case BUTTON_ID_MANAGE: {
                    return "Edit";
                }
                case BUTTON_ID_CLOSE: {
                    return "Close";
                }
                case BUTTON_ID_TODAY: {
                    return "Today";
                }
                case BUTTON_ID_DATE: {
                    return "Date";
                }
                case BUTTON_ID_HIGHLIGHT: {
                    return "Highlight";
                }
                case BUTTON_ID_RANGE: {
                    return "Range";
                }
                case BUTTON_ID_SEARCH: {
                    return "Search";
                }
                case BUTTON_ID_BUDGET: {
                    return "Budget";
                }
                case BUTTON_ID_ACCOUNT: {
                    return "Account";
                }
                case BUTTON_ID_FAVORITE: {
                    return "Favorite";
                }
            }
            return "Unknown";
        }
    }

    // Types
    private ToolBarType type;
    // Type related data
    private Object typeData;

    /**
     * Trailing buttons in creation order. The list is reused and cleared in each setType, and
     * buttons the delegate hides never enter it. onLayout places the first entry closest to the
     * end edge.
     */
    private final ArrayList<View> secondaryViews = new ArrayList<> ();
    /**
     * Title view; it is non-null exactly when the current type has no balance view.
     */
    private ContentPlaceholderView contentView;
    /**
     * Balance view; it is non-null only for the APP_ types, which never get a title placeholder.
     */
    private ToolBarBalanceView balanceView;
    /**
     * Exists only while the type is TRANSACTIONS_SEARCH; the next setType hides the keyboard and
     * drops it.
     */
    private LayoutHelper.ImeAwareEditText searchField;
    private ToolBarDelegate delegate;
    /**
     * Leading button, or null when the type has no back button or the delegate hides it.
     */
    private View primaryView;

    /**
     * Refreshes the title, the data-dependent buttons and the icon tint for the current type.
     * setType calls it with the header color for both arguments, and callers call it again when
     * data changes, such as the transaction selection, or to apply other colors. type must already
     * be set, because switching on a null enum throws.
     */
    public void updateTitleAndTint (int colorBg, int colorFg, boolean animated) {
        if (balanceView != null) {
            // The balance view is rebound with only the background color.
            balanceView.bindData(null, colorBg);
        }
        if (contentView != null) {
            String title = null;
            String subTitle = null;
            // Chooses the title per type, mostly from string resources; types with no case get a
            // null title.
            switch (type) {
                case SETTINGS_GENERAL: {
                    title = AppUtils.getStringOrNull(R.string.prefs_settings);
                    break;
                }
                case SETTINGS_GENERAL_THEME: {
                    title = AppUtils.getStringOrNull(R.string.prefs_general_palette);
                    break;
                }
                case SETTINGS_PROFILE: {
                    title = AppUtils.getStringOrNull(R.string.prefs_profile);
                    break;
                }
                case SETTINGS_ABOUT: {
                    title = AppUtils.getStringOrNull(R.string.prefs_about);
                    break;
                }
                case SETTINGS_DATA: {
                    title = AppUtils.getStringOrNull(R.string.prefs_data);
                    break;
                }
                case FILTER_ACCOUNTS: {
                    title = AppUtils.getStringOrNull(R.string.account_accounts_filter);
                    break;
                }
                case FILTER_TRANSACTIONS: {
                    title = AppUtils.getStringOrNull(R.string.filter_hint);
                    break;
                }
                case CATEGORY_NEW: {
                    title = AppUtils.getStringOrNull(R.string.category_new_category);
                    break;
                }
                case CATEGORY_EDIT_UNKNOWN:
                case CATEGORY_EDIT: {
                    title = AppUtils.getStringOrNull(R.string.category_prefs_header_general);
                    break;
                }
                case SUBCATEGORY_ICON: {
                    title = AppUtils.getStringOrNull(R.string.category_subcategory);
                    break;
                }
                case CATEGORY_ICON: {
                    title = AppUtils.getStringOrNull(R.string.category_icon_title);
                    break;
                }
                case ACCOUNT_NEW: {
                    title = AppUtils.getStringOrNull(R.string.account_new_account);
                    break;
                }
                case ACCOUNT_EDIT: {
                    title = AppUtils.getStringOrNull(R.string.account_edit_account);
                    break;
                }
                case TRANSACTIONS_SELECTION: {
                    // The title is the selection count, for example "3" when three transactions
                    // are selected. Nothing here observes the selection, so the caller must call
                    // this method again when the selection changes.
                    title = Integer.toString(TransactionEditor.getSelectedCount());
                    break;
                }
                // For ACCOUNT, typeData must be an Account, or the cast throws.
                case ACCOUNT: {
                    // Reads the account's title each call, so calling again after a rename updates
                    // the header.
                    title = ((Account) typeData).getTitle();
                    break;
                }
                case ACCOUNT_ICON: {
                    title = AppUtils.getStringOrNull(R.string.account_icon_title);
                    break;
                }
                case ACCOUNT_BALANCE: {
                    title = AppUtils.getStringOrNull(R.string.account_balance);
                    break;
                }
                case TAGS: {
                    title = AppUtils.getStringOrNull(R.string.tag_management);
                    break;
                }
                case PREMIUM_FEATURE_ACCOUNTS: {
                    title = AppUtils.getStringOrNull(R.string.premium_feature_select_accounts);
                    break;
                }
                case PREMIUM_FEATURE_CATEGORIES: {
                    title = AppUtils.getStringOrNull(R.string.premium_feature_select_expenses);
                    break;
                }
                case CATEGORIES_EDIT: {
                    title = AppUtils.getStringOrNull(R.string.category_edit_categories);
                    break;
                }
                case CATEGORIES_BUDGET: {
                    title = AppUtils.getStringOrNull(R.string.budget_edit_budget);
                    break;
                }
                case CURRENCY_SELECTOR:
                case CURRENCY_DIALOG: {
                    // The title is typeData.toString(), so the caller must pass a non-null object
                    // for these types.
                    title = typeData.toString();
                    break;
                }
                case BUDGET_ASSISTANT:
                case REGISTRATION_PREMIUM:
                case REGISTRATION:
                case PREMIUM: {
                    // typeData must be a String or null here; other objects make the cast throw.
                    title = (String) typeData;
                    break;
                }
                default: {
                    title = null;
                    break;
                }
            }
            // The title view receives the background color, not the foreground color.
            contentView.bindTitle(colorBg, title, subTitle, animated);
        }

        // Refreshes buttons whose look depends on live data, after the title has been bound.
        switch (type) {
            case APP_BUDGET: {
                // The budget button is enabled only when the period list has items, and it shows
                // at half opacity when disabled. It must have been created, since findToolButton
                // returns null when the delegate hid it.
                boolean enabled = MagicListView.hasItems(new MagicListView.MagicTarget(MagicListView.TargetType.PERIOD, null));
                View view = findToolButton(ToolBarResources.BUTTON_ID_BUDGET);
                view.setAlpha(enabled ? 1.0f : 0.5f);
                view.setEnabled(enabled);
                break;
            }
            case TRANSACTIONS_SELECTION: {
                if (TransactionEditor.hasSelection()) {
                    TransactionEditor.getSelectedCount();
                }
                break;
            }
            case ACCOUNT: {
                // The account button shows the account's icon, and the favorite button shows the
                // on star when CommonUtils.equalsItem matches this account with the default
                // account. Both buttons must exist, or requireNonNull throws.
                Account account = (Account) typeData;
                // Update account icon
                Objects.requireNonNull(findImageView(ToolBarResources.BUTTON_ID_ACCOUNT)).setImageDrawable(ResourceCache.getDrawable(account.getIconRes()));
                // Update favorite icon
                Objects.requireNonNull(findImageView(ToolBarResources.BUTTON_ID_FAVORITE)).setImageDrawable(ResourceCache.getDrawable(CommonUtils.equalsItem(AccountManager.getDefaultAccount(), account) ? ToolBarResources.TOOLBAR_ICON_FAVORITE_ON : ToolBarResources.TOOLBAR_ICON_FAVORITE_OFF));
                break;
            }
            default: {
                break;
            }
        }
        // Walks all children from last to first and gives every ImageView the foreground color
        // with SRC_IN, so icon shapes keep their alpha and take the color. MaterialButton children
        // are not ImageViews, so the Done and Premium buttons keep their own colors.
        int childCount = getChildCount();
        while (--childCount >= 0) {
            View view = getChildAt(childCount);
            if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(colorFg, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void initViews () {
    }

    /**
     * Creates no children; onLayout returns early until setType gives the toolbar a type.
     */
    public ToolBarIQ (Context context) {
        super(context);
        initViews();
    }

    public ToolBarIQ (Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Set the delegate before setType so that shouldShowButton can filter buttons, because with no
     * delegate every button is created. Click handlers read the field when clicked, so replacing
     * the delegate later redirects clicks.
     */
    public void setDelegate (ToolBarDelegate listener) {
        this.delegate = listener;
    }

    /**
     * Returns null without creating anything when the delegate hides the ID. Otherwise it builds
     * one of three styles (a filled Done button, a rounded Premium button or a 48-size icon), adds
     * it as a child with its ID as view id and returns it. The caller must store the result in
     * primaryView or secondaryViews, because layout and lookups only see those.
     */
    private View createButton (int buttonID, @DrawableRes int iconId) {
        if (null == delegate || delegate.shouldShowButton(buttonID)) {
            // Done button
            if (ToolBarResources.BUTTON_ID_DONE == buttonID || ToolBarResources.BUTTON_ID_DONE_WITH_ICON == buttonID) {
                int colorText = AppSettings.Palette.accentSecondary;
                int colorBg = AppSettings.Palette.accentPrimary;
                MaterialButton view = new MaterialButton(getContext());
                LayoutHelper.applyTextAppearanceSingleLineWithColor(view, Gravity.CENTER, AppSettings.TextStyle.BUTTON, 1, TextUtils.TruncateAt.END, colorText);
                // Horizontal padding is half of dpToPx[36] on each side and vertical padding is
                // zero; the insets below add the vertical space.
                view.setPadding(LayoutHelper.dpToPx[36] / 2, 0, LayoutHelper.dpToPx[36] / 2, 0);
                view.setInsetTop(LayoutHelper.dpToPx[6]);
                view.setInsetBottom(LayoutHelper.dpToPx[6]);
                view.setElevation(0);
                view.setStrokeWidth(0);
                view.setBackgroundColor(colorBg);
                view.setRippleColor(ColorStateList.valueOf(AppSettings.Palette.getPressedColor(colorText)));
                view.setText(ResourceCache.getString2(R.string.dlg_btn_done));
                if (ToolBarResources.BUTTON_ID_DONE_WITH_ICON == buttonID) {
                    view.setIconResource(iconId);
                    view.setIconSize(LayoutHelper.dpToPx[36] / 2);
                    view.setIconTint(ColorStateList.valueOf(colorText));
                    view.setIconPadding(LayoutHelper.dpToPx[8]);
                    view.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                }
                view.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (delegate != null) delegate.onClick(v);
                    }
                });
                // Height is the 36 entry plus a 6 inset above and below. With dpToPx[n] equal to
                // 2n, that is 72 + 24 = 96 pixels, of which 72 are the visible button.
                int buttonHeight = LayoutHelper.dpToPx[36] + (LayoutHelper.dpToPx[6] * 2);
                Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, buttonHeight);
                // onLayout and onMeasure read this end margin to space the button from the end
                // edge.
                layoutParams.setMarginEnd(LayoutHelper.dpToPx[4] * 3);
                view.setId(buttonID);
                final View result = view;
                addView(result, layoutParams);
                return result;
            }

            // Premium button
            if (ToolBarResources.BUTTON_ID_PREMIUM == buttonID) {
                int colorText = AppSettings.Palette.colorNone;
                MaterialButton view = new MaterialButton(getContext());
                LayoutHelper.applyTextAppearanceSingleLineWithColor(view, Gravity.CENTER, AppSettings.TextStyle.BUTTON, 1, TextUtils.TruncateAt.END, colorText);
                view.setShapeAppearanceModel(view.getShapeAppearanceModel().withCornerSize(LayoutHelper.dpToPx[44] * .5f));
                Drawable drawable = ViewStyles.createGradientRipple(GradientDrawable.Orientation.TOP_BOTTOM,
                        AppSettings.Palette.palettePrimary,
                        AppSettings.Palette.listDividerAlt,
                        LayoutHelper.dpToPx[44] * .5f);
                // The 2-size top and bottom inset on the background matches the button insets set
                // below, so the gradient lines up with the button's shape.
                view.setBackground(new InsetDrawable(drawable, 0, LayoutHelper.dpToPx[2], 0, LayoutHelper.dpToPx[2]));
                view.setPadding(LayoutHelper.dpToPx[16], 0, LayoutHelper.dpToPx[16], 0);
                // Clearing the tint list keeps MaterialButton from tinting over the custom
                // gradient background.
                view.setBackgroundTintList(null);
                view.setText(ResourceCache.getString2(R.string.prefs_premium));
                view.setInsetTop(LayoutHelper.dpToPx[2]);
                view.setInsetBottom(LayoutHelper.dpToPx[2]);
                view.setElevation(0);
                view.setStrokeWidth(0);
                view.setRippleColor(ColorStateList.valueOf(AppSettings.Palette.getPressedColor(colorText)));
                view.setIconResource(iconId);
                view.setIconSize(LayoutHelper.dpToPx[44] / 2);
                view.setIconTint(ColorStateList.valueOf(colorText));
                view.setIconPadding(LayoutHelper.dpToPx[8]);
                view.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                view.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (delegate != null) delegate.onClick(v);
                    }
                });
                // Height is the 44 entry plus a 2 inset on each side, mirroring the Done button's
                // height rule.
                int buttonHeight = LayoutHelper.dpToPx[44] + (LayoutHelper.dpToPx[2] * 2);
                Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, buttonHeight);
                layoutParams.setMarginEnd(LayoutHelper.dpToPx[4]);
                view.setId(buttonID);
                final View result = view;
                addView(result, layoutParams);
                return result;
            }

            // Icon style: a square ImageView with a circular press ripple whose radius is half of
            // dpToPx[48], inset by 4 on every side, with padding of 12 that leaves the icon the
            // middle part of the square.
            ImageView imageView = new ImageView(getContext());
            imageView.setId(buttonID);
            imageView.setContentDescription(ToolBarResources.descriptionFor(buttonID));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageDrawable(ResourceCache.getDrawable(iconId));
            Drawable drawable = ViewStyles.createRippleDrawable(
                    0, 0, 0, AppSettings.Palette.getPressedColor(AppSettings.Palette.dialogTitleColor),
                    LayoutHelper.dpToPx[48] * .5f);
            imageView.setBackground(new InsetDrawable(
                    drawable,
                    LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[4]));
            imageView.setPadding(LayoutHelper.dpToPx[12], LayoutHelper.dpToPx[12], LayoutHelper.dpToPx[12], LayoutHelper.dpToPx[12]);
            imageView.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    if (delegate != null) delegate.onClick(v);
                }
            });
            // Added with a fixed size and default layout params, so its margins are zero when
            // onLayout reads them.
            addView(imageView, LayoutHelper.dpToPx[48], LayoutHelper.dpToPx[48]);
            return imageView;
        }
        return null;
    }

    /**
     * Returns false and changes nothing when the type is unchanged, including typeData, so passing
     * new data for the same type has no effect. Otherwise it removes every child, rebuilds the
     * views for the new type, binds the title and returns true.
     */
    public boolean setType (ToolBarType type, Object data, boolean animated) {
        if (this.type == type) return false;
        this.type = type;
        this.typeData = data;
        // The search field is unfocused and the keyboard hidden before removeAllViews, while the
        // field is still attached.
        if (searchField != null) {
            // Hide keyboard for edit view
            searchField.clearFocus();
            AppUtils.hideSoftInput(searchField);
            searchField = null;
        }
        removeAllViews();
        balanceView = null;
        contentView = null;
        // A null back button ID means the type has no leading button.
        Integer backButtonId = null;
        ToolBarBalanceView.BalanceViewType balanceViewType = null;
        ArrayList<Integer> buttons = new ArrayList<>();
        // Each case fills in the balance view kind, the leading button and the trailing buttons;
        // views are created after the switch.
        switch (this.type) {
            // Apps title
            case APP_ACCOUNTS: {
                balanceViewType = ToolBarBalanceView.BalanceViewType.APPS;
                backButtonId = ToolBarResources.BUTTON_ID_PROFILE;
                buttons.add(ToolBarResources.BUTTON_ID_NEW);
                break;
            }
            case APP_CATEGORIES: {
                balanceViewType = ToolBarBalanceView.BalanceViewType.APPS;
                backButtonId = ToolBarResources.BUTTON_ID_PROFILE;
                buttons.add(ToolBarResources.BUTTON_ID_MANAGE);
                break;
            }
            case APP_TRANSACTIONS: {
                balanceViewType = ToolBarBalanceView.BalanceViewType.APPS;
                backButtonId = ToolBarResources.BUTTON_ID_PROFILE;
                buttons.add(ToolBarResources.BUTTON_ID_SEARCH);
                break;
            }
            case APP_BUDGET: {
                balanceViewType = ToolBarBalanceView.BalanceViewType.APPS;
                backButtonId = ToolBarResources.BUTTON_ID_PROFILE;
                buttons.add(ToolBarResources.BUTTON_ID_BUDGET);
                break;
            }
            case APP_OVERVIEW: {
                balanceViewType = ToolBarBalanceView.BalanceViewType.APPS;
                backButtonId = ToolBarResources.BUTTON_ID_PROFILE;
                break;
            }
            // Search mode: a single-line field with a search IME action is prefilled from the
            // current transaction filter text. It is emptied and then appended to, so a null
            // filter text leaves it empty.
            case TRANSACTIONS_SEARCH: {
                buttons.add(ToolBarResources.BUTTON_ID_FILTER);
                searchField = new LayoutHelper.ImeAwareEditText(getContext());
                LayoutHelper.applyTextAppearanceWithColor(searchField, Gravity.START | Gravity.CENTER_VERTICAL, AppSettings.TextStyle.LIST_HEADER0, AppSettings.Palette.colorNone);
                // A transparent background tint hides the EditText underline.
                ViewCompat.setBackgroundTintList(searchField, ColorStateList.valueOf(0));
                searchField.setSingleLine(true);
                searchField.setInputType(InputType.TYPE_CLASS_TEXT);
                searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                searchField.setPadding(LayoutHelper.dpToPx[0], searchField.getPaddingTop(), LayoutHelper.dpToPx[0], searchField.getPaddingBottom());
                searchField.setHint(AppUtils.getStringOrNull(R.string.filter_hint));
                String text = BudgetCore.getTransactionFilter().getText();
                searchField.setText("");
                if (text != null) {
                    searchField.append(text);
                }
                // IME actions are handed to onSearchAction, which submits the query.
                searchField.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));
                // Negative one in both dimensions is MATCH_PARENT.
                addView(searchField, -1, -1);
                searchField.requestFocus();
                // Show the keyboard once the field is attached
                searchField.postDelayed(() -> showKeyboard(), 200L);
                break;
            }
            // These types only need a close button as the leading button.
            case FILTER_ACCOUNTS:
            case CURRENCY_DIALOG: {
                backButtonId = ToolBarResources.BUTTON_ID_CLOSE;
                break;
            }
            case TRANSACTIONS_SELECTION: {
                backButtonId = ToolBarResources.BUTTON_ID_CLOSE;
                buttons.add(ToolBarResources.BUTTON_ID_MENU);
                buttons.add(ToolBarResources.BUTTON_ID_DELETE);
                buttons.add(ToolBarResources.BUTTON_ID_SELECT_ALL);
                break;
            }
            // Plain detail screens get only a back button.
            case CATEGORY_EDIT_UNKNOWN:
            case SETTINGS_ABOUT:
            case SETTINGS_PROFILE:
            case SETTINGS_DATA:
            case CURRENCY_SELECTOR:
            case PREMIUM:
            case REGISTRATION_PREMIUM:
            case REGISTRATION:
            case BUDGET_ASSISTANT:
            case SETTINGS_GENERAL:
            case SETTINGS_GENERAL_THEME:
            case CATEGORIES_EDIT: {
                backButtonId = ToolBarResources.BUTTON_ID_BACK;
                break;
            }
            // The account's own icon serves as the leading button and the favorite star as the
            // trailing one; typeData must be an Account for this type.
            case ACCOUNT: {
                backButtonId = ToolBarResources.BUTTON_ID_ACCOUNT;
                buttons.add(ToolBarResources.BUTTON_ID_FAVORITE);
                break;
            }
            case CATEGORY_EDIT: {
                backButtonId = ToolBarResources.BUTTON_ID_BACK;
                buttons.add(ToolBarResources.BUTTON_ID_MENU);
                break;
            }
            case SUBCATEGORY_ICON:
            case CATEGORY_ICON:
            case ACCOUNT_ICON:
            case CATEGORY_NEW:
            case ACCOUNT_EDIT:
            case ACCOUNT_NEW: {
                backButtonId = ToolBarResources.BUTTON_ID_CLOSE;
                buttons.add(ToolBarResources.BUTTON_ID_DONE);
                break;
            }
            // The done-with-icon variant shows the highlight drawable next to the Done text.
            case FILTER_TRANSACTIONS: {
                backButtonId = ToolBarResources.BUTTON_ID_CLOSE;
                buttons.add(ToolBarResources.BUTTON_ID_DONE_WITH_ICON);
                break;
            }
            // Remaining types get no buttons and a null title, leaving only an empty placeholder.
            default: {
                break;
            }
        }

        // No balance view, use simple view
        if (null == balanceViewType) {
            // Types without a balance view get the title placeholder, including search mode, where
            // it is added after the search field.
            contentView = new ContentPlaceholderView (getContext());
            addView(contentView, -1, -1);
        } else {
            // Show balance view
            balanceView = new ToolBarBalanceView(getContext());
            balanceView.set(balanceViewType);
            balanceView.setPadding(LayoutHelper.dpToPx[24], LayoutHelper.dpToPx[0], LayoutHelper.dpToPx[24], LayoutHelper.dpToPx[0]);
            // Wrap-content width with a fixed 52-size height; onLayout centres it horizontally.
            addView(balanceView, LayoutParams.WRAP_CONTENT, LayoutHelper.dpToPx[52]);
            balanceView.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    if (delegate != null) delegate.onBalanceClick();
                }
            });
        }
        // Create the primary button
        primaryView = null != backButtonId ? createButton(backButtonId, ToolBarResources.iconFor(backButtonId)) : null;

        // Create buttons
        secondaryViews.clear();
        // Trailing buttons are created in list order, skipping null results from hidden buttons.
        for (int i = 0; i < buttons.size(); i++) {
            final int id = buttons.get(i);
            final View btn = createButton(id, ToolBarResources.iconFor(id));
            if (null != btn)
                secondaryViews.add(btn);
        }
        // The first binding uses the header color for both background and foreground.
        updateTitleAndTint(AppSettings.Palette.headerSource, AppSettings.Palette.headerSource, animated);
        return true;
    }

    /**
     * Looks only at the leading button, then the trailing buttons in order, matching by view id;
     * it returns null for any ID that was not created for the current type.
     */
    private View findToolButton (int buttonID) {
        if (null != primaryView && primaryView.getId() == buttonID)
            return primaryView;
        for (int i = 0; i < secondaryViews.size(); ++i) {
            final View btn = secondaryViews.get(i);
            if (btn.getId() == buttonID)
                return btn;
        }
        return null;
    }

    /**
     * The cast throws for the Done and Premium IDs, which are MaterialButtons, so call this only
     * for icon-button IDs.
     */
    private ImageView findImageView (int buttonID) {
        return (ImageView) findToolButton(buttonID);
    }

    /**
     * Builds a copy of the current transaction filter with the new text, drops focus, turns search
     * mode off, and only then installs the filter, which triggers loading.
     */
    private static void submitSearch (final String text, final TextView view) {
        final AccountFilter filter = new AccountFilter(BudgetCore.getTransactionFilter());
        filter.setText(text);
        view.clearFocus();
        BudgetCore.setSearchMode(BudgetCore.SearchMode.NONE, true);
        // Trigger loading
        BudgetCore.setTransactionFilter(filter, true);
    }
    /**
     * Acts on the Done and Search IME actions only. The text is read at once and submitted in a
     * posted call, so the submission runs after the current event finishes. Returning false leaves
     * the default editor-action handling in place.
     */
    private static boolean onSearchAction (final TextView view, int i, KeyEvent event) {
        if ((EditorInfo.IME_ACTION_DONE == i || EditorInfo.IME_ACTION_SEARCH == i)) {
            final String text = view.getText().toString();
            AppUtils.runOnUiThreadDelayed(() -> submitSearch(text, view), 0L);
        }
        return false;
    }

    /**
     * Reads searchField when the delayed post runs, so it targets whichever field is current at
     * that moment.
     */
    private void showKeyboard () {
        AppUtils.showSoftInput(searchField);
    }

    public ToolBarType getType() {
        return type;
    }

    /**
     * Returns the menu button for types that have one, such as TRANSACTIONS_SELECTION and
     * CATEGORY_EDIT; otherwise, or when the delegate hides it, it returns null.
     */
    public View getButtonMore () {
        return findToolButton(ToolBarResources.BUTTON_ID_MENU);
    }

    /**
     * Places children manually: toolLeft and toolRight are cursors that move inward from 4-size
     * margins. The vertical center (padding2 + height) / 2 is always half the toolbar height; for
     * example, with a height of 128 and padding2 of 16, height is 112 and the center is 64.
     */
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        if (type == null) return;
        int width = right - left;
        int padding = LayoutHelper.dpToPx[4];
        int toolLeft = padding;
        int toolRight = width - padding;
        final int padding2 = LayoutHelper.dpToPx[8];
        final int height = bottom - top - padding2;

        // Set toolbar layout according to current language direction
        if (AppUtils.isRtl()) {
            // Main button
            if (primaryView != null) {
                // Shift the main button inward if a close button exists
                if (findToolButton(ToolBarResources.BUTTON_ID_CLOSE) != null) {
                    LayoutHelper.layoutView(primaryView, toolRight - LayoutHelper.dpToPx[4], (padding2 + height) / 2, 144);
                } else {
                    LayoutHelper.layoutView(primaryView, toolRight, (padding2 + height) / 2, 144);
                }
                // The end cursor moves past the leading button plus a 4-size gap, so the content
                // cannot overlap it.
                toolRight -= (primaryView.getMeasuredWidth() + LayoutHelper.dpToPx[4]);
            }
            // Secondary buttons
            if (secondaryViews.isEmpty()) {
                toolLeft += LayoutHelper.dpToPx[48];
            } else {
                // In right-to-left mode, trailing buttons run from the left edge rightward: the
                // end margin is added before placing each one, and its width plus start margin
                // after.
                for (int i = 0; i < secondaryViews.size(); ++i) {
                    View btn = secondaryViews.get(i);
                    Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) btn.getLayoutParams();
                    toolLeft += layoutParams.getMarginEnd();
                    LayoutHelper.layoutView(btn, toolLeft, (padding2 + height) / 2, 129);
                    toolLeft += btn.getMeasuredWidth() + layoutParams.getMarginStart();
                }
            }
            // A final 4-size gap separates the buttons from the content.
            toolLeft += LayoutHelper.dpToPx[4];
        } else {
            // Main button
            if (primaryView != null) {
                // Shift the main button inward if a close button exists
                if (findToolButton(ToolBarResources.BUTTON_ID_CLOSE) != null) {
                    LayoutHelper.layoutView(primaryView, toolLeft + LayoutHelper.dpToPx[4], (padding2 + height) / 2, 129);
                } else {
                    LayoutHelper.layoutView(primaryView, toolLeft, (padding2 + height) / 2, 129);
                }
                toolLeft += primaryView.getMeasuredWidth() + LayoutHelper.dpToPx[4];
            }
            // Secondary buttons
            if (secondaryViews.isEmpty()) {
                toolRight -= LayoutHelper.dpToPx[48];
            } else {
                // In left-to-right mode, trailing buttons run from the right edge leftward,
                // mirroring the right-to-left loop.
                for (int i = 0; i < secondaryViews.size(); ++i) {
                    View btn = secondaryViews.get(i);
                    Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) btn.getLayoutParams();
                    toolRight -= layoutParams.getMarginEnd();
                    LayoutHelper.layoutView(btn, toolRight, (padding2 + height) / 2, 144);
                    toolRight -= (btn.getMeasuredWidth() + layoutParams.getMarginStart());
                }
            }
            toolRight -= LayoutHelper.dpToPx[4];
        }

        // Align balance view
        if (balanceView != null && balanceView.getVisibility() == View.VISIBLE) {
            // The balance view is centred on the full width, ignoring the button cursors.
            LayoutHelper.layoutView(balanceView, width / 2, (padding2 + height) / 2, 192);
        }

        // Align content view
        if (contentView != null && contentView.getVisibility() == View.VISIBLE) {
            // The content fills the space between the cursors, inset by padding2 at top and
            // bottom; with a height of 128 and padding2 of 16 it spans 16 to 112.
            contentView.layout(toolLeft, padding2, toolRight, height);
        }
    }

    /**
     * Sums the width of the fixed parts (outer margins, buttons with their margins and gaps, or
     * the 48-size reserve) the same way onLayout spends it. What remains goes to the content view,
     * and the height is always the 64 entry, whatever the height spec says.
     */
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = LayoutHelper.dpToPx[4] * 2;
        // Twice the 8 entry, taken from the height given to the content view to match its top and
        // bottom insets in onLayout.
        int padding2 = LayoutHelper.dpToPx[8] * 2;

        // Main button
        if (primaryView != null) {
            measureChild(primaryView, widthMeasureSpec, heightMeasureSpec);
            width += primaryView.getMeasuredWidth() + LayoutHelper.dpToPx[4];
        }
        // Secondary buttons
        if (secondaryViews.isEmpty()) {
            width += LayoutHelper.dpToPx[48];
        } else {
            for (int i = 0; i < secondaryViews.size(); ++i) {
                final View btn = secondaryViews.get(i);
                final Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) btn.getLayoutParams();
                width += layoutParams.getMarginEnd() + layoutParams.getMarginStart();
                measureChild(btn, widthMeasureSpec, heightMeasureSpec);
                width += btn.getMeasuredWidth();
            }
        }
        width += LayoutHelper.dpToPx[4];

        // Measure content view
        if (contentView != null && contentView.getVisibility() == View.VISIBLE) {
            // The content gets the rest of the available width. In units where dpToPx[n] equals n,
            // a 48 leading button and one 48 trailing button with no margins leave widthSize − (8
            // + 52 + 48 + 4) = widthSize − 112.
            int cw = widthSize - width;
            measureChild(contentView, MeasureSpec.makeMeasureSpec(cw, widthMode), MeasureSpec.makeMeasureSpec(heightSize - padding2, heightMode));
            width += contentView.getMeasuredWidth();
        }
        // Measure balance view
        if (balanceView != null && balanceView.getVisibility() == View.VISIBLE) {
            // The balance view gets the remaining width plus 4, and that 4 is taken back when its
            // width is added.
            int cw = widthSize - width + LayoutHelper.dpToPx[4];
            measureChild(balanceView, MeasureSpec.makeMeasureSpec(cw, widthMode), heightMeasureSpec);
            width += balanceView.getMeasuredWidth() - LayoutHelper.dpToPx[4];
        }

        // The summed width is reconciled with the parent's constraint through resolveSize.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), LayoutHelper.dpToPx[64]);
    }

}
