/*
 * Builds and drives the rows of the settings, profile and about lists shown in a RecyclerView.
 * ItemModel keeps a flat list in which each row is one packed int holding a view kind (1 header, 2
 * item, 3 collapsible header, 4 subscription button) and an enum ordinal, and load fills it for a
 * Type from premium, account and flag state. The adapter maps each kind to a HeaderView, ItemView
 * or CollapsibleHeaderView, binds titles, icons, colours and switch values from the stored
 * ordinal, and acts on clicks and toggles through dialogs, activities and DM flags. The
 * aboutExpanded and profileExpanded flags shape what load produces, and updateItems reloads into a
 * second model and edits the live one row by row to match it. setType must run before updateItems
 * or collapseAll, because both reload the Type held by the model and a switch on a null Type
 * throws.
 */
package org.bravidor.moneyiq.views.account;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.ArrayList;
import java.util.Calendar;

import org.bravidor.moneyiq.ActivityMoneyIQ;
import org.bravidor.moneyiq.ActivityPassCode;
import org.bravidor.moneyiq.ActivityPremium;
import org.bravidor.moneyiq.ActivityRegistration;
import org.bravidor.moneyiq.ActivitySettings;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.Amounts;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.Destination;
import org.bravidor.moneyiq.data.IQ;
import org.bravidor.moneyiq.data.IQCurrencies;
import org.bravidor.moneyiq.data.IQCurrency;
import org.bravidor.moneyiq.data.IQOverview;
import org.bravidor.moneyiq.data.IQPremium;
import org.bravidor.moneyiq.data.IQSecurity;
import org.bravidor.moneyiq.data.IQTransactions;
import org.bravidor.moneyiq.data.PeriodSource;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.TimeHelper;
import org.bravidor.moneyiq.helpers.ViewAnimator;
import org.bravidor.moneyiq.helpers.ViewUtils;
import org.bravidor.moneyiq.registration.BillingManager;
import org.bravidor.moneyiq.views.CollapsibleHeaderView;
import org.bravidor.moneyiq.views.HeaderView;
import org.bravidor.moneyiq.views.ItemView;
import org.bravidor.moneyiq.views.transaction.DateDialog;

/**
 * Serves as adapter, click listener and ItemView.Listener for every row it creates, so one
 * instance receives all user actions from the list; settingsMode is handed to every row view it
 * builds.
 */
public class SettingsAdapter extends RecyclerView.Adapter
implements
        View.OnClickListener,
        ItemView.Listener {

    /**
     * Selects which row set ItemModel.load builds: SETTINGS_MINI combines a profile block, common
     * settings with export and about; SETTINGS has common settings and about; PROFILE has profile
     * and data rows; ABOUT has about and information rows.
     */
    public enum Type {
        PROFILE,
        SETTINGS,
        ABOUT,
        SETTINGS_MINI
    }

    /**
     * Ordinals of these values are stored in packed rows of kinds 1 and 3 and read back through
     * HeaderType.values(), so reordering or inserting constants changes what already stored rows
     * mean. The 5-bit ordinal field can hold at most 32 constants.
     */
    private enum HeaderType {
        PROFILE,
        PREMIUM,
        COMMON,
        PERSONAL,
        ABOUT,
        INFORMATION,
        DATA,
        FAKE
    }

    /**
     * Ordinals are packed into bits 27-31 of rows of kinds 2 and 4, capping this enum at 32
     * constants; it has 30, so PASS_CODE (ordinal 16) and every later constant set the sign bit of
     * the packed int, which getOrdinalAt masks away again.
     */
    private enum SimpleType {
        PROFILE_NAME,
        PROFILE_CHANGE_PASSWORD,
        PROFILE_EMAIL,
        PROFILE_SIGN_IN,
        PROFILE_SIGN_OUT,
        SUBSCRIPTION_FREE_VERSION,
        SUBSCRIPTION_PREMIUM,
        SUBSCRIPTION_PREMIUM_BUY,
        SUBSCRIPTION_PREMIUM_RENEW,
        SUBSCRIPTION_PREMIUM_ACTIVATE,
        LANGUAGE,
        PALETTE,
        CURRENCY_DEFAULT,
        CURRENCY_FORMAT,
        FIRST_DAY_OF_MONTH,
        FIRST_DAY_OF_WEEK,
        PASS_CODE,
        NOTIFICATIONS,
        DISPLAY_BUDGET,
        EXPORT_DATA,
        NEW_TRANSACTION,
        ABOUT_VERSION,
        ABOUT_FAQ,
        ABOUT_SUPPORT,
        ABOUT_SHARE_APP,
        ABOUT_RATE_APP,
        ABOUT_HELP_TO_TRANSLATE,
        ABOUT_OPEN_SOURCE_LICENSES,
        ABOUT_PRIVACY_POLICY,
        ABOUT_TERM_OF_USE
    }

    /**
     * Adds nothing to ViewHolder; all row behaviour lives in itemView, which bindHolder casts
     * according to the row kind.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Passed to every row view constructor and chooses the COMMON header label in bindHolder.
     */
    private boolean settingsMode;
    /**
     * Replaced in place by updateItems rather than swapped, so the list RecyclerView reads stays
     * the same object.
     */
    private ItemModel model = new ItemModel();

    /**
     * Read by load for SETTINGS, SETTINGS_MINI and ABOUT; set by clicks on a collapsible ABOUT or
     * INFORMATION header and cleared only by collapseAll.
     */
    private boolean aboutExpanded;
    /**
     * Read by load only for SETTINGS_MINI; set by a click on the collapsible PROFILE header and
     * cleared only by collapseAll.
     */
    private boolean profileExpanded;

    public SettingsAdapter(boolean settingsMode) {
        this.settingsMode = settingsMode;
    }

    //-------------------------------------------------------------
    // Model
    //-------------------------------------------------------------

    private class ItemModel {
        /**
         * Parallel to values: index i in both lists describes row i, so every insert, remove and
         * set must touch both or rows and values drift apart.
         */
        private ArrayList<Integer> packedItems = new ArrayList<>();
        private ArrayList<Object> values = new ArrayList<>();
        /**
         * Kept so updateItems can build a fresh model of the same Type; null until load first
         * runs.
         */
        private Type type;

        // kind in bits 22-26, ordinal in bits 27-31
        private int pack(int kind, int ordinal, long flags) {
            // The low 22 bits keep flags masked by 0x3ff7ff, so they never reach the kind field;
            // kind must stay within 0-31 or it spills into the ordinal bits. Example: kind 2 and
            // LANGUAGE (ordinal 10) with flags -1 give 0x003ff7ff | 0x00800000 | 0x50000000 =
            // 0x50bff7ff, from which getKindAt reads 2 and getOrdinalAt reads 10.
            return ((int)flags & 0x3ff7ff) | (kind << 22) | (ordinal << 27);
        }

        /**
         * ArrayList.add at an index shifts later rows down by one in both lists; flags are always
         * -1 here, and the position passed in is returned unchanged.
         */
        private int insert(int kind, int ordinal, Object value, int position) {
            values.add(position, value);
            packedItems.add(position, pack(kind, ordinal, -1));
            return position;
        }

        /**
         * Appends after the last row; a null enum stores ordinal 0.
         */
        private int add(int kind, Enum<?> ordinal, Object value) {
            return insert(kind, ordinal != null ? ordinal.ordinal() : 0, value, packedItems.size());
        }

        /**
         * Deletes the same index repeatedly, because each removal shifts the next row into it; a
         * count of zero or less removes nothing.
         */
        private void removeRange(int position, int itemCount) {
            while (--itemCount >= 0) {
                packedItems.remove(position);
                values.remove(position);
            }
        }

        /**
         * Overwrites row position with a new kind, ordinal and value; its flags come from the
         * adapter's getItemId for that position, but only their masked low bits are stored, which
         * neither getKindAt nor getOrdinalAt reads.
         */
        private int replace(int kind, int ordinal, Object value, int position) {
            values.set(position, value);
            packedItems.set(position, pack(kind, ordinal, SettingsAdapter.this.getItemId(position)));
            return position;
        }

        /**
         * Linear search from offset for the first row with both this kind and this ordinal, or -1;
         * updateItems passes its cursor as offset so rows already synced are never matched again.
         */
        int indexOf(int offset, int kind, int ordinal) {
            for (int i = offset, c = getCount(); i < c; i++) {
                if (getKindAt(i) == kind
                        && getOrdinalAt(i) == ordinal) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * An out-of-range position gives null instead of throwing, as does any row added with a
         * null value; every row built by load has a null value.
         */
        public Object getValue(int position) {
            return position < 0 || position >= values.size() ? null : values.get(position);
        }

        void clear() {
            packedItems.clear();
            values.clear();
        }

        /**
         * Rebuilds the whole list from scratch, reading premium, account and flag state at call
         * time, so two loads of the same Type differ when that state or the expanded flags change
         * in between.
         */
        void load(Type type) {
            clear();
            this.type = type;

            SimpleType st;
            switch (this.type) {
                // Without premium, only the buy or activate button precedes the common rows and no
                // profile header is shown; with premium, the profile block is either fully listed
                // or a single collapsible PROFILE header.
                case SETTINGS_MINI: {
                    if (!IQ.isPremium()) {
                        // When the PREMIUM_NEED_TO_CONSUME flag is set the activate button
                        // replaces the other subscription button; the same choice repeats in each
                        // branch below.
                        st = DM.getFlag(DM.Flag.PREMIUM_NEED_TO_CONSUME)
                                ? SimpleType.SUBSCRIPTION_PREMIUM_ACTIVATE
                                : SimpleType.SUBSCRIPTION_PREMIUM_BUY;
                        add(4, st, null);
                    } else if (profileExpanded) {
                        add(1, HeaderType.PROFILE, null);
                        if (IQ.isPremium()) {
                            // An expired premium gets a kind-4 SUBSCRIPTION_PREMIUM button, which
                            // bindHolder labels as renew; an active one gets a plain kind-2 row
                            // whose subtitle shows the expiry.
                            if (IQ.isPremiumExpired()) {
                                st = DM.getFlag(DM.Flag.PREMIUM_NEED_TO_CONSUME)
                                        ? SimpleType.SUBSCRIPTION_PREMIUM_ACTIVATE
                                        : SimpleType.SUBSCRIPTION_PREMIUM;
                                add(4, st, null);
                            } else {
                                add(2, SimpleType.SUBSCRIPTION_PREMIUM, null);
                            }
                        } else {
                            st = DM.getFlag(DM.Flag.PREMIUM_NEED_TO_CONSUME)
                                    ? SimpleType.SUBSCRIPTION_PREMIUM_ACTIVATE
                                    : SimpleType.SUBSCRIPTION_PREMIUM_BUY;
                            add(4, st, null);
                        }
                        // Anonymous users get only a sign-in row; signed-in users get name, email,
                        // a change-password row when hasPassword() is true, and sign-out, with st
                        // carrying the last row to the shared add below.
                        if (BillingManager.isAnonymous()) {
                            st = SimpleType.PROFILE_SIGN_IN;
                        } else {
                            add(2, SimpleType.PROFILE_NAME, null);
                            add(2, SimpleType.PROFILE_EMAIL, null);
                            if (BillingManager.hasPassword())
                                add(2, SimpleType.PROFILE_CHANGE_PASSWORD, null);
                            st = SimpleType.PROFILE_SIGN_OUT;
                        }
                        add(2, st, null);
                    } else {
                        add(3, HeaderType.PROFILE, null);
                    }

                    add(1, HeaderType.COMMON, null);
                    add(2, SimpleType.LANGUAGE, null);
                    add(2, SimpleType.PALETTE, null);
                    add(2, SimpleType.CURRENCY_DEFAULT, null);
                    add(2, SimpleType.CURRENCY_FORMAT, null);
                    add(2, SimpleType.FIRST_DAY_OF_WEEK, null);
                    add(2, SimpleType.FIRST_DAY_OF_MONTH, null);
                    add(2, SimpleType.PASS_CODE, null);
                    add(2, SimpleType.DISPLAY_BUDGET, null);
                    add(2, SimpleType.EXPORT_DATA, null);

                    // Collapsed, the about block keeps its header and first three rows and ends in
                    // a collapsible ABOUT header; expanded, the same three rows lead and four more
                    // follow, so updateItems keeps the shared prefix and changes only the tail.
                    if (aboutExpanded) {
                        add(1, HeaderType.ABOUT, null);
                        add(2, SimpleType.ABOUT_VERSION, null);
                        add(2, SimpleType.ABOUT_RATE_APP, null);
                        add(2, SimpleType.ABOUT_SUPPORT, null);
                        add(2, SimpleType.ABOUT_SHARE_APP, null);
                        add(2, SimpleType.ABOUT_HELP_TO_TRANSLATE, null);
                        add(2, SimpleType.ABOUT_PRIVACY_POLICY, null);
                        add(2, SimpleType.ABOUT_OPEN_SOURCE_LICENSES, null);
                    } else {
                        add(1, HeaderType.ABOUT, null);
                        add(2, SimpleType.ABOUT_VERSION, null);
                        add(2, SimpleType.ABOUT_RATE_APP, null);
                        add(2, SimpleType.ABOUT_SUPPORT, null);
                        add(3, HeaderType.ABOUT, null);
                    }
                    break;
                }
                // Active premium shows no button; expired or absent premium puts a kind-4 button
                // ahead of the PROFILE header, and an active subscription instead appears as a row
                // inside the signed-in block.
                case PROFILE: {
                    if (IQ.isPremium()) {
                        if (IQ.isPremiumExpired()) {
                            st = DM.getFlag(DM.Flag.PREMIUM_NEED_TO_CONSUME)
                                    ? SimpleType.SUBSCRIPTION_PREMIUM_ACTIVATE
                                    : SimpleType.SUBSCRIPTION_PREMIUM;
                            add(4, st, null);
                        }
                    } else {
                        st = DM.getFlag(DM.Flag.PREMIUM_NEED_TO_CONSUME)
                                ? SimpleType.SUBSCRIPTION_PREMIUM_ACTIVATE
                                : SimpleType.SUBSCRIPTION_PREMIUM_BUY;
                        add(4, st, null);
                    }

                    if (BillingManager.isAnonymous()) {
                        add(1, HeaderType.PROFILE, null);
                        st = SimpleType.PROFILE_SIGN_IN;
                    } else {
                        add(1, HeaderType.PROFILE, null);
                        if (IQ.isPremium() && !IQ.isPremiumExpired())
                            add(2, SimpleType.SUBSCRIPTION_PREMIUM, null);
                        add(2, SimpleType.PROFILE_NAME, null);
                        add(2, SimpleType.PROFILE_EMAIL, null);
                        if (BillingManager.hasPassword())
                            add(2, SimpleType.PROFILE_CHANGE_PASSWORD, null);
                        st = SimpleType.PROFILE_SIGN_OUT;
                    }
                    add(2, st, null);

                    add(1, HeaderType.DATA, null);
                    add(2, SimpleType.EXPORT_DATA, null);
                    break;
                }

                // The rate row appears only when PeriodSource.canRateApp() allows it; privacy and
                // licenses stay hidden behind a collapsible INFORMATION header until aboutExpanded
                // is set.
                case ABOUT: {
                    add(1, HeaderType.ABOUT, null);
                    add(2, SimpleType.ABOUT_VERSION, null);
                    if (PeriodSource.canRateApp())
                        add(2, SimpleType.ABOUT_RATE_APP, null);
                    add(2, SimpleType.ABOUT_SHARE_APP, null);
                    add(2, SimpleType.ABOUT_SUPPORT, null);
                    add(2, SimpleType.ABOUT_HELP_TO_TRANSLATE, null);
                    if (aboutExpanded) {
                        add(1, HeaderType.INFORMATION, null);
                        add(2, SimpleType.ABOUT_PRIVACY_POLICY, null);
                        add(2, SimpleType.ABOUT_OPEN_SOURCE_LICENSES, null);
                    } else {
                        add(3, HeaderType.INFORMATION, null);
                    }
                    break;
                }

                // Same common rows as SETTINGS_MINI but without EXPORT_DATA or any profile block;
                // premium users see no subscription button.
                case SETTINGS: {
                    if (!IQ.isPremium()) {
                        st = DM.getFlag(DM.Flag.PREMIUM_NEED_TO_CONSUME)
                                ? SimpleType.SUBSCRIPTION_PREMIUM_ACTIVATE
                                : SimpleType.SUBSCRIPTION_PREMIUM_BUY;
                        add(4, st, null);
                    }

                    add(1, HeaderType.COMMON, null);
                    add(2, SimpleType.LANGUAGE, null);
                    add(2, SimpleType.PALETTE, null);
                    add(2, SimpleType.CURRENCY_DEFAULT, null);
                    add(2, SimpleType.CURRENCY_FORMAT, null);
                    add(2, SimpleType.FIRST_DAY_OF_WEEK, null);
                    add(2, SimpleType.FIRST_DAY_OF_MONTH, null);
                    add(2, SimpleType.PASS_CODE, null);
                    add(2, SimpleType.DISPLAY_BUDGET, null);

                    if (aboutExpanded) {
                        add(1, HeaderType.ABOUT, null);
                        add(2, SimpleType.ABOUT_VERSION, null);
                        add(2, SimpleType.ABOUT_RATE_APP, null);
                        add(2, SimpleType.ABOUT_SUPPORT, null);
                        add(2, SimpleType.ABOUT_SHARE_APP, null);
                        add(2, SimpleType.ABOUT_HELP_TO_TRANSLATE, null);
                        add(2, SimpleType.ABOUT_PRIVACY_POLICY, null);
                        add(2, SimpleType.ABOUT_OPEN_SOURCE_LICENSES, null);
                    } else {
                        add(1, HeaderType.ABOUT, null);
                        add(2, SimpleType.ABOUT_VERSION, null);
                        add(2, SimpleType.ABOUT_RATE_APP, null);
                        add(2, SimpleType.ABOUT_SUPPORT, null);
                        add(3, HeaderType.ABOUT, null);
                    }
                    break;
                }
            }
        }

        public int getCount() {
            return packedItems == null ? 0 : packedItems.size();
        }

        /**
         * Returns -1 for an out-of-range index, a kind that no case in createItemHolder or
         * bindHolder handles.
         */
        public int getKindAt(int index) {
            return index < 0 || index >= packedItems.size() ? -1
                    : (packedItems.get(index) >> 22) & 0x1f;
        }

        /**
         * The mask after the arithmetic shift drops the sign-extended bits, so ordinals 16-31
         * stored in the sign bit come back positive: a packed PASS_CODE row shifted right by 27
         * gives -16, and -16 & 0x1f is 16.
         */
        public int getOrdinalAt(int index) {
            return index < 0 || index >= packedItems.size() ? -1
                    : (packedItems.get(index) >> 27) & 0x1f;
        }

        public Type getType() {
            return type;
        }
    }

    @Override
    public int getItemCount() {
        return model.getCount();
    }

    /**
     * The view type is the row kind, so RecyclerView only reuses a holder between rows of the same
     * kind and createItemHolder receives that kind.
     */
    @Override
    public int getItemViewType(int position) {
        return model.getKindAt(position);
    }

    @Override
    public int getIntValue(Enum<?> token) {
        // Always 0 for every token.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Gives the secondary text of an item row from its SimpleType token; the cast throws
     * ClassCastException for any other enum, and tokens without a case, headers included, get
     * null.
     */
    @Override
    public String getValueText(Context context, Enum<?> token) {
        switch ((SimpleType) token) {
            case PROFILE_EMAIL:
                return BillingManager.getUserEmail();
            case PROFILE_NAME:
                return BillingManager.getUserName();
            case LANGUAGE:
                return DM.getLanguageName();
            case PALETTE:
                return DM.getPaletteName(DM.getPalette());
            case CURRENCY_DEFAULT: {
                // Fills the format resource with the currency's display name and its code.
                final IQCurrency currency = IQCurrencies.getDefaultCurrency();
                return H.formatString(R.string.prefs_general_currency_default_value,
                        IQCurrencies.getCurrencyName(currency), currency.getCode());
            }
            // Runs a fixed sample string through b.a.a.d.a and formats the result with the saved
            // currency format and the default currency, so the row previews the chosen format.
            case CURRENCY_FORMAT: {
                final IQCurrency currency = IQCurrencies.getDefaultCurrency();
                return IQCurrencies.formatWithStyle(IQ.getSettings().getCurrencyFormat(),
                        currency, b.a.a.d.a((CharSequence) "-1234567.1234567"), false);
            }
            case FIRST_DAY_OF_MONTH:
                return IQOverview.formatFullDate(PeriodSource.getFirstDayOfMonth());
            case FIRST_DAY_OF_WEEK:
                return Amounts.getDayOfWeekName(PeriodSource.getFirstDayOfWeek());
            // Unlimited premium has no subtitle and expired premium a fixed text. Otherwise the
            // medium-length expiry date is paired with a plural: 3 days left selects the plural
            // form for 3 and inserts 3 into it.
            case SUBSCRIPTION_PREMIUM:
                if (IQ.isPremiumUnlimited()) return null;
                if (IQ.isPremiumExpired()) {
                    return H.getString(R.string.prefs_premium_expired);
                } else {
                    return H.formatString(R.string.prefs_premium_expire,
                            TimeHelper.formatDate(PeriodSource.getPremiumExpireDate(), TimeHelper.DateLength.MEDIUM),
                            H.getQuantityString(R.plurals.days, PeriodSource.getPremiumDaysLeft(),
                                    PeriodSource.getPremiumDaysLeft()));
                }
            case SUBSCRIPTION_PREMIUM_ACTIVATE:
                // Uses the in-process text when IQ.isPremium() is already true and the activate
                // text otherwise.
                return H.getString(IQ.isPremium()
                        ? R.string.prefs_premium_activate_process
                        : R.string.prefs_premium_activate);
            case SUBSCRIPTION_PREMIUM_BUY: {
                // Three outcomes: no sale gives the free-version description, a sale with discount
                // 0 the generic sale text, and a sale with discount 30 formats
                // prefs_premium_sale_n with 30. getSale() is read only when isSale() is true.
                final boolean sale = IQ.isSale();
                final int n = sale ? IQ.getSale().getDiscount() : 0;
                return sale
                        ? (n == 0
                        ? H.getString(R.string.prefs_premium_sale)
                        : H.formatString(R.string.prefs_premium_sale_n, n))
                        : H.getString(R.string.prefs_premium_free_desc);
            }
            case SUBSCRIPTION_FREE_VERSION:
                return H.getString(R.string.prefs_premium_free_desc);
            case SUBSCRIPTION_PREMIUM_RENEW:
                // Text appears only when a sale is on, a renew discount exists and it has not been
                // used; bindHolder uses the same three-part test to colour the row.
                return IQ.isSale() && PeriodSource.hasRenewDiscount() && !PeriodSource.isRenewDiscountUsed()
                        ? H.getString(R.string.prefs_premium_renew_sale) : null;
            case PASS_CODE:
                // The lock type's name is shown only when a pass code is set.
                return IQSecurity.isPassCodeSet() ? IQSecurity.getLockName(IQSecurity.getLockType()) : null;
            case NEW_TRANSACTION:
                return IQTransactions.getTypeName(IQ.getSettings().getNewTransactionType());
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // The cast assumes every holder came from createItemHolder.
        bindItem((ItemHolder)h, position);
    }

    //-------------------------------------------------------------
    // Adapter
    //-------------------------------------------------------------

    public void setType(Type type) {
        // Full reload followed by a whole-list notification, unlike updateItems which edits row by
        // row; also stores the Type that updateItems and collapseAll reload later.
        model.load(type);
        notifyDataSetChanged();
    }

    public void bindItem(ItemHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public void onToggle(final ItemView view, final Context context, Enum<?> token, boolean value) {
        switch ((SimpleType) token) {
            case NOTIFICATIONS:
                DM.setFlag(DM.Flag.NOTIFICATIONS, value);
                break;
            case PASS_CODE:
                // Switching off while a code exists clears it at once; switching on while none
                // exists opens the pass code screen after ViewAnimator.openDelay, then after a
                // further resetDelay calls toggle() on the row. The other two combinations change
                // nothing.
                if (IQSecurity.isPassCodeSet() && !value) {
                    IQSecurity.setPassCode((String) null);
                } else if (!IQSecurity.isPassCodeSet() && value) {
                    H.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context, ActivityPassCode.class);
                            // PassCodeLayout.Mode is an enum, so this putExtra call stores it as a
                            // Serializable extra.
                            intent.putExtra("mode", PassCodeLayout.Mode.SET_PASS_CODE);
                            H.startActivity(context, intent);

                            H.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    view.toggle();
                                }
                            }, Long.valueOf(ViewAnimator.resetDelay));
                        }
                    }, Long.valueOf(ViewAnimator.openDelay));
                }
                break;
            case DISPLAY_BUDGET:
                DM.setFlag(DM.Flag.DISPLAY_BUDGET, value);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isEnabled(Enum<?> token) {
        // Every row is reported enabled; premium locking is shown through the premium flag in
        // bindHolder, and some actions check IQPremium.runIfUnlocked instead.
        return true;
    }

    /**
     * Kind 1 becomes a HeaderView padded by LayoutHelper.dp[8] top and bottom, kinds 2 and 4 an
     * ItemView, kind 3 a CollapsibleHeaderView padded dp[8] top and dp[20] bottom. Only kinds 2, 3
     * and 4 get this adapter as click listener, so kind-1 headers never reach onClick. Any other
     * kind leaves item null, which ViewHolder's constructor rejects.
     */
    public ItemHolder createItemHolder(ViewGroup parent, int kind) {
        View item = null;
        switch (kind) {
            case 1:
                item = new HeaderView(parent.getContext(), settingsMode);
                item.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                item.setPadding(0, LayoutHelper.dp[8], 0, LayoutHelper.dp[8]);
                break;

            case 2:
            case 4:
                item = new ItemView(parent.getContext(), settingsMode);
                item.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                item.setOnClickListener(this);
                break;

            case 3:
                item = new CollapsibleHeaderView(parent.getContext(), settingsMode);
                item.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                item.setPadding(0, LayoutHelper.dp[8], 0, LayoutHelper.dp[20]);
                item.setOnClickListener(this);
                break;
        }
        return new ItemHolder(item);
    }

    /**
     * Binds a row from its kind and stored ordinal and returns true; it returns false only when
     * there is no holder or view, which updateItems uses to decide whether to call c(p).
     */
    private boolean bindHolder(ItemHolder h, int position) {
        if (h == null || h.itemView == null) return false;
        int kind = getItemViewType(position);
        String title = null;
        ItemView view;
        Boolean value = null;
        int name = 0;
        int icon = R.drawable.ic_rate;
        int color;
        boolean premium = false;
        SimpleType type;
        switch (kind) {
            // FAKE has no label and is set up with a null title; COMMON reads prefs_settings in
            // settings mode and prefs_general otherwise.
            case 1: // header
                HeaderView hv = (HeaderView)h.itemView;
                // The stored ordinal indexes HeaderType.values(); a -1 from an out-of-range
                // position would throw here.
                HeaderType header = HeaderType.values()[getItemOrdinal(position)];
                switch (header) {
                    case ABOUT: name = R.string.prefs_about; break;
                    case PROFILE: name = R.string.prefs_profile; break;
                    case PREMIUM: name = R.string.prefs_premium; break;
                    case COMMON: name = settingsMode ? R.string.prefs_settings : R.string.prefs_general; break;
                    case PERSONAL: name = R.string.prefs_personal; break;
                    case DATA: name = R.string.prefs_data; break;
                    case INFORMATION: name = R.string.prefs_info; break;
                }
                hv.setup(header, name != 0 ? H.getString(name) : null, getSettingsValue(), null);
                return true;

            // name, icon and color are reset for each row. value stays null except for the three
            // switch rows, and premium comes from IQPremium.isLocked only for the first day of
            // month, pass code and export rows. Every kind-2 ordinal that load produces has a case
            // here.
            case 2: // item
                view = (ItemView)h.itemView;
                type = SimpleType.values()[getItemOrdinal(position)];
                name = 0; icon = 0; color = getSettingsValue();
                switch (type) {
                    case PROFILE_SIGN_IN:
                        name = R.string.prefs_profile_sign_in;
                        icon = R.drawable.ic_signout;
                        break;

                    case PROFILE_NAME:
                        name = R.string.prefs_profile_name;
                        icon = R.drawable.ic_account;
                        break;

                    case PROFILE_EMAIL:
                        name = R.string.prefs_profile_email;
                        icon = R.drawable.ic_email;
                        break;

                    case PROFILE_CHANGE_PASSWORD:
                        // load adds this row only when hasPassword() is true, so rows it builds
                        // take the change-password label.
                        name = BillingManager.hasPassword()
                                ? R.string.prefs_profile_change_password
                                : R.string.registration_password_hint_new;
                        icon = R.drawable.ic_password;
                        break;

                    case PROFILE_SIGN_OUT:
                        name = R.string.prefs_profile_sign_out;
                        icon = R.drawable.ic_signout;
                        break;

                    case SUBSCRIPTION_FREE_VERSION:
                        name = R.string.prefs_premium_free;
                        icon = R.drawable.ic_free;
                        break;

                    case SUBSCRIPTION_PREMIUM:
                        name = IQ.isPremiumUnlimited()
                                ? R.string.prefs_premium_unlimited : R.string.prefs_subscription;
                        icon = R.drawable.ic_premium;
                        break;

                    case SUBSCRIPTION_PREMIUM_RENEW:
                        name = R.string.prefs_premium_renew;
                        icon = IQ.isSale() ? R.drawable.ic_sale : R.drawable.ic_buy;
                        // The premium colour applies only under the same three-part test that
                        // gives the row its subtitle in getValueText.
                        color = IQ.isSale() && PeriodSource.hasRenewDiscount() && !PeriodSource.isRenewDiscountUsed()
                                ? ResourceHelper.getColor(R.color.premium) : color;
                        break;

                    case LANGUAGE:
                        name = R.string.prefs_general_language;
                        icon = R.drawable.ic_language;
                        break;

                    case PALETTE:
                        name = R.string.prefs_general_palette;
                        icon = R.drawable.ic_palette;
                        break;

                    case CURRENCY_DEFAULT:
                        name = R.string.prefs_general_currency_default;
                        icon = R.drawable.icon_32;
                        break;

                    case CURRENCY_FORMAT:
                        name = R.string.prefs_general_currency_format;
                        icon = R.drawable.ic_format;
                        break;

                    case FIRST_DAY_OF_MONTH:
                        name = R.string.prefs_general_first_day_of_month;
                        icon = R.drawable.ic_date_day;
                        premium = IQPremium.isLocked(IQPremium.LockFeature.SETTINGS, null);
                        break;

                    case FIRST_DAY_OF_WEEK:
                        name = R.string.prefs_general_first_day_of_week;
                        icon = R.drawable.ic_date_range;
                        break;


                    case NOTIFICATIONS:
                        name = R.string.prefs_personal_notifications;
                        icon = R.drawable.ic_notifications;
                        value = DM.getFlag(DM.Flag.NOTIFICATIONS);
                        break;

                    case DISPLAY_BUDGET:
                        name = R.string.ui_page_budget;
                        icon = R.drawable.ic_budget2;
                        value = DM.getFlag(DM.Flag.DISPLAY_BUDGET);
                        break;

                    case PASS_CODE:
                        name = R.string.prefs_personal_pass_code;
                        icon = R.drawable.ic_fingerprint;
                        value = IQSecurity.isPassCodeSet();
                        premium = IQPremium.isLocked(IQPremium.LockFeature.SETTINGS, null);
                        break;

                    case EXPORT_DATA:
                        name = R.string.prefs_personal_export;
                        icon = R.drawable.ic_export;
                        premium = IQPremium.isLocked(IQPremium.LockFeature.SETTINGS, null);
                        break;

                    case NEW_TRANSACTION:
                        name = R.string.prefs_personal_new_transaction;
                        icon = R.drawable.ic_add;
                        break;

                    case ABOUT_VERSION:
                        // The only row titled directly: app name and getAppVersion() fill
                        // prefs_about_version, and name stays 0 because title is already set.
                        name = 0;
                        icon = R.drawable.ic_version;
                        title = String.format(H.getString(R.string.prefs_about_version),
                                H.getString(R.string.app_name), getAppVersion());
                        break;

                    case ABOUT_FAQ:
                        name = R.string.prefs_about_faq;
                        icon = R.drawable.ic_faq;
                        break;

                    case ABOUT_RATE_APP:
                        name = R.string.prefs_about_rate_us;
                        icon = R.drawable.ic_rate;
                        break;

                    case ABOUT_SHARE_APP:
                        name = R.string.prefs_about_share_app;
                        icon = R.drawable.ic_share;
                        break;

                    case ABOUT_HELP_TO_TRANSLATE:
                        name = R.string.prefs_about_translate;
                        icon = R.drawable.ic_translate;
                        break;

                    case ABOUT_OPEN_SOURCE_LICENSES:
                        name = R.string.prefs_info_open_source_licenses;
                        icon = R.drawable.ic_osl;
                        break;

                    case ABOUT_PRIVACY_POLICY:
                        name = R.string.prefs_info_privacy_policy;
                        icon = R.drawable.ic_privacy;
                        break;

                    case ABOUT_SUPPORT:
                        name = R.string.prefs_about_support;
                        icon = R.drawable.ic_email;
                        break;

                    case ABOUT_TERM_OF_USE:
                        name = R.string.prefs_info_terms_of_service;
                        icon = R.drawable.ic_description;
                        break;
                }

                // Every row other than ABOUT_VERSION takes its title from the name resource chosen
                // above.
                if (title == null) title = H.getString(name);
                // Unlike the kind-4 call below, this passes the switch value and premium flag, and
                // false where kind 4 passes true.
                view.setup(this, false, type, value, icon,
                        null, title, 4, false, color, premium);
                return true;

            case 3: // collapsible header
                CollapsibleHeaderView chv = (CollapsibleHeaderView)h.itemView;
                // The stored ordinal selects the section this header expands when clicked, read
                // back in onClick through getType().
                HeaderType t = HeaderType.values()[getItemOrdinal(position)];
                // Only PROFILE, ABOUT and INFORMATION get a title here. The collapsible ABOUT row
                // uses the information label, not the about label.
                switch (t) {
                    case PROFILE: name = R.string.prefs_profile; break;
                    case ABOUT: name = R.string.prefs_info; break;
                    case INFORMATION: name = R.string.prefs_info; break;
                }
                chv.setup(t, H.getString(name), getSettingsValue(), false);
                return true;

            case 4: // subscription button
                // Subscription buttons carry no switch value or premium flag. SUBSCRIPTION_PREMIUM
                // here is the expired-premium button from load, so it reads renew in the sale
                // colour, while BUY reads renew when IQ.isPremium() and the premium label
                // otherwise.
                view = (ItemView)h.itemView;
                type = SimpleType.values()[getItemOrdinal(position)];
                color = getSettingsValue();
                switch (type) {
                    case ABOUT_RATE_APP:
                        name = R.string.prefs_about_rate_us;
                        icon = R.drawable.ic_rate;
                        break;

                    case SUBSCRIPTION_PREMIUM:
                        name = R.string.prefs_premium_renew;
                        icon = R.drawable.ic_premium;
                        color = ResourceHelper.getColor(R.color.sale);
                        break;

                    case SUBSCRIPTION_PREMIUM_BUY:
                        name = IQ.isPremium() ? R.string.prefs_premium_renew : R.string.prefs_premium;
                        icon = R.drawable.ic_premium;
                        color = ResourceHelper.getColor(R.color.premium);
                        break;

                    case SUBSCRIPTION_PREMIUM_RENEW:
                        name = R.string.prefs_premium_renew;
                        // Unlike the kind-2 renew row, this test does not check whether the renew
                        // discount was used.
                        icon = IQ.isSale() && PeriodSource.hasRenewDiscount() ? R.drawable.ic_sale : R.drawable.ic_buy;
                        color = IQ.isSale() && PeriodSource.hasRenewDiscount() ? ResourceHelper.getColor(R.color.premium) : color;
                        break;

                    case SUBSCRIPTION_PREMIUM_ACTIVATE:
                        name = R.string.prefs_premium;
                        icon = R.drawable.ic_premium;
                        break;

                    default:
                        name = 0;
                        icon = 0;
                        break;
                }
                view.setup(this, false, type, null, icon,
                        null, H.getString(name), 4, true, color, false);
                return true;
        }
		// Reached only for a kind outside 1-4, such as the -1 given for an out-of-range position;
		// nothing is bound.
		return true;
	}

    /**
     * Reads the versionName of this package; a null PackageInfo or any exception gives an empty
     * string instead of failing.
     */
    public static String getAppVersion() {
		String diff;
		try {
            PackageInfo info = H.getContext().getPackageManager().getPackageInfo(H.getPackageName(), 0);
            diff = info != null ? info.versionName : "";
		} catch (Exception e) {
			diff = "";
		}
		return diff;
	}

    /**
     * Used as the support mail subject: app name, version, and the account id or the word none
     * when there is no account.
     */
    public static String getAppSummary() {
        return H.getString(R.string.app_name) + " " + getAppVersion() + " " +
                (BillingManager.hasAccount() ? BillingManager.getAccount().getId() : "none");
    }

    private int getSettingsValue() {
        // Colour for the ActivitySettings palette key, passed as the colour argument to every
        // header and row setup.
        return DM.getColors().getColor(ActivitySettings.getPaletteKey());
    }

    public int getItemOrdinal(int index) {
        // -1 for an out-of-range index, which would throw when used to index values() in
        // bindHolder.
        return model.getOrdinalAt(index);
    }

    @Override
    public void onClick(final View view) {
        DM.getColors().select(ActivityMoneyIQ.getPaletteKey());
        if (view instanceof CollapsibleHeaderView) {
            final CollapsibleHeaderView header = (CollapsibleHeaderView)view;
            // RecyclerView adds item views as its direct children, so the parent of a header built
            // by createItemHolder is the RecyclerView.
            final RecyclerView recycler = (RecyclerView)header.getParent();
            // Only PROFILE, ABOUT and INFORMATION set a flag, ABOUT and INFORMATION both set
            // aboutExpanded, and nothing in onClick clears either flag.
            switch ((HeaderType)header.getType()) {
                case PROFILE: profileExpanded = true; break;
                case ABOUT: aboutExpanded = true; break;
                case INFORMATION: aboutExpanded = true; break;
            }
            // p is taken from recycler.f before updateItems edits the model; a result of -1 skips
            // the final recycler.a call.
            final int p = recycler.f(header);
            updateItems(recycler);
            recycler.w();
            if (p != -1) {
                recycler.a(p);
            }
        } else if (view instanceof ItemView) {
            final ItemView item = (ItemView)view;
            switch ((SimpleType)item.getType()) {
                case SUBSCRIPTION_PREMIUM_RENEW:
                case SUBSCRIPTION_FREE_VERSION:
                    // Renew and free-version rows open the premium screen directly, without the
                    // onPremiumClicked step used for SUBSCRIPTION_PREMIUM.
                    H.startActivity(view.getContext(),
                            new Intent(view.getContext(), ActivityPremium.class));
                    break;

                case SUBSCRIPTION_PREMIUM_BUY:
                    H.startActivity(view.getContext(),
                            new Intent(view.getContext(), ActivityPremium.class));
                    break;

                case SUBSCRIPTION_PREMIUM_ACTIVATE:
                case PROFILE_SIGN_IN:
                    // Activation and sign-in both lead to the registration screen.
                    H.startActivity(view.getContext(),
                            new Intent(view.getContext(), ActivityRegistration.class));
                    break;

                case PROFILE_NAME:
                    // Every dialog here takes the support fragment manager of the row's context,
                    // which must be a FragmentActivity or the cast throws.
                    ProfileNameDialog.newInstance().a(
                            ((FragmentActivity)view.getContext()).getSupportFragmentManager(), null);
                    break;

                case PROFILE_CHANGE_PASSWORD:
                    ChangePasswordDialog.newInstance((String) null, (String) null).a(
                            ((FragmentActivity)view.getContext()).getSupportFragmentManager(), null);
                    break;

                case PROFILE_SIGN_OUT:
                    new SignOutDialog().a(
                            ((FragmentActivity)view.getContext()).getSupportFragmentManager(), null);
                    break;

                case SUBSCRIPTION_PREMIUM:
                    // Unlimited premium ignores the click; otherwise IQPremium.onPremiumClicked
                    // runs before the premium screen opens.
                    if (!IQ.isPremiumUnlimited()) {
                        IQPremium.onPremiumClicked();
                        H.startActivity(view.getContext(),
                                new Intent(view.getContext(), ActivityPremium.class));
                    }
                    break;

                case LANGUAGE:
                    new LanguageDialog().a(
                            ((FragmentActivity)view.getContext()).getSupportFragmentManager(), null);
                    break;

                case PALETTE:
                    new PaletteDialog().a(
                            ((FragmentActivity)view.getContext()).getSupportFragmentManager(), null);
                    break;

                case CURRENCY_DEFAULT:
                    final DialogCurrency dc = DialogCurrency.newInstance((Destination) null);
                    // newInstance may return null, in which case the click does nothing.
                    if (dc != null)
                        dc.a(((FragmentActivity)view.getContext()).getSupportFragmentManager(), null);
                    break;

                case CURRENCY_FORMAT:
                    new CurrencyFormatDialog().a(
                            ((FragmentActivity)view.getContext()).getSupportFragmentManager(), null);
                    break;

                case FIRST_DAY_OF_MONTH:
                    final Context context = view.getContext();
                    // The picker opens on the first day of month currently stored.
                    final long date = PeriodSource.getFirstDayOfMonth();
                    DateDialog.show(ViewUtils.getActivity(context), date, DM.getColors().getPrimaryColor(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                    // DatePicker months are zero-based like Calendar's;
                                    // getInstance keeps the current time of day and set replaces
                                    // only year, month and day, so the stored millis carry the
                                    // hour, minute and second at which the date was picked.
                                    final Calendar c = Calendar.getInstance();
                                    c.set(year, month, day);
                                    final long time = c.getTimeInMillis();

                                    // The picker is always shown, but the chosen date is saved
                                    // only if IQPremium.runIfUnlocked runs the task.
                                    IQPremium.runIfUnlocked(context, IQPremium.LockFeature.SETTINGS, null, new Runnable() {
                                        @Override
                                        public void run() {
                                            PeriodSource.setFirstDayOfMonth(time);
                                        }
                                    });
                                }
                            });
                    break;

                case FIRST_DAY_OF_WEEK:
                    new FirstDayOfWeekDialog().a(
                            ((FragmentActivity)view.getContext()).getSupportFragmentManager(), null);
                    break;

                case NOTIFICATIONS:
                    // The DM flag for these switch rows is written in onToggle, not here.
                    item.toggle();
                    break;

                case DISPLAY_BUDGET:
                    item.toggle();
                    break;

                case PASS_CODE:
                    // With a code set the click opens PassCodeDialog instead of flipping the
                    // switch; without one the row's toggle() is called.
                    if (IQSecurity.isPassCodeSet()) {
                        new PassCodeDialog().a(
                                ((FragmentActivity)view.getContext()).getSupportFragmentManager(), null);
                    } else {
                        item.toggle();
                    }
                    break;

                case EXPORT_DATA:
                    // The export request reaches DM.update only when the SETTINGS feature is
                    // unlocked.
                    IQPremium.runIfUnlocked(view.getContext(), IQPremium.LockFeature.SETTINGS, null, new Runnable() {
                        @Override
                        public void run() {
                            DM.update(DM.UpdateType.ACTION_EXPORT_DATA);
                        }
                    });
                    break;

                case NEW_TRANSACTION:
                    new NewTransactionDialog().a(
                            ((FragmentActivity)view.getContext()).getSupportFragmentManager(), null);
                    break;

                case ABOUT_RATE_APP:
                    new RateAppDialog().a(
                            ((FragmentActivity)view.getContext()).getSupportFragmentManager(), null);
                    break;

                case ABOUT_SHARE_APP:
                    // Shares plain text made of the app name and a store page link built from the
                    // package name, through a chooser titled with the share label.
                    final String appPageURL = "https://play.google.com/store/apps/details?id=" + H.getPackageName();
                    final Intent share = new Intent(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_TITLE, H.getString(R.string.app_name));
                    share.putExtra(Intent.EXTRA_SUBJECT, H.getString(R.string.app_name));
                    share.putExtra(Intent.EXTRA_TEXT, H.getString(R.string.app_name) + "\n" + appPageURL);
                    share.setType("text/plain");
                    H.startActivity(ViewUtils.getActivity(view.getContext()),
                            Intent.createChooser(share, H.getString(R.string.prefs_about_share_app)));
                    break;

                case ABOUT_HELP_TO_TRANSLATE:
                    // ACTION_VIEW on a web address lets the system pick an app that can open the
                    // translation project page.
                    final Intent translateIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://crowdin.com/project/example-app"));
                    H.startActivity(view.getContext(), translateIntent);
                    break;

                case ABOUT_SUPPORT:
                    // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the subject
                    // carries getAppSummary() and the body starts empty.
                    final Intent supportIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "support@app.example", null));
                    supportIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
                    supportIntent.putExtra(Intent.EXTRA_SUBJECT, getAppSummary());
                    supportIntent.putExtra(Intent.EXTRA_TEXT, "");
                    H.startActivity(view.getContext(),
                            Intent.createChooser(supportIntent, H.getString(R.string.prefs_about_support)));
                    break;

                case ABOUT_PRIVACY_POLICY:
                    // Privacy policy and terms each open a web page through ACTION_VIEW.
                    final Intent privacyIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.app.example/privacy.html"));
                    H.startActivity(view.getContext(), privacyIntent);
                    break;

                case ABOUT_TERM_OF_USE:
                    final Intent termsIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.app.example/terms.html"));
                    H.startActivity(view.getContext(), termsIntent);
                    break;

                case ABOUT_OPEN_SOURCE_LICENSES:
                    // Licenses are shown in a dialog inside the app, not as a web page.
                    new OpenSourceLicensesDialog().a(
                            ((FragmentActivity)view.getContext()).getSupportFragmentManager(), null);
                    break;
            }
        }
    }

    public void collapseAll(RecyclerView recycler) {
        // Resets both expanded flags and syncs the list only when one was set, so an already
        // collapsed list keeps its rows; recycler.a(0) runs either way.
        if (aboutExpanded || profileExpanded) {
            aboutExpanded = false;
            profileExpanded = false;
            updateItems(recycler);
        }
        recycler.a(0);
    }

    /**
     * Walks the fresh rows in order with a cursor p into the live model: a row not found from p
     * onwards is inserted at p, a row found further ahead first has the rows between removed, and
     * then it is written at p and rebound. Rows left after the walk are removed. Example:
     * expanding ABOUT in SETTINGS keeps its header and three items, inserts share, translate,
     * privacy and licenses at the collapsible header's position, and that header, pushed past the
     * end, is removed last.
     */
    public void updateItems(RecyclerView recycler) {
        // Sync the model with a freshly loaded one and notify the changed positions
        final ItemModel testModel = new ItemModel();
        testModel.load(model.getType());

        int p = 0;
        for (int i = 0; i < testModel.getCount(); i++) {
            // Keeps p a valid insert position for the live model.
            p = Math.min(p, model.getCount());
            // The search starts at p, so rows before the cursor are final and j is never below p.
            final int j = model.indexOf(p,
                    testModel.getKindAt(i), testModel.getOrdinalAt(i));
            if (j == -1) {
                model.insert(testModel.getKindAt(i), testModel.getOrdinalAt(i), testModel.getValue(i), p);
                d(p);
            } else if (j - p > 0) {
                int dp = j - p;
                model.removeRange(p, dp);
                d(p, dp);
                model.replace(testModel.getKindAt(i), testModel.getOrdinalAt(i), testModel.getValue(i), p);
                // The result of recycler.d(p) is rebound in place; c(p) is called only when
                // bindHolder finds no holder or view.
                if (!bindHolder((ItemHolder)recycler.d(p), p)) {
                    c(p);
                }
            } else {
                // Same row already at p: its stored value is refreshed and the row rebound, since
                // its state-dependent text may have changed.
                model.replace(testModel.getKindAt(i), testModel.getOrdinalAt(i), testModel.getValue(i), p);
                if (!bindHolder((ItemHolder)recycler.d(p), p)) {
                    c(p);
                }
            }
            p++;
        }
        // Live rows past the cursor have no counterpart in the fresh list and are removed as one
        // range.
        int dp = model.getCount() - p;
        if (dp > 0) {
            model.removeRange(p, dp);
            d(p, dp);
        }
    }
}
