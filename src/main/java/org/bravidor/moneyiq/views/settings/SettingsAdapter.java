/*
 * Builds the rows of a settings screen and reacts to taps and switch flips on them.
 * setPageAndGetCount stores the page to show, and computeTargetPosition fills an ItemList with a
 * view-type code and a payload (a SettingItem, a SettingGroup, a backup record or 0) for each row
 * of that page. onCreateViewHolder makes a view for each type code, and bindItem reads the type
 * and payload back to fill the view and attach a debounced click handler. Switch rows report
 * through the ListItemListener callbacks, mainly onSwitchChanged. Both paths read and write shared
 * app-wide state (AppSettings flags, PassCodeLock, the session, the backup database) rather than
 * state held in the adapter.
 */
package org.bravidor.moneyiq.views.settings;

import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BackupHelper;
import app.account.CommonUtils;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.BackupStore;
import app.account.PassCodeLock;
import app.account.PeriodSettings;
import app.account.PremiumGate;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.timepicker.MaterialTimePicker;

import app.dialogs.CurrencyFormatDialog;
import app.dialogs.DeleteDataDialog;
import app.dialogs.FirstDayOfMonthDialog;
import app.dialogs.FirstDayOfWeekDialog;
import app.dialogs.LanguageDialog;
import app.dialogs.LicensesDialog;
import app.dialogs.PalettePickerDialog;
import app.dialogs.PassCodeTimeoutDialog;
import app.dialogs.RestoreBackupDialog;
import app.dialogs.StartupScreenDialog;

import app.ui.AnimatedAdapter;
import app.ui.AppUtils;
import app.ui.ViewStyles;
import app.ui.DateUtils;
import app.ui.TypefaceManager;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;

import app.pages.CurrencyDialogFragment;

import app.keypad.ListHeaderView;
import app.keypad.ListItemView;
import app.keypad.SettingsIconGridView;

import java.util.ArrayList;
import java.util.Collections;

import app.currency.picker.CurrencyPicker;

import static settings.ui.SettingsAdapter.sendSupportEmail;

import app.account.Amount;

import org.bravidor.moneyiq.ActivityPassCode;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.ReceiverNotifications;
import org.bravidor.moneyiq.StageRoutingActivity;
import org.bravidor.moneyiq.views.PassCodeView;

/**
 * The adapter is its own ListItemListener, so every ListItemView it binds reports switch flips,
 * menu taps and text edits back to this class.
 */
public class SettingsAdapter extends AnimatedAdapter implements ListItemView.ListItemListener {

    /**
     * Selects which set of rows computeTargetPosition builds; PROFILE currently yields an empty
     * list.
     */
    public enum SettingsPage {
        PROFILE,
        SETTINGS,
        SETTINGS_THEME,
        DATA,
        ABOUT,
    }

    /**
     * Payload of header rows (view type 1); toString turns each group into its localized header
     * text.
     */
    private enum SettingGroup {
        COMMON,
        PERSONAL,
        BACKUPS,
        PROFILE,
        COLOR;

        @Override
        public String toString() {
            int resId;
            switch (this) {
                // Placing default with COMMON gives resId a value on every path, so the compiler
                // accepts the later read.
                default:
                case COMMON :
                    resId = R.string.prefs_page_general;
                    break;
                case PERSONAL :
                    resId = R.string.prefs_personal;
                    break;
                case PROFILE :
                    resId = R.string.prefs_profile;
                    break;
                case BACKUPS :
                    resId = R.string.prefs_personal_backup;
                    break;
                case COLOR :
                    resId = R.string.ui_page_color;
                    break;
            }
            return ResourceCache.getString2(resId);
        }
    }

    /**
     * Payload of list rows (view type 2); the constant decides the row's icon, title, details and
     * click behaviour.
     */
    private enum SettingItem {
        LANGUAGE,
        THEME,
        PALETTE,
        PALETTE_BLACK,
        PALETTE_COLOR,
        CURRENCY_DEFAULT,
        CURRENCY_FORMAT,
        FIRST_DAY_OF_MONTH,
        FIRST_DAY_OF_WEEK,
        LAUNCH_APP,
        PASS_CODE,
        NOTIFICATIONS,
        DISPLAY_BUDGET,
        DATA_DELETE,
        DATA_EXPORT_CSV,
        DATA_IMPORT_DATABASE,
        DATA_EXPORT_DATABASE,
        DATA_BACKUP_CREATE,
        DATA_BACKUP,
        PROFILE_PREMIUM,
        ABOUT_SHARE,
        ABOUT_SUPPORT,
        ABOUT_TRANSLATE,
        ABOUT_PRIVACY,
        ABOUT_LICENSES,
        ABOUT_TERMS,
        ABOUT_VERSION,
        ;


        public int getIconRes() {
            // nav_data is the fallback icon: DATA_IMPORT_DATABASE and DATA_EXPORT_DATABASE break
            // without assigning, so they keep it.
            int res = R.drawable.nav_data;
            switch (this) {
                case LANGUAGE:
                    res = R.drawable.toolbar_language;
                    break;
                case THEME:
                case PALETTE_COLOR:
                    res = R.drawable.toolbar_color;
                    break;
                case PALETTE:
                    res = R.drawable.toolbar_palette;
                    break;
                case PALETTE_BLACK:
                    res = R.drawable.toolbar_palette_black;
                    break;
                case CURRENCY_DEFAULT:
                    res = R.drawable.toolbar_currency;
                    break;
                case CURRENCY_FORMAT:
                    res = R.drawable.toolbar_format;
                    break;
                case FIRST_DAY_OF_MONTH:
                    res = R.drawable.toolbar_range_31;
                    break;
                case FIRST_DAY_OF_WEEK:
                    res = R.drawable.toolbar_range_7;
                    break;
                case LAUNCH_APP:
                    res = R.drawable.toolbar_launch;
                    break;
                case PASS_CODE:
                    res = R.drawable.toolbar_touchid;
                    break;
                case NOTIFICATIONS:
                    res = R.drawable.toolbar_notification;
                    break;
                case DISPLAY_BUDGET:
                    res = R.drawable.toolbar_budget;
                    break;
                case DATA_DELETE:
                    res = R.drawable.toolbar_delete;
                    break;
                case DATA_EXPORT_CSV:
                    res = R.drawable.toolbar_csv;
                    break;
                case DATA_IMPORT_DATABASE:
                    break;
                case DATA_EXPORT_DATABASE:
                    break;
                case DATA_BACKUP_CREATE:
                    res = R.drawable.toolbar_new;
                    break;
                case DATA_BACKUP:
                    res = R.drawable.icon_100;
                    break;
                case PROFILE_PREMIUM:
                    res = R.drawable.nav_premium;
                    break;
                case ABOUT_SHARE:
                    res = R.drawable.toolbar_share;
                    break;
                case ABOUT_SUPPORT:
                    res = R.drawable.nav_support;
                    break;
                case ABOUT_TRANSLATE:
                    res = R.drawable.toolbar_translate;
                    break;
                case ABOUT_PRIVACY:
                    res = R.drawable.toolbar_privacy;
                    break;
                case ABOUT_LICENSES:
                    res = R.drawable.toolbar_copyright;
                    break;
                case ABOUT_TERMS:
                    res = R.drawable.toolbar_terms;
                    break;
                case ABOUT_VERSION:
                    res = R.drawable.nav_about;
                    break;
            }
            return res;
        }

        @Override
        public String toString() {
            int resId;
            // Most constants resolve a string resource; the two database entries return fixed
            // literals, and DATA_BACKUP returns an empty string because bindItem replaces that
            // title with the backup's own name.
            switch (this) {
                case LANGUAGE:
                    resId = R.string.prefs_general_language;
                    break;
                case THEME:
                case PALETTE:
                    resId = R.string.prefs_general_palette;
                    break;
                case PALETTE_COLOR:
                    resId = R.string.ui_page_color;
                    break;
                case PALETTE_BLACK:
                    resId = R.string.prefs_theme_dark_ultra;
                    break;
                case CURRENCY_DEFAULT:
                    resId = R.string.prefs_general_currency_default;
                    break;
                case CURRENCY_FORMAT:
                    resId = R.string.prefs_general_currency_format;
                    break;
                case FIRST_DAY_OF_MONTH:
                    resId = R.string.prefs_general_first_day_of_month;
                    break;
                case FIRST_DAY_OF_WEEK:
                    resId = R.string.prefs_general_first_day_of_week;
                    break;
                case LAUNCH_APP:
                    resId = R.string.prefs_general_startup_screen;
                    break;
                case PASS_CODE:
                    resId = R.string.prefs_personal_pass_code;
                    break;
                case NOTIFICATIONS:
                    resId = R.string.prefs_personal_notifications;
                    break;
                case DISPLAY_BUDGET:
                    resId = R.string.ui_page_budget;
                    break;
                case DATA_DELETE:
                    resId = R.string.prefs_personal_delete_all_data;
                    break;
                case DATA_EXPORT_CSV:
                    resId = R.string.prefs_personal_export;
                    break;
                case DATA_IMPORT_DATABASE:
                    return "Import – Load Database";
                case DATA_EXPORT_DATABASE:
                    return "Export – Save Database";
                case DATA_BACKUP_CREATE:
                    resId = R.string.prefs_personal_backup_action;
                    break;
                case DATA_BACKUP:
                    return "";
                case PROFILE_PREMIUM:
                    resId = R.string.prefs_premium;
                    break;
                case ABOUT_SHARE:
                    resId = R.string.prefs_about_share_app;
                    break;
                case ABOUT_SUPPORT:
                    resId = R.string.prefs_about_support;
                    break;
                case ABOUT_TRANSLATE:
                    resId = R.string.prefs_about_translate;
                    break;
                case ABOUT_PRIVACY:
                    resId = R.string.prefs_info_privacy_policy;
                    break;
                case ABOUT_LICENSES:
                    resId = R.string.prefs_info_open_source_licenses;
                    break;
                case ABOUT_TERMS:
                    resId = R.string.prefs_info_terms_of_service;
                    break;
                case ABOUT_VERSION:
                    resId = R.string.app_name;
                    break;
                default:
                    // Reached only if a constant is added to the enum without a matching case
                    // here.
                    throw new IncompatibleClassChangeError();
            }
            return ResourceCache.getString2(resId);
        }
    }


    private boolean refreshPending;
    /**
     * Read by computeTargetPosition; it is null until setPageAndGetCount runs, and a switch on a
     * null enum throws NullPointerException, so the page must be set first.
     */
    private SettingsPage page;

    // Item types: 1 header, 2/3 list item, 4 divider, 5 color selector
    @Override
    protected int computeTargetPosition(@NonNull ItemList itemList) {
        // Rows are appended in display order. Tracing SETTINGS gives 12 rows: 2 items, a divider,
        // 4 items, a divider, 4 items.
        switch (page) {
            case PROFILE:
                break;
            case SETTINGS: {
                itemList.addItemWithData(2, SettingItem.LANGUAGE);
                itemList.addItemWithData(2, SettingItem.THEME);
                itemList.addItem(4);

                itemList.addItemWithData(2, SettingItem.LAUNCH_APP);
                itemList.addItemWithData(2, SettingItem.DISPLAY_BUDGET);
                itemList.addItemWithData(2, SettingItem.PASS_CODE);
                itemList.addItemWithData(2, SettingItem.NOTIFICATIONS);
                itemList.addItem(4);

                itemList.addItemWithData(2, SettingItem.CURRENCY_DEFAULT);
                itemList.addItemWithData(2, SettingItem.CURRENCY_FORMAT);
                itemList.addItemWithData(2, SettingItem.FIRST_DAY_OF_WEEK);
                itemList.addItemWithData(2, SettingItem.FIRST_DAY_OF_MONTH);
            } break;
            // Theme page: two list rows, a divider, the COLOR header, the colour grid (type 5) and
            // a closing divider, 6 rows in total.
            case SETTINGS_THEME: {
                itemList.addItemWithData(2, SettingItem.PALETTE);
                itemList.addItemWithData(2, SettingItem.PALETTE_BLACK);

                itemList.addItemWithData(4, 0);
                itemList.addItemWithData(1, SettingGroup.COLOR);
                itemList.addItem(5);
                itemList.addItemWithData(4, 0);
            } break;
            // Data page: fixed action rows and dividers, then the BACKUPS header, the
            // create-backup row, and one row per stored backup. Backup rows carry a BackupInfo
            // instead of a SettingItem, which bindItem relies on to recognise them.
            case DATA: {
                itemList.addItemWithData(2, SettingItem.DATA_EXPORT_DATABASE);
                itemList.addItemWithData(2, SettingItem.DATA_IMPORT_DATABASE);
                itemList.addItemWithData(4, 0);
                itemList.addItemWithData(2, SettingItem.DATA_EXPORT_CSV);
                itemList.addItemWithData(4, 0);
                itemList.addItemWithData(2, SettingItem.DATA_DELETE);
                itemList.addItemWithData(4, 0);

                itemList.addItemWithData(1, SettingGroup.BACKUPS);
                itemList.addItemWithData(2, SettingItem.DATA_BACKUP_CREATE);
                // Obtain backup list
                AppFlow.restoreFileBackupIfEmpty();
                ArrayList<BackupStore.BackupInfo> backupList = AppFlow.getDatabase().listBackups(BackupStore.BackupType.USER);
                // USER and DAILY backups are merged into one list, so after sorting the two kinds
                // interleave by creation time rather than being grouped by type.
                backupList.addAll(AppFlow.getDatabase().listBackups(BackupStore.BackupType.DAILY));
                // Collections.sort is stable, so two backups with the same createdAt keep their
                // merge order, USER entries before DAILY ones.
                Collections.sort(backupList, (c1, c2) -> compareByOrder(c1, c2));
                for (BackupStore.BackupInfo entry : backupList) {
                    itemList.addItemWithData(2, entry);
                }
            } break;
            case ABOUT: {
                itemList.addItemWithData(2, SettingItem.ABOUT_LICENSES);
                itemList.addItemWithData(2, SettingItem.ABOUT_VERSION);
            } break;
            default:
                break;
        }
        // Every page returns -1; the content itself is passed back only through itemList.
        return -1;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;

        // Each type code gets its own view class; types 2 and 3 share ListItemView, and type 4 is
        // an empty View used as a spacer row.
        switch (viewType) {
            case 1 :
                view = new ListHeaderView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                // dpToPx is indexed by dp count, so headers get 20 dp of horizontal and 8 dp of
                // vertical padding in pixels.
                view.setPadding(LayoutHelper.dpToPx[20], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[20], LayoutHelper.dpToPx[8]);
                break;
            case 2 :
            case 3 :
                view = new ListItemView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                break;
            case 4 :
                view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                break;
            case 5 :
                view = new SettingsIconGridView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                break;
        }
        return new ItemViewHolder(view);
    }

    @Override
    public boolean isInputMode(@NonNull ListItemView view) {
        // No row accepts typed input, which matches the empty onTextChanged2 below.
        return false;
    }

    @Override
    public void onSwitchChanged(@NonNull ListItemView i, boolean checked) {
        // getType returns the SettingItem passed to bind; constants without a case here ignore
        // switch changes.
        switch ((SettingItem) i.getType()) {
            case PALETTE_BLACK :
                // The new value is captured now and applied to the black-colour theme after a 500
                // ms delay on the UI thread.
                AppUtils.runOnUiThreadDelayed(() -> applyFlag(checked), 500L);
                break;
            case PASS_CODE :
                // Turning the switch off while a code exists clears it by storing null; turning it
                // on without a code opens the setup screen after 200 ms. When the switch already
                // matches the stored state nothing happens, and enabling does not store a code
                // here.
                if (PassCodeLock.hasPassCode() && !checked) {
                    PassCodeLock.setPassCode(null);
                } else if (!PassCodeLock.hasPassCode() && checked) {
                    AppUtils.runOnUiThreadDelayed(() -> openPassCodeSetup(i), 200L);
                }
                break;
            case NOTIFICATIONS :
                // The receivers are touched only when setFlagValue returns true. When turning on,
                // the sales alarms are set before the daily reminder.
                if (TypefaceManager.setFlag(AppSettings.Flag.NOTIFICATIONS, checked)) {
                    if (checked) {
                        ReceiverNotifications.reschedule(i.getContext());
                    }
                    ReceiverNotifications.setEnabled(i.getContext(), checked);
                }
                break;
            case DISPLAY_BUDGET :
                // The current page moves to BUDGET only when the flag actually changes and is
                // being enabled; disabling leaves the page unchanged.
                if (TypefaceManager.setFlag(AppSettings.Flag.DISPLAY_BUDGET, checked) && checked) {
                    AppSettings.setCurrentPage(AppSettings.Page.BUDGET, true);
                }
                break;

        }
    }

    /**
     * Settings rows expose no menu action, so menu taps are ignored.
     */
    @Override
    public void onMenuClick(@NonNull ListItemView lwt, @NonNull View anchor) {

    }

    @Override
    public void onTextChanged2(@NonNull ListItemView i, @NonNull String text) {}

    public void clearRefreshPending() {
        refreshPending = false;
    }

    /**
     * The page is assigned before resetAndCount runs, so the count returned to the caller belongs
     * to the new page.
     */
    public int setPageAndGetCount(@NonNull SettingsPage newPage) {
        page = newPage;
        return resetAndCount();
    }

    @Override
    protected boolean onBindItem(@NonNull RecyclerView.ViewHolder viewHolder, int index) {
        // The cast holds because onCreateViewHolder creates only ItemViewHolder instances.
        return bindItem((ItemViewHolder) viewHolder, index);
    }

    protected boolean bindItem(@NonNull ItemViewHolder h, int index) {
        // Returns true for every row; type 4 spacers need no binding and fall through the switch.
        switch (getItemViewType(index)) {
            case 1 : {
                ListHeaderView lht = (ListHeaderView) h.itemView;
                // Header payloads are SettingGroup constants; a header with any other payload
                // would fail this cast.
                lht.set(((SettingGroup) getItemData(index)).toString());
                break;
            }
            case 2 :
            case 3 : {
                ListItemView itemView = (ListItemView) h.itemView;

                // Defaults for rows whose case sets nothing. value stays null except for
                // PASS_CODE, PALETTE_BLACK, DISPLAY_BUDGET and NOTIFICATIONS, the rows that carry
                // a switch state.
                int accent = 0;
                int icon = 0;
                String title = "";
                String details = null;
                boolean expand = false;
                boolean premium = false;
                Boolean value = null;

                // Any payload that is not a SettingItem is a BackupInfo from the data page, so it
                // is treated as DATA_BACKUP and takes that constant's icon and its empty title,
                // which the DATA_BACKUP case then replaces.
                SettingItem item = getItemData(index) instanceof SettingItem ? (SettingItem) getItemData(index) : SettingItem.DATA_BACKUP;
                icon = item.getIconRes();
                title = item.toString();

                switch (item) {
                    case LANGUAGE : {
                        details = AppSettings.getLanguageName();
                        break;
                    }
                    case THEME :
                    case PALETTE : {
                        details = AppSettings.getThemeName(AppSettings.getTheme());
                        // THEME/PALETTE, FIRST_DAY_OF_MONTH, PASS_CODE, the three data
                        // import/export rows and backup rows are marked premium whenever
                        // PremiumGate reports the SETTINGS feature as blocked.
                        premium = PremiumGate.isFeatureBlocked(PremiumGate.Feature.SETTINGS, null);
                        break;
                    }
                    case CURRENCY_DEFAULT : {
                        Currency2 curr = CurrencyUtils.getSelectedCurrency();
                        // The resource's format arguments are the currency's localized name
                        // followed by its symbol.
                        details = AppUtils.getStringFormatted(R.string.prefs_general_currency_default_value, CurrencyUtils.getLocalizedName(curr), curr.getSymbol());
                        break;
                    }
                    case CURRENCY_FORMAT : {
                        Currency2 curr = CurrencyUtils.getSelectedCurrency();
                        // Formats a fixed negative sample amount with many fraction digits through
                        // the session's pattern, so the details line previews sign, grouping and
                        // rounding as the current format would show them.
                        details = CurrencyUtils.formatWithPattern(AppFlow.getSession().getCurrencyPattern(), curr, Amount.parse("-1234567.8976543"), false);
                        break;
                    }
                    case FIRST_DAY_OF_MONTH: {
                        premium = PremiumGate.isFeatureBlocked(PremiumGate.Feature.SETTINGS, null);
                        details = CommonUtils.intToString(PeriodSettings.getDayOfMonth());
                        break;
                    }
                    case FIRST_DAY_OF_WEEK: {
                        details = CommonUtils.weekdayName(PeriodSettings.getDayOfWeek());
                        break;
                    }
                    case LAUNCH_APP: {
                        details = AppSettings.getPageTitle(AppFlow.getSession().getStartupPage());
                        break;
                    }
                    case PASS_CODE : {
                        premium = PremiumGate.isFeatureBlocked(PremiumGate.Feature.SETTINGS, null);
                        value = PassCodeLock.hasPassCode();
                        details = PassCodeLock.getTimeoutLabel(PassCodeLock.getTimeout());
                        break;
                    }
                    case PALETTE_BLACK :
                    case DISPLAY_BUDGET :
                        // Both switch rows share this branch; the flag read is picked by which of
                        // the two constants is being bound.
                        value = TypefaceManager.isFlagSet(item == SettingItem.PALETTE_BLACK ? AppSettings.Flag.THEME_BLACK_COLORS : AppSettings.Flag.DISPLAY_BUDGET);
                        break;
                    case NOTIFICATIONS : {
                        value = TypefaceManager.isFlagSet(AppSettings.Flag.NOTIFICATIONS);
                        // Adds the stored minute count to local midnight. For example, 510 minutes
                        // adds 30,600,000 ms, which shows as 08:30 or 8:30 AM depending on
                        // is24Hour; the 60_000L literal makes the product long.
                        details = DateUtils.formatTime(
                                DateUtils.startOfDayLocal(DateUtils.now()) + AppFlow.getSession().getNotificationMinutes() * 60_000L,
                                DateUtils.is24Hour()
                        );
                        break;
                    }
                    case DATA_EXPORT_CSV :
                    case DATA_IMPORT_DATABASE :
                    case DATA_EXPORT_DATABASE : {
                        premium = PremiumGate.isFeatureBlocked(PremiumGate.Feature.SETTINGS, null);
                        break;
                    }
                    case DATA_BACKUP_CREATE : {
                        // Only the create-backup row gets an accent colour; every other row passes
                        // 0.
                        accent = AppSettings.Palette.accentPrimary;
                        break;
                    }
                    case DATA_BACKUP : {
                        BackupStore.BackupInfo bInfo = (BackupStore.BackupInfo) getItemData(index);
                        // Unnamed backups fall back to their type's text, so an unnamed daily
                        // backup shows the DAILY type's string as its title.
                        title = TextUtils.isEmpty(bInfo.name) ? bInfo.type.toString() : bInfo.name;
                        details = DateUtils.formatDateTime(bInfo.createdAt, DateUtils.DateStyle.LONG, DateUtils.is24Hour());
                        premium = PremiumGate.isFeatureBlocked(PremiumGate.Feature.SETTINGS, null);
                        break;
                    }
                    case ABOUT_VERSION: {
                        // The version resource is a format string filled with the app name and
                        // then the version value.
                        title = String.format(AppUtils.getStringOrNull(R.string.prefs_about_version), AppUtils.getStringOrNull(R.string.app_name), AppSettings.getAppVersion());
                        break;
                    }
                }

                // Passing this as the listener routes the row's switch flips to onSwitchChanged
                // and its input queries to isInputMode.
                itemView.bind(
                        this,            // Listener
                        item,       // Item type
                        null,
                        value,      // Switch
                        icon,       // Icon resource
                        null,
                        title,      // Title text
                        details,    // Details text
                        null,
                        2,
                        accent,
                        premium,    // Premium
                        expand,
                        Boolean.TRUE,
                        true
                );

                // A new debounced listener is attached on every bind, replacing the previous one,
                // and captures this binding's item and index.
                itemView.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        switch (item) {
                            case LANGUAGE :
                                // These branches unwrap the row's context to its FragmentActivity
                                // before showing the dialog, whereas PASS_CODE, DATA_DELETE,
                                // DATA_BACKUP and ABOUT_LICENSES cast the context directly and
                                // need it to be the activity itself.
                                new LanguageDialog().show(ViewStyles.unwrapFragmentActivity(itemView.getContext()).getSupportFragmentManager(), null);
                                break;
                            case THEME :
                                // THEME opens no dialog; it posts the SETTINGS_THEME page as the
                                // value of a SETTINGS_FRAGMENT event so the listeners of that
                                // event can show the theme page.
                                AppSettings.notifyWithValue(AppSettings.Event.SETTINGS_FRAGMENT, SettingsPage.SETTINGS_THEME);
                                break;
                            case PALETTE: {
                                new PalettePickerDialog().show(ViewStyles.unwrapFragmentActivity(itemView.getContext()).getSupportFragmentManager(), null);
                                break;
                            }
                            case CURRENCY_DEFAULT : {
                                // The picker opens with the currently selected currency, and
                                // CurrencyUtils::persistCurrency is passed as the callback for the
                                // user's choice.
                                CurrencyDialogFragment.newInstance(
                                    CurrencyPicker.Scope.GENERAL,
                                    CurrencyUtils.getSelectedCurrency(),
                                    CurrencyUtils::persistCurrency
                                ).show(
                                    ViewStyles.unwrapFragmentActivity(itemView.getContext()).getSupportFragmentManager(), null
                                );
                                break;
                            }
                            case CURRENCY_FORMAT : {
                                new CurrencyFormatDialog().show(ViewStyles.unwrapFragmentActivity(itemView.getContext()).getSupportFragmentManager(), null);
                                break;
                            }
                            case FIRST_DAY_OF_MONTH: {
                                new FirstDayOfMonthDialog().show(ViewStyles.unwrapFragmentActivity(itemView.getContext()).getSupportFragmentManager(), null);
                                break;
                            }
                            case FIRST_DAY_OF_WEEK: {
                                new FirstDayOfWeekDialog().show(ViewStyles.unwrapFragmentActivity(itemView.getContext()).getSupportFragmentManager(), null);
                                break;
                            }
                            case LAUNCH_APP: {
                                new StartupScreenDialog().show(ViewStyles.unwrapFragmentActivity(itemView.getContext()).getSupportFragmentManager(), null);
                                break;
                            }
                            case PASS_CODE : {
                                // With a code already set, a tap edits the lock timeout; without
                                // one, the tap toggles the switch instead of opening setup
                                // directly.
                                if (PassCodeLock.hasPassCode()) {
                                    new PassCodeTimeoutDialog().show(((FragmentActivity) itemView.getContext()).getSupportFragmentManager(), null);
                                } else {
                                    itemView.toggleSwitch();
                                }
                                break;
                            }
                            case PALETTE_BLACK :
                            case DISPLAY_BUDGET :
                                itemView.toggleSwitch();
                                break;
                            case NOTIFICATIONS : {
                                // Only while notifications are enabled does a tap open the time
                                // picker; otherwise it just toggles the switch.
                                if (TypefaceManager.isFlagSet(AppSettings.Flag.NOTIFICATIONS)) {
                                    // Splits the stored minute count into picker fields, for
                                    // example 510 gives hour 8 and minute 30.
                                    int hours = AppFlow.getSession().getNotificationMinutes() / 60;
                                    int minutes = AppFlow.getSession().getNotificationMinutes() % 60;
                                    MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder();
                                    builder.setTitleText(AppUtils.getStringOrNull(R.string.prefs_personal_notifications))
                                            .setTimeFormat(DateUtils.is24Hour() ? 1 : 0)
                                            .setHour(hours).setMinute(minutes);
                                    MaterialTimePicker timePicker = builder.build();
                                    timePicker.show(ViewStyles.unwrapFragmentActivity(itemView.getContext()).getSupportFragmentManager(), "TIME_PICKER");
                                    // On confirm the picker's time is stored back as minutes since
                                    // midnight (21:15 becomes 1275), and PARAMS is fired for
                                    // listeners of that event.
                                    timePicker.addOnPositiveButtonClickListener(time -> {
                                        AppFlow.getSession().setNotificationMinutes(timePicker.getHour() * 60 + timePicker.getMinute());
                                        AppSettings.fireEvent(AppSettings.Event.PARAMS);
                                    });
                                } else {
                                    itemView.toggleSwitch();
                                }
                                break;
                            }
                            case DATA_DELETE: {
                                new DeleteDataDialog().show(((FragmentActivity) itemView.getContext()).getSupportFragmentManager(), null);
                                break;
                            }
                            case DATA_EXPORT_CSV : {
	                          // The export runs as a callback handed to PremiumGate.checkFeature
	                          // for the SETTINGS feature.
	                          PremiumGate.checkFeature(itemView.getContext(), PremiumGate.Feature.SETTINGS, null,
	                                  () -> {
		                                // A message named after the row is shown before exporting
		                                // and dismissed from the export's completion callback; the
		                                // MIN_VALUE to MAX_VALUE pair spans every possible
		                                // timestamp.
		                                FragmentActivity ctx = (FragmentActivity) itemView.getContext();
		                                StageRoutingActivity.showMessageOf(ctx, item.toString());
		                                BackupHelper.exportAndShare(itemView.getContext(), AppUtils.getStringOrNull(R.string.app_name), null, Pair.create(Long.MIN_VALUE, Long.MAX_VALUE), () -> StageRoutingActivity.dismissDialogsOf(ctx));
	                                }
	                          );
                                break;
                            }
                            case DATA_IMPORT_DATABASE : {
	                          PremiumGate.checkFeature(itemView.getContext(), PremiumGate.Feature.SETTINGS, null,
	                                  BackupHelper::launchImport
	                          );
                                break;
                            }
                            case DATA_EXPORT_DATABASE : {
	                          PremiumGate.checkFeature(itemView.getContext(), PremiumGate.Feature.SETTINGS, null,
	                                  () -> {
		                                // A USER backup entry named "Export" is added before the
		                                // database export starts.
		                                AppFlow.addBackupEntry(BackupStore.BackupType.USER, "Export", 0);
		                                BackupHelper.startExport();
	                                }
	                          );
                                break;
                            }
                            case DATA_BACKUP_CREATE : {
                                // The new USER backup gets a null name, so its row title falls
                                // back to the type's text; PARAMS is fired and a success toast
                                // shown, and the list is not rebuilt here.
                                AppFlow.addBackupEntry(BackupStore.BackupType.USER, null, 0);
                                AppSettings.fireEvent(AppSettings.Event.PARAMS);
                                AppUtils.showToast(AppUtils.getStringOrNull(R.string.backup_message_success), true);
                                break;
                            }
                            case DATA_BACKUP : {
	                            PremiumGate.checkFeature(itemView.getContext(), PremiumGate.Feature.SETTINGS, null,
	                                    () -> {
	    	                            // The payload is read again at click time using the index
	    	                            // captured at bind time, so it assumes the row list has
	    	                            // not changed since the bind.
	    	                            RestoreBackupDialog
	    		                            .newInstance((BackupStore.BackupInfo) getItemData(index))
	    		                            .show(((FragmentActivity) itemView.getContext()).getSupportFragmentManager(), null);
	                                }
	                          );
                                break;
                            }
                            case ABOUT_SHARE: {
                                // The shared text is the app name, its one-line description and
                                // the store link built from the package name, sent as plain text
                                // through a chooser.
                                String link = "https://play.google.com/store/apps/details?id=" + AppUtils.getAppPackageName();
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_TITLE, AppUtils.getStringOrNull(R.string.app_name));
                                intent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getStringOrNull(R.string.app_name));
                                intent.putExtra(Intent.EXTRA_TEXT, AppUtils.getStringOrNull(R.string.app_name) + "\n" + AppUtils.getStringOrNull(R.string.welcome_page_single_desc) + "\n\n" + link);
                                intent.setType("text/plain");
                                AppUtils.startActivitySafely(itemView.getContext(), Intent.createChooser(intent, AppUtils.getStringOrNull(R.string.prefs_about_share_app)));
                                break;
                            }
                            case ABOUT_SUPPORT: {
                                // Support mail is sent with the app title and an empty body
                                // string.
                                sendSupportEmail(itemView.getContext(), AppSettings.getAppTitle(), "");
                                break;
                            }
                            case ABOUT_TRANSLATE : {
                                // The external pages here and in the two branches below are opened
                                // with ACTION_VIEW through startActivitySafely.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://crowdin.com/project/moneyone"));
                                AppUtils.startActivitySafely(itemView.getContext(), intent);
                                break;
                            }
                            case ABOUT_PRIVACY: {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/money_privacy_free.html"));
                                AppUtils.startActivitySafely(itemView.getContext(), intent);
                                break;
                            }
                            case ABOUT_LICENSES: {
                                new LicensesDialog().show(((FragmentActivity) itemView.getContext()).getSupportFragmentManager(), null);
                                break;
                            }
                            case ABOUT_TERMS: {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/money_terms.html"));
                                AppUtils.startActivitySafely(itemView.getContext(), intent);
                                break;
                            }
                        }
                    }
                });
                break;
            }
            case 5 : {
                ((SettingsIconGridView) h.itemView).populate();
                break;
            }
        }
        return true;
    }

    /**
     * Runs from the delayed callback in onSwitchChanged, so the theme change happens after the 500
     * ms wait.
     */
    private static void applyFlag(boolean value) {
        AppSettings.setBlackThemeColors(value);
    }

    private static void openPassCodeSetup(ListItemView v) {
        // The mode goes in as the "mode" extra; an enum constant is Serializable, so putExtra
        // stores it that way.
        Intent i = new Intent(v.getContext(), ActivityPassCode.class);
        i.putExtra("mode", PassCodeView.PassCodeMode.PASS_CODE_SET);
        AppUtils.startActivitySafely(v.getContext(), i);
    }


    // Newest backups first
    private static int compareByOrder(BackupStore.BackupInfo t1, BackupStore.BackupInfo t2) {
        // Compares instead of subtracting, so two long timestamps cannot overflow an int result.
        // For example, t1 at 100 and t2 at 200 returns +1, placing t1 after the newer t2.
        return (t1.createdAt < t2.createdAt) ? +1 : ((t1.createdAt > t2.createdAt) ? -1 : 0);
    }
}
