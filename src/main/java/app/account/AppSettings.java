/*
 * Holds the app's settings as static state on top of TypefaceManager: theme mode and seed color,
 * the current page, the hint stage, stored versions, per-flag defaults and per-style font sizes.
 * readFrom loads the stored values and writeTo saves them. onEnabled then calls applyTheme, which
 * sets the display density and has Palette.refreshColors rebuild every static color from a tonal
 * palette seeded by getThemeColor. Screens read the Palette fields directly, so applyTheme,
 * setThemeColor, onDensityChanged and, at night, setBlackThemeColors recompute them and post a
 * PALETTE or THEME event. Events reach AppFlow.settingsObservable only while the settings are
 * enabled, except the ones isPersistedEvent lets through.
 */
package app.account;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AlertDialogLayout;
import androidx.appcompat.widget.DialogTitle;

import app.ui.AppUtils;
import app.ui.ColorScheme;
import app.ui.DensityManager;
import app.ui.ListenerRegistry;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;
import app.ui.TypefaceManager.TextStyle.FontWeight;
import app.ui.ViewStyles;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

import org.bravidor.moneyiq.R;

import colorutils.ColorMath;
import hct.HctColor;
import hct.TonalPalettes;
import app.account.Amount;

/**
 * The instance methods are the base-class hooks: flag defaults, style specs, persistence, enable
 * and disable. Everything the screens call is static, so this state is shared by the whole
 * process.
 */
public class AppSettings extends TypefaceManager implements DensityManager.DensityListener {

    //<editor-fold desc="Database scheme">
    public static final int VERSION_DB = 30;
    //</editor-fold>

    //<editor-fold desc="Visual options">
    public static boolean isNightMode () { return DensityManager.getDensity() == 1; }
    /**
     * Reads DISPLAY_BUDGET, whose default in defaultFlag is true. setCurrentPage checks the same
     * flag and keeps the budget page from being selected while it is off.
     */
    public static boolean isBudgetEnabled () { return isFlagSet(Flag.DISPLAY_BUDGET); }

    /**
     * Saved by ordinal under the "theme" key and restored through ThemeMode.values() in readFrom.
     * Reordering or removing constants therefore changes what stored settings mean, and a stored
     * index past the end throws.
     */
    public enum ThemeMode {
        LIGHT, DARK, DAY_NIGHT;
    }

    /**
     * Read from "ver_os" in readFrom; writeTo stores the running SDK level under that key.
     */
    private static int osVersion = 0;
    /**
     * Database scheme version read from "ver_db". It is zero when nothing was stored, so a first
     * run counts as outdated.
     */
    private static int dbVersion = 0;
    /**
     * Once true it stays true for the life of the process, because readFrom ORs the stored "rated"
     * value into it.
     */
    private static boolean rated = false;

    /**
     * True when the stored scheme differs from VERSION_DB. writeTo stores VERSION_DB, so after the
     * next save and load this reads false. onEnabled uses it to turn on the rate and
     * latest-changes dialogs.
     */
    public static boolean isDatabaseOutdated () { return dbVersion != AppSettings.VERSION_DB; }

    /**
     * Lazily resolves the seed color for refreshColors. Zero means not yet chosen, so the default
     * account's icon color is taken, or Palette.fallbackColor when there is no default account,
     * and then cached. A color whose int value is zero can never stay cached and is resolved again
     * on each call.
     */
    public static int getThemeColor () {
        if (themeColor == 0) {
            Account account = AccountManager.getDefaultAccount();
            themeColor = account == null ? Palette.fallbackColor : account.getIconColor();
        }
        return themeColor;
    }

    public static ThemeMode getTheme () { return theme; }

    /**
     * Used until readFrom loads the stored mode; applyTheme overwrites it on every call.
     */
    private static ThemeMode theme = ThemeMode.LIGHT;
    /**
     * Zero is the unresolved marker getThemeColor checks, so setThemeColor(0) falls back to the
     * account color again.
     */
    private static int themeColor = 0;
    /**
     * Saved by ordinal under "hints". readFrom restores it with this value as the default, so a
     * stored index outside HintStage throws.
     */
    private static HintStage hintStage = HintStage.ACCOUNTS;
    /**
     * Compared by identity in isHintActive. While it is null, isHintActive is true only for a null
     * argument.
     */
    private static HintStage activeHint = null;

    //</editor-fold>

    //<editor-fold desc="Flags">
    public enum Flag {
        /**
         * defaultFlag turns an index back into a flag with Flag.values(), and the constructor
         * passes Flag.values().length to the base class. A flag's position is therefore its index,
         * and inserting or reordering constants moves every later index.
         */
        _UNUSED0,

        FIRST_LAUNCH,
        SEND_ANALYTICS,
        REQUEST_SDCARD,
        TAGS_UPPERCASE,
        NOTIFICATIONS,
        REQUEST_SDCARD_2,
        DISPLAY_BUDGET,
        CALCULATOR_MATH,
        DATA_PREPARE_RESTORE_MERGER_BACKUP_WITH_MERGE_WITH_CLOUD,
        DATA_PREPARE_RESTORE_MERGER_BACKUP,
        PREMIUM_CONSUME_PURCHASE,
        PREMIUM_CONSUME_PURCHASES,
        IS_CURRENT_USER_ACTIVE_AND_VALID,
        USER_SUGGEST_ANONYM_TO_SIGN_IN,
        BUDGET_INCOMES_EXPANDED,
        BUDGET_EXPENSES_EXPANDED,
        RATE_APP_DIALOG,
        RATE_APP_DIALOG_ALT,
        SALES_CHECK_FIRST,
        LOCAL_USER_DATA,
        LATEST_CHANGES_DIALOG,
        THEME_BLACK_COLORS,
        FIRST_LAUNCH_AFTER_FIREBASE,
    }

    /**
     * Gives the value a flag has before anything is stored: the listed flags start true and every
     * other flag starts false, e.g. REQUEST_SDCARD and THEME_BLACK_COLORS. The default label is
     * written first but still applies only when no case matches. An index outside Flag.values()
     * throws ArrayIndexOutOfBoundsException.
     */
    @Override
    protected boolean defaultFlag(int fi) {
        switch (Flag.values()[fi]) {
            default:
            return false;
            case DISPLAY_BUDGET:
            case _UNUSED0:
            case FIRST_LAUNCH:
            case SEND_ANALYTICS:
            case TAGS_UPPERCASE:
            case NOTIFICATIONS:
            case CALCULATOR_MATH:
            case BUDGET_INCOMES_EXPANDED:
            case BUDGET_EXPENSES_EXPANDED:
            case LOCAL_USER_DATA:
            case RATE_APP_DIALOG:
            case RATE_APP_DIALOG_ALT:
            case SALES_CHECK_FIRST:
            case FIRST_LAUNCH_AFTER_FIREBASE:
            return true;
        }
    }
    //</editor-fold>

    //<editor-fold desc="TextStyle">
    public enum TextStyle {
        /**
         * configureSpec looks a style up by ordinal, and the constructor passes
         * TextStyle.values().length to the base class. Positions act as indexes here just as they
         * do for Flag.
         */
        TOOLBAR_TITLE,
        TOOLBAR_SUBTITLE,
        TOOLBAR_TABS,
        TOOLBAR_NAV,
        TOOLBAR_ACTION,
        TOOLBAR_BALANCE0,
        TOOLBAR_BALANCE0_CURRENCY,
        TOOLBAR_BALANCE1,
        TOOLBAR_BALANCE1_CURRENCY,

        CHART_PIE_PROGRESS,
        CHART_BAR_BALANCE,
        CHART_BAR_BALANCE_CURRENCY,

        BALANCE_VIEW_TITLE,
        HISTORY_LIST_DATE_DAY,
        HISTORY_LIST_DATE_MONTH,
        HISTORY_LIST_DATE_WEEKDAY,

        ICON_TITLE,
        ICON_BALANCE,
        ICON_BALANCE_CURRENCY,
        ICON_OVERSPENT,
        ICON_OVERSPENT_CURRENCY,


        LIST_HEADER0,
        LIST_HEADER1,
        LIST_HEADER2,
        LIST_TITLE0,
        LIST_TITLE1,
        LIST_VALUE0,
        LIST_VALUE1,
        LIST_VALUE2,
        LIST_TAG_MAIN,
        LIST_TAG,
        LIST_COMMENT0,
        LIST_COMMENT1,
        LIST_COMMENT2,
        LIST_COMMENT3,
        LIST_BALANCE0,
        LIST_BALANCE0_CURRENCY,
        LIST_BALANCE0M,
        LIST_BALANCE0M_CURRENCY,
        LIST_BALANCE1,
        LIST_BALANCE1_CURRENCY,
        LIST_BALANCE1M,
        LIST_BALANCE1M_CURRENCY,
        LIST_BALANCE2,
        LIST_BALANCE2_CURRENCY,
        LIST_BALANCE2M,
        LIST_BALANCE2M_CURRENCY,
        LIST_BALANCE3,
        LIST_BALANCE3_CURRENCY,
        LIST_BALANCE3M,
        LIST_BALANCE3M_CURRENCY,
        LIST_BALANCE4,
        LIST_BALANCE4_CURRENCY,

        BUTTON_CALCULATOR,
        BUTTON_PASSCODE,
        TRANSACTION_DAY,
        TRANSACTION_MONTH,
        TRANSACTION_EXPRESSION,
        TRANSACTION_EXPRESSION_CURRENCY,

        NAV_LIST_HEADER,
        NAV_LIST_TITLE,
        NAV_LIST_DESC,

        SPINNER_LIST_HEADER,
        SPINNER_LIST_TITLE,
        SPINNER_LIST_BALANCE,
        SPINNER_LIST_BALANCE_CURRENCY,
        SPINNER_LIST_DESCRIPTION,
        SPINNER_LIST_PROGRESS,
        SPINNER_LIST_SIMPLE,
        SPINNER_LIST_SIMPLE_SELECTED,

        BUTTON,

        PREMIUM_PRICE,
        PREMIUM_PRICE_CURRENCY,

        HEADLINE_00,
        HEADLINE_0,
        HEADLINE_1,
        HEADLINE_2,
        HEADLINE_3,
    }

    /**
     * Fills in one style's size and, for some styles, its weight or italic. size stays zero unless
     * a case sets it, and then the fallback at the end applies. Several cases omit break and fall
     * into the next one, so they share that case's size.
     */
    @Override
    protected void configureSpec(int si, TypefaceManager.TextStyle textStyle) {
        float size = 0;
        switch (TextStyle.values()[si]) {
            default:break;

            // No break: the calculator button gets LIGHT weight and then falls into HEADLINE_00,
            // taking size 28. HEADLINE_00 itself sets no weight.
            case BUTTON_CALCULATOR:
            textStyle.setWeight(FontWeight.LIGHT);
            case HEADLINE_00:
            size = 28;
            break;

            // Same fall-through: the expression currency gets LIGHT weight and takes HEADLINE_0's
            // size of 24.
            case TRANSACTION_EXPRESSION_CURRENCY:
            textStyle.setWeight(FontWeight.LIGHT);
            case HEADLINE_0:
            size = 24;
            break;

            case HEADLINE_1:
            size = 22;
            break;

            case HEADLINE_2:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 20;
            break;

            // Grouped labels share every setting, so HEADLINE_3 and LIST_BALANCE1M are both MEDIUM
            // at 18.
            case HEADLINE_3:
            case LIST_BALANCE1M:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 18;
            break;

            case TOOLBAR_TITLE:
            size = 20;
            break;

            case TOOLBAR_SUBTITLE:
            size = 16;
            break;

            case TOOLBAR_TABS:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 14;
            break;

            case TOOLBAR_NAV:
            size = 14;
            break;

            case TOOLBAR_ACTION:
            size = 11;
            break;

            case TOOLBAR_BALANCE0:
            size = 26;
            break;

            case TOOLBAR_BALANCE0_CURRENCY:
            textStyle.setWeight(FontWeight.LIGHT);
            size = 22;
            break;

            case TOOLBAR_BALANCE1:
            size = 22;
            break;

            case TOOLBAR_BALANCE1_CURRENCY:
            textStyle.setWeight(FontWeight.LIGHT);
            size = 18;
            break;


            case CHART_PIE_PROGRESS:
            textStyle.setWeight(FontWeight.MEDIUM);
            textStyle.setItalic(true);
            size = 16;
            break;

            case CHART_BAR_BALANCE:
            size = 21;
            break;

            case CHART_BAR_BALANCE_CURRENCY:
            textStyle.setWeight(FontWeight.LIGHT);
            size = 17;
            break;

            case HISTORY_LIST_DATE_MONTH:
            case ICON_OVERSPENT:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 12;
            break;

            case BALANCE_VIEW_TITLE:
            size = 12;
            break;

            case HISTORY_LIST_DATE_DAY:
            textStyle.setWeight(FontWeight.LIGHT);
            size = 30;
            break;

            case HISTORY_LIST_DATE_WEEKDAY:
            case ICON_OVERSPENT_CURRENCY:
            size = 10;
            break;


            case ICON_TITLE:
            size = 14;
            break;

            case ICON_BALANCE:
            textStyle.setWeight(FontWeight.BOLD);
            size = 13;
            break;

            case ICON_BALANCE_CURRENCY:
            size = 11;
            break;


            case LIST_HEADER0:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 17;
            break;

            case LIST_HEADER1:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 16;
            break;

            case LIST_HEADER2:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 15;
            break;

            case LIST_TITLE0:
            size = 17;
            break;

            case LIST_VALUE0:
            case LIST_TITLE1:
            size = 16;
            break;

            case LIST_VALUE1:
            size = 15;
            break;

            case LIST_VALUE2:
            size = 14;
            break;

            case LIST_TAG:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 13;
            break;

            case LIST_COMMENT0:
            textStyle.setItalic(true);
            size = 16;
            break;

            case LIST_COMMENT1:
            textStyle.setItalic(true);
            size = 15;
            break;

            case LIST_COMMENT2:
            textStyle.setItalic(true);
            size = 14;
            break;

            case LIST_COMMENT3:
            textStyle.setItalic(true);
            size = 13;
            break;

            case LIST_BALANCE0M:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 19;
            break;

            case LIST_BALANCE0:
            size = 19;
            break;

            case LIST_BALANCE0_CURRENCY:
            textStyle.setWeight(FontWeight.LIGHT);
            size = 16;
            break;

            case LIST_BALANCE0M_CURRENCY:
            size = 16;
            break;

            case LIST_BALANCE1M_CURRENCY:
            size = 16;
            break;

            case LIST_BALANCE1_CURRENCY:
            textStyle.setWeight(FontWeight.LIGHT);
            size = 16;
            break;

            case LIST_BALANCE2:
            size = 16;
            break;

            case LIST_BALANCE2M:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 16;
            break;

            case LIST_BALANCE1:
            size = 18;
            break;

            case LIST_BALANCE2_CURRENCY:
            textStyle.setWeight(FontWeight.LIGHT);
            size = 14;
            break;

            case LIST_BALANCE2M_CURRENCY:
            size = 14;
            break;

            case LIST_BALANCE3:
            case PREMIUM_PRICE_CURRENCY:
            size = 15;
            break;

            case LIST_BALANCE3_CURRENCY:
            textStyle.setWeight(FontWeight.LIGHT);
            size = 13;
            break;

            case LIST_BALANCE3M:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 15;
            break;

            case LIST_BALANCE3M_CURRENCY:
            textStyle.setWeight(FontWeight.LIGHT);
            size = 13;
            break;

            case LIST_BALANCE4:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 14;
            break;

            case LIST_BALANCE4_CURRENCY:
            textStyle.setWeight(FontWeight.LIGHT);
            size = 12;
            break;

            case BUTTON_PASSCODE:
            textStyle.setWeight(FontWeight.LIGHT);
            size = 32;
            break;

            case TRANSACTION_MONTH:
            textStyle.setWeight(FontWeight.BOLD);
            size = 12;
            break;

            case TRANSACTION_DAY:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 22;
            break;

            case TRANSACTION_EXPRESSION:
            size = 30;
            break;

            case NAV_LIST_HEADER:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 14;
            break;

            case NAV_LIST_TITLE:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 14;
            break;

            case NAV_LIST_DESC:
            size = 14;
            break;

            case SPINNER_LIST_HEADER:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 14;
            break;

            case SPINNER_LIST_TITLE:
            size = 15;
            break;

            case SPINNER_LIST_BALANCE:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 15;
            break;

            case SPINNER_LIST_BALANCE_CURRENCY:
            size = 13;
            break;

            case SPINNER_LIST_DESCRIPTION:
            size = 13;
            break;

            case BUTTON:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 14;
            break;

            case SPINNER_LIST_PROGRESS:
            size = 14;
            break;

            case SPINNER_LIST_SIMPLE:
            size = 16;
            break;

            case PREMIUM_PRICE:
            textStyle.setWeight(FontWeight.BOLD);
            size = 17;
            break;

            case SPINNER_LIST_SIMPLE_SELECTED:
            textStyle.setWeight(FontWeight.MEDIUM);
            size = 16;
            break;


        }
        // LIST_TAG_MAIN is the only style without a case. It falls back to size 8, with no weight
        // or italic set here.
        textStyle.setSize(size != 0 ? size : 8);
    }
    //</editor-fold>

    //<editor-fold desc="Settings page">
    public enum Page {
        /**
         * Navigation pages. getPageIcon and getPageTitle map each one to resources, and
         * setCurrentPage swaps BUDGET for CATEGORIES while the budget flag is off.
         */
        ACCOUNTS,
        CATEGORIES,
        OVERVIEW,
        TRANSACTIONS,
        BUDGET,
    }

    /**
     * Starts at CATEGORIES and changes only through setCurrentPage.
     */
    public static Page getCurrentPage () { return currentPage; }

    /**
     * Returns the drawable for a page in its selected (_1) or unselected (_0) state.
     */
    public static int getPageIcon (Page p, boolean selected) {
        switch (p) {
            case ACCOUNTS:
            return selected ? R.drawable.nav_accounts_1 : R.drawable.nav_accounts_0;
            case CATEGORIES:
            return selected ? R.drawable.nav_categories_1 : R.drawable.nav_categories_0;
            case TRANSACTIONS:
            return selected ? R.drawable.nav_history_1 : R.drawable.nav_history_0;
            case BUDGET:
            return selected ? R.drawable.nav_budget_1 : R.drawable.nav_budget_0;
            case OVERVIEW:
            return selected ? R.drawable.nav_overview_1 : R.drawable.nav_overview_0;
        }
        // Reached only if Page gains a constant that this switch does not list. A null page throws
        // NullPointerException at the switch instead.
        throw new IncompatibleClassChangeError();
    }

    /**
     * Resolves the page's string through AppUtils.getStringOrNull. res stays 0 only for a constant
     * the switch does not list.
     */
    public static String getPageTitle (Page p) {
        int res = 0;
        switch (p) {
            case ACCOUNTS:
            res = R.string.account_header_regular;
            break;
            case CATEGORIES:
            res = R.string.transaction_categories;
            break;
            case TRANSACTIONS:
            res = R.string.ui_page_history;
            break;
            case BUDGET:
            res = R.string.wizard_page_budget;
            break;
            case OVERVIEW:
            res = R.string.ui_page_overview;
            break;
        }
        return AppUtils.getStringOrNull(res);
    }

    private static Page currentPage = Page.CATEGORIES;
    //</editor-fold>

    //<editor-fold desc="Language">
    private static final ArrayList<Pair<String,Integer>> languages = new ArrayList<>();

    /**
     * Returns the shared list itself, so a caller's changes show in getLanguageName and in later
     * calls. The constructor clears and refills it.
     */
    public static ArrayList<Pair<String,Integer>> getLanguages () { return languages; }

    /**
     * Maps a theme mode to its label. DAY_NIGHT reuses the lang_default string, the same label
     * getLanguageName falls back to.
     */
    public static String getThemeName (ThemeMode m) {
        int res = 0;
        switch (m) {
            case LIGHT:
            res = R.string.prefs_theme_light;
            break;
            case DARK:
            res = R.string.prefs_theme_dark;
            break;
            case DAY_NIGHT:
            res = R.string.lang_default;
            break;
        }
        return AppUtils.getStringOrNull(res);
    }

    /**
     * Walks the list from the end and returns the label of the first entry whose code matches
     * getCurrentFont() under TextUtils.equals. If nothing matches, the lang_default label comes
     * back. E.g. a current value of "de_DE" yields the R.string.lang_de text.
     */
    public static String getLanguageName () {
        for (int i = languages.size(); --i >= 0; ) {
            if (TextUtils.equals(languages.get(i).first,getCurrentFont())) {
                return AppUtils.getStringOrNull(languages.get(i).second);
            }
        }
        return AppUtils.getStringOrNull(R.string.lang_default);
    }
    //</editor-fold>

    //<editor-fold desc="Color palette">
    public abstract static class Palette {
        // Tonal roles derived from the theme color
        public static int
                background, onBackground, surfaceDim, shadow, scrim,
                primary, onPrimary, primaryContainer, onPrimaryContainer,
                primaryFixed, onPrimaryFixed, onPrimaryFixedVariant, primaryFixedDim,
                secondary, onSecondary, secondaryContainer, onSecondaryContainer,
                secondaryFixed, onSecondaryFixed, onSecondaryFixedVariant, secondaryFixedDim,
                tertiary, onTertiary, tertiaryContainer, onTertiaryContainer,
                error, onError, errorContainer, onErrorContainer,
                outline, outlineVariant,
                surface, surfaceBright, onSurface, surfaceVariant, onSurfaceVariant,
                surfaceContainerHighest, surfaceContainerHigh, surfaceContainer,
                surfaceContainerLow, surfaceContainerLowest,
                inverseSurface, inverseOnSurface, surfaceTint;

        // Fixed and derived colors
        public static int
                expenseColor, incomeColor, savingsColor, neutralColor, emptyColor,
                alertColor, warningColor, inactiveColor, overlayColor,
                expenseAccentColor, savingsAccentColor, incomeAccentColor,
                windowBackground, pressedColor, rippleColor, textColor,
                secondaryTextColor, secondaryTextColorMuted, secondaryTextColorHalf,
                cardColor, iconColor, iconColorMuted,
                badgeColor, onBadgeColor, onBadgeColorMuted,
                whiteColor, whiteColorMuted,
                dividerColor, dividerColorMuted, dividerColorLight,
                accentPressedColor, whitePressedColor;

        // Roles named for where the screens use them, computed in refreshColors like the rest
        public static int
                statusBarTone, colorNone, colorNoneDim,
                accentPrimary, accentSecondary, accentQuaternary, accentDark, fabBackground,
                balanceColorDim, balanceColorMute, incomeColorDim,
                headerTintAlt, headerSource, headerTint, headerTintDim, headerTintFaint, headerTone,
                tertiaryDim, secondaryDim, primaryFaint,
                dialogTitleColor, listValueColor, listTitleColor, listSubtitleColor,
                toolbarTitleColor, toolbarTextColor, bannerForeground, hintColor,
                listDivider, listDividerAlt, chipRippleColor, dimmedDialog,
                chartColor, trackColor, overspentColor, actionBackground;

        // Gradient colours of the premium and accept buttons, drawn under colorNone content
        public static int[] palettePrimary;

        /**
         * Built by refreshColors from dividerColorMuted and shared by every drawBackdrop call,
         * which changes its alpha and bounds in place. It is null until refreshColors has run
         * once.
         */
        public static ColorDrawable dividerDrawable;

        /**
         * Two fixed ARGB colors that refreshColors never touches, so they do not follow the theme.
         */
        public static final int[] pairColors = new int[] {
                0xFFEB6E54, 0xFFEB4F7F
        };



        /**
         * Three rows of five fixed ARGB colors; like pairColors, they stay outside refreshColors.
         */
        public static final int[][] colorPresets = new int[][] {
                new int[] {
                        0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF5AC8FA
                },
                new int[] {
                        0xFF00BCD4, 0xFF009688, 0xFF4CD964, 0xFF8BC34A, 0xFFCDDC39
                },
                new int[] {
                        0xFFFFC107, 0xFFFF9800, 0xFFF44336, 0xFFFF2D55, 0xFF795548
                },
        };


        /**
         * Third color of the first preset row, used by getThemeColor when there is no default
         * account.
         */
        public static final int fallbackColor = colorPresets[0][2];

        // Harmonizes the color towards the primary color
        public static int toContrast (int c) {
            // A color equal to primary comes back unchanged. Any other color goes through
            // ColorMath.blend, so feeding a result back in blends it again unless it came out
            // equal to primary.
            return c != primary ? ColorMath.blend(c,primary) : c;
        }

        /**
         * Same color at a tenth of its alpha via ColorScheme.withAlphaFraction. Dialog button
         * ripples and rippleColor are built from it.
         */
        public static int getPressedColor (int c) {
            return ColorScheme.withAlphaFraction(c,0.1f);
        }

        /**
         * Picks the base color for a transaction type: TRANSFER gives neutralColor, EXPENSE gives
         * expenseColor, any other type gives incomeColor, and null gives emptyColor. The result is
         * blended with primary once. When flat is false, the blended value goes through toContrast
         * a second time and moves further toward primary.
         */
        public static int getTransactionColor (Transaction.TransactionType k, boolean flat) {
            int res = emptyColor;
            if (k != null) {
                res = k == Transaction.TransactionType.TRANSFER ? neutralColor :
                      k == Transaction.TransactionType.EXPENSE ? expenseColor : incomeColor;
            }
            res = toContrast(res);
            return !flat ? toContrast(res) : res;
        }

        /**
         * Colors a balance by sign, checked through CommonUtils in order: null gives neutralColor,
         * zero gives emptyColor, negative gives expenseColor and anything else gives incomeColor.
         * flat works as it does in getTransactionColor.
         */
        public static int getAccountColor (Amount b, boolean flat) {
            int res = neutralColor;
            if (b != null) {
                res = CommonUtils.isZero(b) ? emptyColor :
                      CommonUtils.isNegative(b) ? expenseColor : incomeColor;
            }
            res = toContrast(res);
            return !flat ? toContrast(res) : res;
        }

        /**
         * SAVINGS and EXPENSES map to their own colors; anything else, null included, maps to
         * incomeColor. flat works as it does in getTransactionColor.
         */
        public static int getBudgetColor (BudgetCore.SummaryType st, boolean flat) {
            int res = st == BudgetCore.SummaryType.SAVINGS ? savingsColor :
                      st == BudgetCore.SummaryType.EXPENSES ? expenseColor : incomeColor;
            res = toContrast(res);
            return !flat ? toContrast(res) : res;
        }

        /**
         * Uses fraction 0.5 where getPressedColor uses 0.1; both go through
         * ColorScheme.withAlphaFraction.
         */
        public static int halfBlend (int color) {
            return ColorScheme.withAlphaFraction(color,0.5f);
        }

        /**
         * Runs from the show listener that styleDialog installs, because AlertDialog buttons are
         * created only once the dialog is shown. Each lookup is guarded by instanceof, so a view
         * that is absent (null) or of another class is left alone.
         */
        private static void styleDialogButtons (AlertDialog dialog, DialogInterface d) {
            if (null != dialog.getWindow()) {
                // The window background becomes a rounded shape in the surface color, with a 28dp
                // radius taken from the dpToPx table.
                dialog.getWindow().setBackgroundDrawable(ViewStyles.createRoundedDrawable(surface,LayoutHelper.dpToPx[28]));
            }
            View b;

            // The positive button is filled with secondaryContainer. The negative and neutral
            // buttons below keep their background and only take primary text and ripple. All three
            // get 24dp side padding and the BUTTON style.
            if ((b = dialog.getButton(AlertDialog.BUTTON_POSITIVE)) instanceof MaterialButton) {
                final MaterialButton btn = (MaterialButton)b;
                final int padding = LayoutHelper.dpToPx[24];
                btn.setPadding(padding,0,padding,0);
                btn.setBackgroundColor(secondaryContainer);
                btn.setTextColor(onSecondaryContainer);
                btn.setRippleColor(ColorStateList.valueOf(getPressedColor(onSecondaryContainer)));
                LayoutHelper.applyTextAppearance(btn,btn.getGravity(),TextStyle.BUTTON);
            }
            if ((b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)) instanceof MaterialButton) {
                final MaterialButton btn = (MaterialButton)b;
                final int padding = LayoutHelper.dpToPx[24];
                btn.setPadding(padding,0,padding,0);
                btn.setTextColor(primary);
                btn.setRippleColor(ColorStateList.valueOf(getPressedColor(primary)));
                LayoutHelper.applyTextAppearance(btn,btn.getGravity(),TextStyle.BUTTON);
            }
            if ((b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)) instanceof MaterialButton) {
                final MaterialButton btn = (MaterialButton)b;
                final int padding = LayoutHelper.dpToPx[24];
                btn.setPadding(padding,0,padding,0);
                btn.setTextColor(primary);
                btn.setRippleColor(ColorStateList.valueOf(getPressedColor(primary)));
                LayoutHelper.applyTextAppearance(btn,btn.getGravity(),TextStyle.BUTTON);
            }
            // Tints the dialog icon with secondary using SRC_IN, so only the icon's alpha shape
            // remains and its own colors are replaced.
            if ((b = dialog.findViewById(android.R.id.icon)) instanceof ImageView) {
                ((ImageView)b).setColorFilter(secondary, PorterDuff.Mode.SRC_IN);
            }
            // The title uses onSurface in the HEADLINE_0 style; the local named btn holds
            // whichever view was found.
            if ((b = dialog.findViewById(R.id.alertTitle)) instanceof DialogTitle) {
                final DialogTitle btn = (DialogTitle)b;
                btn.setTextColor(onSurface);
                LayoutHelper.applyTextAppearance(btn,btn.getGravity(),TextStyle.HEADLINE_0);
            }
            // Sets only 8dp vertical padding on the root panel, which also sets its horizontal
            // padding to zero.
            if ((b = dialog.findViewById(R.id.parentPanel)) instanceof AlertDialogLayout) {
                final AlertDialogLayout btn = (AlertDialogLayout)b;
                final int padding = LayoutHelper.dpToPx[8];
                btn.setPadding(0,padding,0,padding);
            }
            // Message text uses onSurfaceVariant in the LIST_VALUE2 style.
            if ((b = dialog.findViewById(android.R.id.message)) instanceof TextView) {
                final TextView btn = (TextView)b;
                btn.setTextColor(onSurfaceVariant);
                LayoutHelper.applyTextAppearance(btn,btn.getGravity(),TextStyle.LIST_VALUE2);
            }
        }

        /**
         * Returns the same dialog so calls can be chained. Colors are read each time the dialog is
         * shown, so a palette change in between is picked up. Any show listener set earlier is
         * replaced.
         */
        public static AlertDialog styleDialog (AlertDialog dlg) {
            dlg.setOnShowListener(d -> styleDialogButtons(dlg,d));
            return dlg;
        }

        // Keeps the tone of the color within a readable range for the current theme
        public static int adjustTone (int colorInt, boolean darker) {
            // Converts the color to HCT and clamps only its tone. At night, tones below 46 (23
            // when darker) rise to that floor and tones above 84 drop to 84. By day, tones above
            // 86 drop to 86 and tones below 20 rise to 20. E.g. at night a tone of 30 becomes 46,
            // or stays 30 when darker; by day a tone of 92 becomes 86.
            HctColor color = HctColor.fromInt(colorInt);
            if (AppSettings.isNightMode()) {
                if (color.getTone() < (darker ? 23 : 46)) {
                    color.setTone(darker ? 23 : 46);
                }
                else if (color.getTone() > 84) {
                    color.setTone(84);
                }
            }
            else {
                if (color.getTone() > 86) {
                    color.setTone(86);
                }
                else if (color.getTone() < 20) {
                    color.setTone(20);
                }
            }
            return color.toInt();
        }

        public static void drawBackdrop (Canvas c, View v, int l, int r, int t, int gravity) {
            // Scales the view's alpha from 0..1 to 0..255, e.g. 0.5 gives round(127.5) = 128. A
            // fully transparent view draws nothing.
            int a = Math.round(v.getAlpha() * 0xff);
            if (a != 0) {
                dividerDrawable.setAlpha(a);
                // Draws a 1dp line. With TOP gravity it starts at t and runs down; with any other
                // gravity it ends at t and sits just above that edge. Both positions follow the
                // view's translationY.
                int tp = gravity != Gravity.TOP ? t - LayoutHelper.dpToPx[1] : t;
                dividerDrawable.setBounds(l,Math.round(v.getTranslationY() + tp),r,Math.round(v.getTranslationY() + tp + LayoutHelper.dpToPx[1]));
                dividerDrawable.draw(c);
                // Resets the shared drawable's alpha so later draws start from opaque.
                dividerDrawable.setAlpha(0xff);
            }
        }

        /**
         * Recomputes every Palette field from getThemeColor and the current night state,
         * overwriting the static values in place. Views keep the ints they already read until they
         * read again, and each caller in this class follows this call with a PALETTE or THEME
         * event. It has to run before the first drawBackdrop.
         */
        public static void refreshColors () {
            final TonalPalettes p = TonalPalettes.fromSeed(getThemeColor());
            if (AppSettings.isNightMode()) {
                // Black colors use the darkest tones, otherwise tones are shifted up
                final boolean blackColors = AppSettings.isFlagSet(Flag.THEME_BLACK_COLORS);
                // At night, dark roles add lowShift to their tone index and light roles add
                // highShift. E.g. without black colors, background uses tone 14 instead of 6 and
                // onBackground uses 93 instead of 90. With THEME_BLACK_COLORS both shifts are
                // zero.
                final int lowShift = blackColors ? 0 : 8;
                final int highShift = blackColors ? 0 : 3;

                background = p.neutral.colorAt(lowShift + 6);
                onBackground = p.neutral.colorAt(highShift + 90);
                surfaceDim = p.neutral.colorAt(lowShift + 6);
                // shadow and scrim use tone 0 in both modes and are not shifted.
                shadow = p.neutral.colorAt(0);
                scrim = p.neutral.colorAt(0);

                primary = p.primary.colorAt(highShift + 80);
                onPrimary = p.primary.colorAt(lowShift + 20);
                primaryContainer = p.primary.colorAt(lowShift + 30);
                onPrimaryContainer = p.primary.colorAt(highShift + 90);
                primaryFixed = p.primary.colorAt(highShift + 90);
                onPrimaryFixed = p.primary.colorAt(lowShift + 20);
                onPrimaryFixedVariant = p.primary.colorAt(lowShift + 30);
                primaryFixedDim = p.primary.colorAt(highShift + 80);

                secondary = p.secondary.colorAt(highShift + 80);
                onSecondary = p.secondary.colorAt(lowShift + 20);
                secondaryContainer = p.secondary.colorAt(lowShift + 30);
                onSecondaryContainer = p.secondary.colorAt(highShift + 90);
                secondaryFixed = p.secondary.colorAt(highShift + 90);
                onSecondaryFixed = p.secondary.colorAt(lowShift + 20);
                onSecondaryFixedVariant = p.secondary.colorAt(lowShift + 30);
                secondaryFixedDim = p.secondary.colorAt(highShift + 80);

                tertiary = p.tertiary.colorAt(highShift + 80);
                onTertiary = p.tertiary.colorAt(lowShift + 20);
                tertiaryContainer = p.tertiary.colorAt(lowShift + 30);
                onTertiaryContainer = p.tertiary.colorAt(highShift + 90);

                error = p.error.colorAt(highShift + 80);
                onError = p.error.colorAt(lowShift + 20);
                errorContainer = p.error.colorAt(lowShift + 30);
                onErrorContainer = p.error.colorAt(highShift + 90);

                outline = p.neutralVariant.colorAt(highShift + 60);
                outlineVariant = p.neutralVariant.colorAt(lowShift + 30);
                surface = p.neutral.colorAt(lowShift + 6);
                surfaceBright = p.neutral.colorAt(lowShift + 24);
                onSurface = p.neutral.colorAt(highShift + 90);
                surfaceVariant = p.neutralVariant.colorAt(lowShift + 30);
                onSurfaceVariant = p.neutralVariant.colorAt(highShift + 80);
                surfaceContainerHighest = p.neutral.colorAt(lowShift + 22);
                surfaceContainerHigh = p.neutral.colorAt(lowShift + 17);
                surfaceContainer = p.neutral.colorAt(lowShift + 12);
                surfaceContainerLow = p.neutral.colorAt(lowShift + 10);
                surfaceContainerLowest = p.neutral.colorAt(lowShift + 4);
                inverseSurface = p.neutral.colorAt(highShift + 90);
                inverseOnSurface = p.neutral.colorAt(lowShift + 20);
                surfaceTint = p.primary.colorAt(highShift + 80);

                // Status colors are fixed ARGB values, not palette tones. The night and day
                // branches differ only in neutralColor, emptyColor and overlayColor.
                expenseColor = 0xFFED5565;
                incomeColor = 0xFF00B47C;
                savingsColor = 0xFFF9A825;
                neutralColor = 0xFF95989C;
                emptyColor = 0xFF95989C;
                alertColor = 0xFFF44336;
                warningColor = 0xFFFBC016;
                inactiveColor = 0xFF9E9E9E;
                overlayColor = 0x10FFFFFF;

                // Title text in the tertiary hue, light enough to read on the dark surfaces
                tertiaryDim = p.tertiary.colorAt(highShift + 87);
                // Amounts and dates in the secondary hue, one step below secondary
                headerTint = p.secondary.colorAt(highShift + 77);
                // Icons and side texts: a lighter neutral-variant tone than onSurfaceVariant
                headerTone = p.neutralVariant.colorAt(highShift + 72);
                // Content on tone fills: fills are light at night (adjustTone keeps 46..84), so
                // it is the dark background tone
                colorNone = background;
                // A light gradient, under colorNone content
                palettePrimary = new int[] {p.primary.colorAt(highShift + 80), p.primary.colorAt(highShift + 70)};
            }
            else {
                // Day tones are fixed, with no shifts: background and surface at 98, containers
                // between 90 and 100, and main content at 10.
                background = p.neutral.colorAt(98);
                onBackground = p.neutral.colorAt(10);
                surfaceDim = p.neutral.colorAt(87);
                shadow = p.neutral.colorAt(0);
                scrim = p.neutral.colorAt(0);

                primary = p.primary.colorAt(40);
                onPrimary = p.primary.colorAt(100);
                primaryContainer = p.primary.colorAt(90);
                onPrimaryContainer = p.primary.colorAt(10);
                primaryFixed = p.primary.colorAt(90);
                onPrimaryFixed = p.primary.colorAt(20);
                onPrimaryFixedVariant = p.primary.colorAt(30);
                primaryFixedDim = p.primary.colorAt(80);

                secondary = p.secondary.colorAt(40);
                onSecondary = p.secondary.colorAt(100);
                secondaryContainer = p.secondary.colorAt(90);
                onSecondaryContainer = p.secondary.colorAt(10);
                secondaryFixed = p.secondary.colorAt(90);
                onSecondaryFixed = p.secondary.colorAt(20);
                onSecondaryFixedVariant = p.secondary.colorAt(30);
                secondaryFixedDim = p.secondary.colorAt(80);

                tertiary = p.tertiary.colorAt(40);
                onTertiary = p.tertiary.colorAt(100);
                tertiaryContainer = p.tertiary.colorAt(90);
                onTertiaryContainer = p.tertiary.colorAt(10);

                error = p.error.colorAt(40);
                onError = p.error.colorAt(100);
                errorContainer = p.error.colorAt(90);
                onErrorContainer = p.error.colorAt(10);

                outline = p.neutralVariant.colorAt(50);
                outlineVariant = p.neutralVariant.colorAt(80);
                surface = p.neutral.colorAt(98);
                surfaceBright = p.neutral.colorAt(98);
                onSurface = p.neutral.colorAt(10);
                surfaceVariant = p.neutralVariant.colorAt(90);
                onSurfaceVariant = p.neutralVariant.colorAt(30);
                surfaceContainerHighest = p.neutral.colorAt(90);
                surfaceContainerHigh = p.neutral.colorAt(92);
                surfaceContainer = p.neutral.colorAt(94);
                surfaceContainerLow = p.neutral.colorAt(96);
                surfaceContainerLowest = p.neutral.colorAt(100);
                inverseSurface = p.neutral.colorAt(20);
                inverseOnSurface = p.neutral.colorAt(95);
                surfaceTint = p.primary.colorAt(40);

                expenseColor = 0xFFED5565;
                incomeColor = 0xFF00B47C;
                savingsColor = 0xFFF9A825;
                neutralColor = 0xFF757575;
                emptyColor = 0xFFA0A0A0;
                alertColor = 0xFFF44336;
                warningColor = 0xFFFBC016;
                inactiveColor = 0xFF9E9E9E;
                overlayColor = 0x10000000;

                tertiaryDim = p.tertiary.colorAt(20);
                headerTint = p.secondary.colorAt(30);
                headerTone = p.neutralVariant.colorAt(40);
                // Content on tone fills: dark by day too, as most fills (account and category
                // colours, tones 20..86 after adjustTone) read better with dark content than
                // with white
                colorNone = onBackground;
                palettePrimary = new int[] {p.primary.colorAt(80), p.primary.colorAt(70)};
            }

            // Everything from here on is derived from roles set in whichever branch ran, so this
            // block must stay after the if/else.
            windowBackground = surface;
            pressedColor = ColorScheme.withAlphaFraction(onSurface,0.1f);
            rippleColor = getPressedColor(onSurface);
            textColor = onSurface;

            secondaryTextColor = onSurfaceVariant;
            secondaryTextColorMuted = ColorScheme.withAlphaFraction(secondaryTextColor,0.75f);
            secondaryTextColorHalf = ColorScheme.withAlphaFraction(secondaryTextColor,0.5f);

            cardColor = surfaceContainer;
            iconColor = onSurfaceVariant;
            iconColorMuted = ColorScheme.withAlphaFraction(iconColor,0.618f);

            badgeColor = secondaryContainer;
            onBadgeColor = onSecondaryContainer;
            onBadgeColorMuted = ColorScheme.withAlphaFraction(onBadgeColor,0.618f);

            whiteColor = 0xFFFFFFFF;
            whiteColorMuted = ColorScheme.withAlphaFraction(0xFFFFFFFF,0.618f);

            dividerColor = outlineVariant;
            dividerColorMuted = ColorScheme.withAlphaFraction(dividerColor,0.75f);
            dividerColorLight = ColorScheme.withAlphaFraction(outlineVariant,0.62f);

            expenseAccentColor = expenseColor;
            savingsAccentColor = savingsColor;
            incomeAccentColor = incomeColor;

            accentPressedColor = ColorScheme.withAlphaFraction(secondary,0.1f);
            whitePressedColor = ColorScheme.withAlphaFraction(whiteColor,0.1f);

            // Page, list and sheet backgrounds: the surface the status bar sits on
            statusBarTone = surface;
            // colorNone was set in the branch, so colorNoneDim and the ripples built from it
            // follow the mode: the background tone at night, onBackground by day.
            colorNoneDim = ColorScheme.withAlphaFraction(colorNone,0.7f);
            // The accent pair: filled accent and the content drawn on it
            accentPrimary = primary;
            accentSecondary = onPrimary;
            fabBackground = primaryContainer;
            accentQuaternary = onPrimaryContainer;
            // Selected options and the navigation indicator, with their content
            balanceColorDim = secondaryContainer;
            balanceColorMute = onSecondaryContainer;
            accentDark = ColorScheme.withAlphaFraction(onSecondaryContainer,0.75f);
            incomeColorDim = ColorScheme.withAlphaFraction(incomeColor,0.15f);
            // Bars, sheets and cards, and the text on them
            headerTintAlt = surfaceContainer;
            headerSource = onSurface;
            headerTintFaint = ColorScheme.withAlphaFraction(headerTint,0.75f);
            headerTintDim = ColorScheme.withAlphaFraction(headerTint,0.5f);
            secondaryDim = ColorScheme.withAlphaFraction(secondary,0.12f);
            primaryFaint = ColorScheme.withAlphaFraction(primary,0.24f);
            dialogTitleColor = onSurface;
            listValueColor = onSurfaceVariant;
            listTitleColor = surfaceContainerHighest;
            listSubtitleColor = surfaceContainer;
            toolbarTitleColor = outline;
            toolbarTextColor = outline;
            bannerForeground = onSurfaceVariant;
            hintColor = ColorScheme.withAlphaFraction(onSurfaceVariant,0.62f);
            // Ripples over surfaces, over tone fills and over filled chips
            listDivider = ColorScheme.withAlphaFraction(outline,0.3f);
            listDividerAlt = ColorScheme.withAlphaFraction(colorNone,0.3f);
            chipRippleColor = getPressedColor(colorNone);
            dimmedDialog = ColorScheme.withAlphaFraction(scrim,0.32f);
            chartColor = outlineVariant;
            trackColor = surfaceContainerHighest;
            overspentColor = error;
            actionBackground = surfaceContainerLow;
            // A new drawable on each call, so drawBackdrop always uses the current divider color;
            // a reference taken earlier keeps the old color.
            dividerDrawable = new ColorDrawable(dividerColorMuted);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Event">
    @SuppressWarnings("unused")
    public enum Event {
        /**
         * Constants are sent through fireEvent, notifyWithValue or fireEventWithData. The ones
         * named in isPersistedEvent go out even while the settings are disabled; all others go out
         * only while enabled. The constructor hands FLAGS, FONTS and LANGUAGE to the base class.
         */
        APP_INSETS,

        FLAGS,
        FONTS,

        THEME,
        PALETTE,
        LANGUAGE,
        SALE,

        SETTINGS,
        SETTINGS_FRAGMENT,
        SETTINGS_FINISH,

        APPLICATION,
        APPLICATION_DEFAULT_STATE,
        PROFILE,
        LOCK_FEATURE,
        LAUNCH_STAGE,

        SECURITY_CODE_CHANGED,
        SECURITY_UNLOCK_APP,
        SECURITY_TOUCHID_VALID,
        SECURITY_TOUCHID_WRONG,

        HINT_STAGE_COMPLETED,

        REGISTRATION_OK,
        REGISTRATION_SIGN_UP_EMAIL,
        REGISTRATION_SIGN_IN_EMAIL,
        REGISTRATION_SIGN_IN_IDP,
        REGISTRATION_SIGN_OUT,

        NOTIFICATION,
        PARAMS,
        PARAMS_CURRENCY_FORMAT,
        PARAMS_ORDERS,

        CALCULATOR_EXPAND,
        CALCULATOR_EXPAND_MATH,

        DESTINATIONS_EDIT_MODE,

        DESTINATIONS_BUDGET_MODE,

        BUDGET_DESTINATION_VALUE,
        BUDGET_DESTINATION_VALUE_CHILD,
        BUDGET_DESTINATION_START,
        BUDGET_DESTINATION_FINISH,
        BUDGET_DESTINATION_ACTIONS,

        REPORT_DESTINATION_ACTIONS,

        CATEGORIES_DESTINATION_ACTIONS,

        CATEGORIES_REPORT_PERIODS,

        TRANSACTION_ADDED,
        TRANSACTION_ADDED_BY_USER,
        TRANSACTION_DELETED,
        TRANSACTION_TYPE,
        TRANSACTION_ACCOUNTS,
        TRANSACTION_CATEGORIES,
        TRANSACTION_EXPRESSION,
        TRANSACTION_NOTES,
        TRANSACTION_DATE,
        TRANSACTION_CURRENCY,
        TRANSACTION_FOCUS,
        TRANSACTIONS_CHANGED,
        TRANSACTIONS_DELETED,
        TRANSACTION_SELECTION_MODE,
        TRANSACTION_SELECTION,
        TRANSACTION_EDIT_FINISHED,
        TRANSACTION_EDIT_STARTED,

        TRANSACTIONS_SEARCH,

        FILTER_ACCOUNTS,
        FILTER_TRANSACTIONS,
        FILTER_CHANGED,
        FILTER_ACCOUNTS_APPLY,

        ACCOUNT_DEFAULT,
        ACCOUNT_CALCULATOR,
        ACCOUNT_BALANCE,
        ACCOUNT_EXPRESSION,
        ACCOUNT_ACTIONS,
        ACCOUNT_TYPE,
        ACCOUNT_ICON,
        ACCOUNT_EDIT_CHANGED,
        ACCOUNT_CANT_APPLY_CHANGES,
        CATEGORY_CANT_APPLY_CHANGES,
        ACCOUNT_CANT_DELETE,
        ACCOUNTS_ORDER,

        ACCOUNT_ADDED,
        ACCOUNT_DELETED,
        ACCOUNT_CHANGED,

        ACCOUNTS_STATISTIC_EXPANDED,
        ACCOUNTS_ARCHIVE_EXPANDED,
        ACCOUNT_EDIT_FINISHED,
        ACCOUNTS_PAGE,
        TAGS_ORDER,
        TAG_CHANGED,
        TAG_DELETED,

        BUDGET_PAGES,
        BUDGET_PERIOD,

        REPORT_PAGE,
        REPORT_PERIOD,


        CATEGORIES_MODE,


        OVERVIEW_ORDER,
        OVERVIEW_ARCHIVE_EXPAND,
        OVERVIEW_MORE_EXPAND,
        BUDGET_ARCHIVE_EXPAND,

        FILTER_HIGHLIGHT,

        OVERVIEW_BUDGET,

        CATEGORY_EXPRESSION,
        CATEGORY_CALCULATOR,
        CATEGORY_EDIT_CURRENCY,
        CATEGORY_ICON,
        CATEGORY_ADDED,
        CATEGORY_DELETED,
        CATEGORY_CHANGED,
        CATEGORY_EDIT_FINISHED,
        CATEGORY_EDIT_CHANGED,

        CURRENCY_DEFAULT,
        CURRENCY_CHANGED,
        CURRENCY_DELETED,
        CURRENCIES_CHANGED,

        CONNECTION_SYNCED,
        CONNECTION_SYNC_TIME,
    }

    /**
     * Sends with a payload and no delay; e.g. setThemeColor and applyTheme pass true with PALETTE.
     */
    public static void notifyWithValue (Enum e, Object data) {
        fireEventWithData(e,data,null);
    }

    /**
     * Sends with neither a payload nor a delay.
     */
    public static void fireEvent (Enum e) {
        fireEventWithData(e,null,null);
    }

    /**
     * Posts to AppFlow.settingsObservable only when isEnabled() is true or the event is persisted,
     * and passes that persisted flag along. It then hands the same event, data and delay to
     * fireEventDelayed. A null delay is what both shorter forms pass.
     */
    public static void fireEventWithData (Enum e, Object data, Long delay) {
        boolean active = isEnabled();
        boolean persisted = isPersistedEvent(e);
        if (active || persisted) {
            AppFlow.settingsObservable.post(e,data,null,persisted);
            fireEventDelayed(e,data,delay,persisted);
        }
    }

    // Events delivered even while the settings are not active
    private static boolean isPersistedEvent (Enum e) {
        // Casts to Event, so an enum of any other type passed to the send methods throws
        // ClassCastException here, before anything is posted. The listed events cover unlocking,
        // touch ID results, sign-in and sign-out, the launch stage, the palette and finishing
        // settings.
        switch ((Event) e) {
            case SECURITY_TOUCHID_VALID:
            case SECURITY_TOUCHID_WRONG:
            case LAUNCH_STAGE:
            case PALETTE:
            case SECURITY_UNLOCK_APP:
            case SETTINGS_FINISH:
            case REGISTRATION_SIGN_UP_EMAIL:
            case REGISTRATION_SIGN_IN_EMAIL:
            case REGISTRATION_SIGN_IN_IDP:
            case REGISTRATION_SIGN_OUT:
            case REGISTRATION_OK:
            return true;
            default:
            return false;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Initialization & Theming">
    @Override
    public void onDensityChanged () {
        // Runs on DensityManager changes because the constructor registers this instance. The
        // palette is rebuilt before THEME goes out, so handlers read the new colors.
        Palette.refreshColors();
        fireEvent(Event.THEME);
    }

    /**
     * Stores the seed, rebuilds the palette and posts PALETTE. The seed reaches storage only on
     * the next writeTo.
     */
    public static void setThemeColor (int newColor) {
        AppSettings.themeColor = newColor;
        Palette.refreshColors();
        notifyWithValue(AppSettings.Event.PALETTE,true);
    }

    /**
     * Returns whether the page changed, and only then posts APPLICATION with alwaysJump as its
     * value. Asking for BUDGET while DISPLAY_BUDGET is off selects CATEGORIES instead, and returns
     * false if CATEGORIES is already current.
     */
    public static boolean setCurrentPage (Page p, boolean alwaysJump) {
        if (p == Page.BUDGET && !isFlagSet(AppSettings.Flag.DISPLAY_BUDGET)) {
            p = Page.CATEGORIES;
        }
        if (currentPage != p) {
            currentPage = p;
            notifyWithValue(Event.APPLICATION,alwaysJump);
            return true;
        }
        return false;
    }

    /**
     * Records the mode, then picks the density: DARK always uses darkDisplayDensity, DAY_NIGHT
     * uses it only when the system reports night, and LIGHT never uses it. The density is set
     * before refreshColors because refreshColors checks isNightMode, which reads the density.
     */
    public static void applyTheme (ThemeMode mode) {
        theme = mode;
        int density = DensityManager.defaultDisplayDensity;
        switch (theme) {
            case DARK: {
                density = DensityManager.darkDisplayDensity;
                break;
            }
            case LIGHT: {
                break;
            }
            case DAY_NIGHT: {
                // Masks uiMode with UI_MODE_NIGHT_MASK so only the night bits are compared.
                if ((AppUtils.getAppResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    density = DensityManager.darkDisplayDensity;
                }
                break;
            }
        }
        // Must precede refreshColors, since isNightMode compares this density with 1.
        DensityManager.setDensity(density);
        Palette.refreshColors();
        notifyWithValue(Event.PALETTE,true);
    }

    /**
     * Returns false and does nothing more when setFlag returns false. The palette is rebuilt only
     * in night mode, because refreshColors reads THEME_BLACK_COLORS only in its night branch.
     */
    public static boolean setBlackThemeColors (boolean enabled) {
        if (!setFlag(AppSettings.Flag.THEME_BLACK_COLORS,enabled)) {
            return false;
        }

        if (AppSettings.isNightMode()) {
            Palette.refreshColors();
            notifyWithValue(Event.PALETTE, true);
        }
        return true;
    }



    /**
     * Fixed sequence of three stages ending at COMPLETED.
     */
    private static final HintStage[] hintOrder = new HintStage[] {
            HintStage.ACCOUNTS, HintStage.ADD_EXPENSE, HintStage.COMPLETED,
    };



    /**
     * Ordinals are stored under "hints" by writeTo and mapped back by readFrom, so the constant
     * order has to match what was stored.
     */
    public enum HintStage {
        ADD_EXPENSE,
        ADD_INCOME,
        APP_TRANSACTIONS,
        ACCOUNTS, THEME, _ACCOUNT_EDIT, OVERVIEW,
        COMPLETED, START_BALANCE,
    }

    /**
     * Identity comparison with activeHint, so at most one non-null stage is active at a time.
     */
    public static boolean isHintActive (HintStage stage) {
        return stage == activeHint;
    }

    /**
     * Implements ListenerRegistry.Listener with no members of its own; each constructor call
     * registers a new instance.
     */
    private static final class NoopListener implements ListenerRegistry.Listener {
    }

    /**
     * Writes base-class state first, then the theme ordinal, the seed color (zero if never
     * resolved), VERSION_DB, the SDK level, the hint stage, and finally AppFlow's values into the
     * same editor. No commit or apply happens here.
     */
    @Override
    public void writeTo (SharedPreferences.Editor dst) {
        super.writeTo(dst);
        dst.putInt("theme", theme.ordinal());
        dst.putInt("theme_color", themeColor);

        // The current scheme version is written rather than dbVersion, so a load after this save
        // finds the database up to date.
        dst.putInt("ver_db", AppSettings.VERSION_DB);
        dst.putInt("ver_os", Build.VERSION.SDK_INT);
        dst.putInt("hints", hintStage.ordinal());
        AppFlow.savePrefs(dst);
    }

    /**
     * Mirror of writeTo, with first-run defaults of LIGHT, seed 0, versions 0 and the current hint
     * stage. A stored ordinal outside ThemeMode or HintStage throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void readFrom (SharedPreferences src) {
        super.readFrom(src);
        theme = ThemeMode.values()[src.getInt("theme",ThemeMode.LIGHT.ordinal())];
        // Loading 0 here makes the next getThemeColor call resolve the seed from the default
        // account.
        themeColor = src.getInt("theme_color",0);
        dbVersion = src.getInt("ver_db",0);
        osVersion = src.getInt("ver_os",0);
        rated = rated || src.getBoolean("rated",rated);
        hintStage = HintStage.values()[src.getInt("hints",hintStage.ordinal())];
        AppFlow.load(src);
    }

    /**
     * Reapplies the saved mode so DAY_NIGHT follows the new system night setting, then lets the
     * base class handle the change.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        applyTheme(theme);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Passes the flag and style counts plus the FLAGS, FONTS and LANGUAGE events to the base
     * class, registers for density changes, then rebuilds the static language list.
     */
    public AppSettings () {
        super(Flag.values().length,TextStyle.values().length,AppSettings.Event.FLAGS,AppSettings.Event.FONTS,AppSettings.Event.LANGUAGE);
        DensityManager.addListener(this);
        ListenerRegistry.addListener(new NoopListener());


        // The list is static, so clearing it first keeps a second instance from adding every entry
        // twice. Each pair holds a locale code and the string resource that names it.
        languages.clear();
        languages.add(Pair.create("",R.string.lang_default));
        languages.add(Pair.create("en_US",R.string.lang_us));
        languages.add(Pair.create("ru_RU",R.string.lang_ru));
        languages.add(Pair.create("uk_UA",R.string.lang_uk));
        languages.add(Pair.create("bs_BA",R.string.lang_bs));
        languages.add(Pair.create("bg_BG",R.string.lang_bg));
        languages.add(Pair.create("ca_ES",R.string.lang_ca));
        languages.add(Pair.create("ar_SA",R.string.lang_ar));
        languages.add(Pair.create("az_AZ",R.string.lang_az));
        languages.add(Pair.create("be_BY",R.string.lang_by));
        languages.add(Pair.create("my_MM",R.string.lang_my));
        languages.add(Pair.create("cs_CZ",R.string.lang_cs));
        languages.add(Pair.create("da_DK",R.string.lang_da));
        languages.add(Pair.create("de_DE",R.string.lang_de));
        languages.add(Pair.create("el_GR",R.string.lang_gr));
        languages.add(Pair.create("es_ES",R.string.lang_es));
        languages.add(Pair.create("et_EE",R.string.lang_et));
        languages.add(Pair.create("fa_IR",R.string.lang_fa));
        languages.add(Pair.create("fi_FI",R.string.lang_fi));
        languages.add(Pair.create("fr_FR",R.string.lang_fr));
        languages.add(Pair.create("in_ID",R.string.lang_in));
        languages.add(Pair.create("it_IT",R.string.lang_it));
        languages.add(Pair.create("iw_IL",R.string.lang_he));
        languages.add(Pair.create("hr_HR",R.string.lang_hr));
        languages.add(Pair.create("hu_HU",R.string.lang_hu));
        languages.add(Pair.create("lt_LT",R.string.lang_lt));
        languages.add(Pair.create("lv_LV",R.string.lang_lv));
        languages.add(Pair.create("ms_MY",R.string.lang_ms));
        languages.add(Pair.create("nl_NL",R.string.lang_nl));
        languages.add(Pair.create("no_NO",R.string.lang_no));
        languages.add(Pair.create("pl_PL",R.string.lang_pl));
        languages.add(Pair.create("pt_PT",R.string.lang_pt));
        languages.add(Pair.create("pt_BR",R.string.lang_pt_br));
        languages.add(Pair.create("ro_RO",R.string.lang_ro));
        languages.add(Pair.create("sk_SK",R.string.lang_sk));
        languages.add(Pair.create("sl_SI",R.string.lang_sl));
        languages.add(Pair.create("sr_SP",R.string.lang_sr));
        languages.add(Pair.create("sr_CS",R.string.lang_sr_cs));
        languages.add(Pair.create("sv_SE",R.string.lang_sv));
        languages.add(Pair.create("sq_AL",R.string.lang_sq));
        languages.add(Pair.create("th_TH",R.string.lang_th));
        languages.add(Pair.create("tr_TR",R.string.lang_tr));
        languages.add(Pair.create("vi_VN",R.string.lang_vi));
        languages.add(Pair.create("uz_UZ",R.string.lang_uz));
        languages.add(Pair.create("ka_GE",R.string.lang_ka));
        languages.add(Pair.create("fil_PH",R.string.lang_fil));
        languages.add(Pair.create("zh_CN",R.string.lang_zh));
        languages.add(Pair.create("zh_TW",R.string.lang_zh_tw));
    }

    /**
     * After the base class enables, an outdated or missing stored scheme version turns on
     * RATE_APP_DIALOG and LATEST_CHANGES_DIALOG. applyTheme then sets the density and colors and
     * posts PALETTE before AppFlow.start runs.
     */
    @Override
    public void onEnabled () {
        super.onEnabled();
        if (isDatabaseOutdated()) {
            AppSettings.setFlag(AppSettings.Flag.RATE_APP_DIALOG,true);
            AppSettings.setFlag(AppSettings.Flag.LATEST_CHANGES_DIALOG,true);
        }
        AppSettings.applyTheme(theme);
        AppFlow.start();
    }

    @Override
    public void onDisabled () {
        super.onDisabled();

        // Counterpart of AppFlow.start in onEnabled, run after the base class has disabled.
        AppFlow.stopPrefsObserving();
    }

    /**
     * Asks the package manager for this package's versionName. Any exception is swallowed and the
     * initial value is returned instead.
     */
    public static String getAppVersion () {
        String version = "";
        try { version = AppUtils.getContext().getPackageManager().getPackageInfo(AppUtils.getAppPackageName(), 0).versionName; } catch (Exception ignored) { }
        return version;
    }
    /**
     * Joins the app name and getAppVersion with a single space.
     */
    public static String getAppTitle () {
        return AppUtils.getStringOrNull(R.string.app_name) + " " + getAppVersion();
    }

    //</editor-fold>
}
