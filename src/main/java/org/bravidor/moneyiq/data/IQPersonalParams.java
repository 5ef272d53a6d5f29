/*
 * Keeps per-user settings that are saved to SharedPreferences: anchor ids, sync and first-launch
 * times, the default transaction type and the currency format. It also holds two helpers.
 * LockParams tracks which accounts and categories belong to each lockable feature for non-premium
 * users, and SaleParams reads sale state and per-feature limits from Firebase Remote Config.
 * Data-model events reach LockParams through onUpdate, and updateLocks refreshes the remote limits
 * before it rebuilds the lock sets. save and load mirror each other; locks are saved as a flat
 * list of ids that fillLocks later resolves back into destinations.
 */
package org.bravidor.moneyiq.data;

import static org.bravidor.moneyiq.data.IQPremium.LockFeature.CREATE_ACCOUNT;
import static org.bravidor.moneyiq.data.IQPremium.LockFeature.CREATE_CATEGORY_EXPENSE;
import static org.bravidor.moneyiq.data.IQPremium.LockFeature.CREATE_CATEGORY_INCOME;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.HashSet;

import org.bravidor.moneyiq.ActivityPremium;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.IQPremium.LockFeature;
import org.bravidor.moneyiq.helpers.ChangeNotifier;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.TimeHelper;

public class IQPersonalParams {

    private static final String TAG = "IQPersonalParams";

    /**
     * Order in which fillLocks visits the features when it builds a full list.
     */
    private static final IQPremium.LockFeature[] LOCK_FEATURES = {
            IQPremium.LockFeature.CREATE_CATEGORY_EXPENSE,
            IQPremium.LockFeature.CREATE_CATEGORY_INCOME,
            IQPremium.LockFeature.CREATE_ACCOUNT
    };

    private long lastSyncTime;
    private long firstLaunchTime;
    private long firstAccountTime;
    /**
     * updateAnchors stores the default account's id here, or 0 when there is no default account.
     */
    private long accountDate;
    /**
     * Holds the id of the income filter's destination (see updateAnchors), with 0 meaning none.
     */
    private long firstDestinationTime;

    /**
     * Also serves as the fallback in load, so a fresh instance reads back INCOME when nothing has
     * been saved.
     */
    private IQTransaction.Type transactionType = IQTransaction.Type.INCOME;
    private IQCurrencies.FormatStyle currencyFormat = IQCurrencies.FormatStyle.AFTER_SPACE_COMMA;

    private final LockParams lockParams = new LockParams();
    private final SaleParams saleParams = new SaleParams();

    /**
     * These private setters notify only on a real change, so repeated updateAnchors calls with the
     * same ids raise no notifications.
     */
    private void setAccountDate(long date) {
        if (accountDate != date) {
            accountDate = date;
            ChangeNotifier.notifyChanged();
        }
    }

    private void setFirstAccountTime(long t) {
        if (firstAccountTime != t) {
            firstAccountTime = t;
            ChangeNotifier.notifyChanged();
        }
    }

    private void setFirstDestinationTime(long t) {
        if (firstDestinationTime != t) {
            firstDestinationTime = t;
            ChangeNotifier.notifyChanged();
        }
    }

    /**
     * Clears all lock state, including ids loaded but not yet resolved; the scalar fields are left
     * untouched.
     */
    void reset() {
        saleParams.onReset();
        lockParams.clearAllLocks();
    }

    /**
     * Only the first call with firstLaunchTime still 0 takes effect; a loaded nonzero value is
     * never overwritten here.
     */
    void setFirstLaunchTime(long t) {
        if (firstLaunchTime == 0) {
            firstLaunchTime = t;
            ChangeNotifier.notifyChanged();
        }
    }

    /**
     * Keys must match those in load. Enums are stored by ordinal, so reordering Type or
     * FormatStyle constants would change what the saved values mean.
     */
    void save(SharedPreferences.Editor editor) {
        lockParams.saveLocks(editor);
        editor.putInt("iq_pp_n_t", transactionType.ordinal());
        editor.putLong("iq_pp_f_l_t", firstLaunchTime);
        editor.putLong("iq_pp_s_t", lastSyncTime);
        editor.putLong("iq_pp_a_d", accountDate);
        editor.putLong("iq_pp_f_a", firstAccountTime);
        editor.putLong("iq_pp_f_d", firstDestinationTime);
        editor.putInt("dm_fo_cu", currencyFormat.ordinal());
    }

    void load(SharedPreferences prefs) {
        lockParams.loadLocks(prefs);
        // The stored int indexes values() directly; an ordinal outside the enum's range would
        // throw.
        transactionType = IQTransaction.Type.values()[prefs.getInt("iq_pp_n_t", transactionType.ordinal())];
        firstLaunchTime = prefs.getLong("iq_pp_f_l_t", 0L);
        lastSyncTime = prefs.getLong("iq_pp_s_t", 0L);
        accountDate = prefs.getLong("iq_pp_a_d", 0L);
        firstAccountTime = prefs.getLong("iq_pp_f_a", 0L);
        firstDestinationTime = prefs.getLong("iq_pp_f_d", 0L);

        // A value of -1 marks "never saved", so the library default style is used instead of the
        // field initializer.
        int fo_ord = prefs.getInt("dm_fo_cu", -1);
        currencyFormat = fo_ord != -1 ? IQCurrencies.FormatStyle.values()[fo_ord] : IQCurrencies.getDefaultFormatStyle();
    }

    /**
     * A null value is ignored; otherwise the Long is unboxed for the comparison with the stored
     * time.
     */
    void setLastSyncTime(Long t) {
        if (t == null)
            return;
        if (t != lastSyncTime) {
            lastSyncTime = t;
            ChangeNotifier.notifyChanged();
        }
    }

    /**
     * The payload is cast according to the event type; every other update type is ignored.
     */
    void onUpdate(DM.UpdateType type, Object object) {
        switch (type) {
            case ACCOUNT_ADDED:
                lockParams.addAccountLock((IQAccount) object);
                break;
            case ACCOUNT_DELETED:
                lockParams.removeAccountLock((IQAccount) object);
                break;
            case CATEGORY_ADDED:
                lockParams.addCategoryLock((IQCategory) object);
                break;
            case CATEGORY_DELETED:
                lockParams.removeCategoryLock((IQCategory) object);
                break;
        }
    }

    /**
     * Besides the generic change notification, this broadcasts PARAMS_CURRENCY_FORMAT, while
     * setTransactionType broadcasts PARAMS.
     */
    public void setCurrencyFormat(IQCurrencies.FormatStyle fmt) {
        if (currencyFormat != fmt) {
            currencyFormat = fmt;
            ChangeNotifier.notifyChanged();
            DM.notifyUpdate(DM.UpdateType.PARAMS_CURRENCY_FORMAT);
        }
    }

    public void setTransactionType(IQTransaction.Type t) {
        if (transactionType != t) {
            transactionType = t;
            ChangeNotifier.notifyChanged();
            DM.notifyUpdate(DM.UpdateType.PARAMS);
        }
    }

    /**
     * Order matters: refresh pulls current limits from remote config, then the sets are emptied,
     * so fillLocks compares fresh counts against fresh limits. Pending ids in lockedAccountIds
     * survive clearFeatureLocks and are resolved by fillLocks.
     */
    void updateLocks(boolean full_list) {
        saleParams.refresh();
        lockParams.clearFeatureLocks();
        lockParams.fillLocks(full_list);
    }

    LockParams getLockParams() {
        return lockParams;
    }

    SaleParams getSaleParams() {
        return saleParams;
    }

    long getLastSyncTime() {
        return lastSyncTime;
    }

    long getAccountDate() {
        return accountDate;
    }

    long getFirstAccountTime() {
        return firstAccountTime;
    }

    long getFirstDestinationTime() {
        return firstDestinationTime;
    }

    long getFirstLaunchTime() {
        return firstLaunchTime;
    }

    public IQTransaction.Type getTransactionType() {
        return transactionType;
    }

    public IQCurrencies.FormatStyle getCurrencyFormat() {
        return currencyFormat;
    }

    /**
     * Does nothing until IQ reports loaded. Each anchor becomes the id of the matching account or
     * destination, or 0 when that lookup yields null.
     */
    void updateAnchors() {
        if (!IQ.isLoaded())
            return;
        IQAccount account = IQAccounts.getDefaultAccount();
        setAccountDate(account != null ? account.getId() : 0);
        IQAccount adv_acc = IQOverview.getExpenseFilter().getAccount();
        Destination adv_dest = IQOverview.getIncomeFilter().getDestination();
        setFirstAccountTime(adv_acc != null ? adv_acc.getId() : 0);
        setFirstDestinationTime(adv_dest != null ? adv_dest.getId() : 0);
    }

    /**
     * getSaleType and isOnSale treat TYPE100 as "no sale"; parseConfig also falls back to it for
     * unrecognised values.
     */
    public enum SaleType {
        TYPE0, TYPE3, TYPE12, TYPE25, TYPE50, TYPE75, TYPE100, TYPE123
    }

    /**
     * Keeps one set of destinations for each lockable feature. lockedAccountIds holds raw ids read
     * from preferences until fillLocks turns them back into accounts or categories.
     */
    public class LockParams {

        private final HashSet<Long> lockedAccountIds = new HashSet<>();

        private final HashSet<Destination> expenseCategoryLocks = new HashSet<>();
        private final HashSet<Destination> incomeCategoryLocks = new HashSet<>();
        private final HashSet<Destination> accountLocks = new HashSet<>();

        /**
         * If pending ids exist, they are written as they are and the sets are not added. Otherwise
         * the ids of all three sets are gathered into lockedAccountIds, written, and then cleared
         * again. Example: expense categories 5 and 9 plus account 3 give iq_l_d_c=3 and three
         * iq_l_d_i_ entries in hash-set order.
         */
        private void saveLocks(SharedPreferences.Editor editor) {
            boolean remove_locks = lockedAccountIds.isEmpty();
            if (remove_locks)
                for (Destination d : expenseCategoryLocks)
                    lockedAccountIds.add(d.getId());
            if (remove_locks)
                for (Destination d : incomeCategoryLocks)
                    lockedAccountIds.add(d.getId());
            if (remove_locks)
                for (Destination d : accountLocks)
                    lockedAccountIds.add(d.getId());

            // The count comes first and the index keys run from 0, which is exactly what loadLocks
            // reads back.
            int i = 0;
            editor.putInt("iq_l_d_c", lockedAccountIds.size());
            for (long l : lockedAccountIds)
                editor.putLong("iq_l_d_i_" + i++, l);
            if (remove_locks)
                lockedAccountIds.clear();
        }

        /**
         * Only the raw ids are restored; the destination sets stay as they are until fillLocks
         * resolves them. A missing index entry reads as id 0.
         */
        private void loadLocks(SharedPreferences prefs) {
            lockedAccountIds.clear();
            int n = prefs.getInt("iq_l_d_c", 0);
            for (int i = 0; i < n; i++)
                lockedAccountIds.add(prefs.getLong("iq_l_d_i_" + i, 0L));
        }

        /**
         * The account is added only while requiresUnlock reports true for CREATE_ACCOUNT and the
         * account is regular.
         */
        private void addAccountLock(IQAccount account) {
            if (account != null)
                if (requiresUnlock(CREATE_ACCOUNT, null))
                    if (account.isRegular()) {
                        accountLocks.add(account);
                        DM.notifyUpdate(DM.UpdateType.LOCK_FEATURE);
                    }
        }

        /**
         * The default category of the matching type is never added, even when creation requires
         * unlock.
         */
        private void addCategoryLock(IQCategory category) {
            if (category != null)
                if (requiresUnlock(category.isExpense() ? CREATE_CATEGORY_EXPENSE : CREATE_CATEGORY_INCOME, null)) {
                    if (!Amounts.isSame(category, IQCategories.getDefault(category.isExpense() ? IQCategory.Type.EXPENSE : IQCategory.Type.INCOME))) {
                        if (category.isExpense())
                            expenseCategoryLocks.add(category);
                        else
                            incomeCategoryLocks.add(category);
                        DM.notifyUpdate(DM.UpdateType.LOCK_FEATURE);
                    }
                }
        }

        /**
         * Premium users get no locks. With full_list and no pending ids, each feature whose set is
         * empty is filled with all current items, provided their count fits the limit. With
         * pending ids, each id is resolved and the pending list is then emptied. If full_list is
         * false and there are no pending ids, nothing happens.
         */
        private void fillLocks(boolean full_list) {
            if (IQ.isPremium())
                return;

            if (full_list && lockedAccountIds.isEmpty()) {
                for (LockFeature feature : LOCK_FEATURES) {
                    switch (feature) {
                        case CREATE_CATEGORY_EXPENSE:
                        case CREATE_CATEGORY_INCOME:
                            if (getLockCount(feature) == 0) {
                                int limit = getLockLimit(feature);
                                boolean expense = feature == CREATE_CATEGORY_EXPENSE;
                                ArrayList<Destination> categories = IQCategories.getList(expense ? IQCategory.Type.EXPENSE : IQCategory.Type.INCOME, false);
                                // Example: with a limit of 5, four expense categories are all
                                // added; six categories add none, which leaves the set empty.
                                if (categories.size() <= limit) {
                                    (expense ? expenseCategoryLocks : incomeCategoryLocks).addAll(categories);
                                }
                            }
                            break;
                        case CREATE_ACCOUNT:
                            if (getLockCount(feature) == 0) {
                                int limit = getLockLimit(feature);
                                ArrayList<Destination> accounts = IQAccounts.getActiveList();
                                if (accounts.size() <= limit)
                                    accountLocks.addAll(accounts);
                            }
                            break;
                    }
                }
            } else if (!lockedAccountIds.isEmpty()) {
                // Each id is tried as an account first, so an id that matches both an account and
                // a category becomes an account lock. An id that matches neither is dropped.
                for (long l : lockedAccountIds) {
                    IQAccount acc = IQAccounts.getAccount(l);
                    Destination d;
                    if (acc != null) {
                        if (IQAccounts.isRegularAccount(acc))
                            accountLocks.add(acc);
                    } else {
                        d = IQCategories.getCategory(l);
                        if (IQCategories.isIQCategory(d))
                            if (d.isExpense())
                                expenseCategoryLocks.add(d);
                            else incomeCategoryLocks.add(d);
                    }
                }
                // Once emptied, the next saveLocks rebuilds the saved id list from the resolved
                // sets.
                lockedAccountIds.clear();
            }
        }

        /**
         * Unlike clearAllLocks, this keeps lockedAccountIds, so ids loaded earlier can still be
         * resolved by fillLocks.
         */
        private void clearFeatureLocks() {
            accountLocks.clear();
            incomeCategoryLocks.clear();
            expenseCategoryLocks.clear();
        }

        private void removeAccountLock(IQAccount account) {
            if (account != null)
                if (accountLocks.remove(account)) {
                    DM.notifyUpdate(DM.UpdateType.LOCK_FEATURE);
                }
        }

        /**
         * LOCK_FEATURE is broadcast only when a set actually held the category.
         */
        private void removeCategoryLock(IQCategory category) {
            if (category != null && category.isExpense() ? expenseCategoryLocks.remove(category) : incomeCategoryLocks.remove(category)) {
                DM.notifyUpdate(DM.UpdateType.LOCK_FEATURE);
            }
        }

        private void clearAllLocks() {
            lockedAccountIds.clear();
            accountLocks.clear();
            incomeCategoryLocks.clear();
            expenseCategoryLocks.clear();
        }

        /**
         * Limits come from SaleParams, which reads them from remote config and holds 0 until
         * parseConfig has run. Features other than the three shown get 0.
         */
        public int getLockLimit(LockFeature feature) {
            switch (feature) {
                default:
                    return 0;
                case CREATE_CATEGORY_INCOME:
                    return saleParams.getLimitIncomeCategories();
                case CREATE_CATEGORY_EXPENSE:
                    return saleParams.getLimitExpenseCategories();
                case CREATE_ACCOUNT:
                    return saleParams.getLimitAccounts();
            }
        }

        /**
         * The sale icon is shown only while a sale is active and the overview transaction count is
         * not low.
         */
        public Drawable getLockIcon() {
            return ResourceHelper.getDrawable(IQ.hasSale() && !IQOverview.isTransactionCountLow()? R.drawable.ic_unlock_sale : R.drawable.ic_unlock_premium);
        }

        /**
         * If the destination is already in the feature's set, it is removed and true is returned.
         * Otherwise the outcome depends on requiresUnlock: when it reports false, the premium
         * screen opens and false is returned; when it reports true, the destination is added.
         * Features other than the three shown skip the switch, notify, and return true.
         */
        public boolean toggleLock(Context context, LockFeature feature, Destination destination) {
            if (feature == null)
                return false;

            boolean lock = !requiresUnlock(feature, destination);
            boolean show_premium = false;

            switch (feature) {
                case CREATE_CATEGORY_INCOME:
                    if (!incomeCategoryLocks.remove(destination)) {
                        if (lock)
                            show_premium = true;
                        else incomeCategoryLocks.add(destination);
                    }
                    break;
                case CREATE_CATEGORY_EXPENSE:
                    if (!expenseCategoryLocks.remove(destination)) {
                        if (lock)
                            show_premium = true;
                        else expenseCategoryLocks.add(destination);
                    }
                    break;
                case CREATE_ACCOUNT:
                    if (!accountLocks.remove(destination)) {
                        if (lock)
                            show_premium = true;
                        else accountLocks.add(destination);
                    }
                    break;
            }
            if (show_premium) {
                H.startActivity(context, new Intent(context, ActivityPremium.class));
                return false;
            } else {
                DM.notifyUpdate(DM.UpdateType.LOCK_FEATURE);
                return true;
            }
        }

        /**
         * Returns false for premium users and for features that map to neither categories nor
         * accounts. This method also has a side effect: when the set is below the limit and the
         * total also fits within the limit, the set is refilled with every current item before the
         * check.
         */
        boolean requiresUnlock(LockFeature feature, Object payload) {
            if (IQ.isPremium())
                return false;

            boolean category_ = false;
            boolean expense_ = false;

            boolean account_ = false;

            // For USE_DESTINATION the payload is classified as a regular account or as an IQ
            // category; anything else leaves both flags false, and the method returns false.
            switch (feature) {
                case USE_DESTINATION:
                    Destination obj = (Destination) payload;
                    account_ = IQAccounts.isRegularAccount(obj);
                    category_ = !account_ && IQCategories.isIQCategory(obj);
                    expense_ = category_ && obj.isExpense();
                    break;
                case CREATE_CATEGORY_EXPENSE:
                    category_ = true;
                    expense_ = true;
                    break;
                case CREATE_CATEGORY_INCOME:
                    category_ = true;
                    break;
                case CREATE_ACCOUNT:
                case USE_ACCOUNT:
                    account_ = true;
                    break;
                case ALLOW_ALL:
                    return false;
            }

            if (category_) {
                int locks = getLockCount(expense_ ? CREATE_CATEGORY_EXPENSE : CREATE_CATEGORY_INCOME);
                int limit = getLockLimit(expense_ ? CREATE_CATEGORY_EXPENSE : CREATE_CATEGORY_INCOME);
                int total_categories = IQCategories.countCategories(expense_ ? IQCategory.Type.EXPENSE : IQCategory.Type.INCOME, false);
                if (locks < limit && total_categories <= limit) {
                    if (expense_) {
                        expenseCategoryLocks.clear();
                        expenseCategoryLocks.addAll(IQCategories.getList(IQCategory.Type.EXPENSE, false));
                        locks = expenseCategoryLocks.size();
                    } else {
                        incomeCategoryLocks.clear();
                        incomeCategoryLocks.addAll(IQCategories.getList(IQCategory.Type.INCOME, false));
                        locks = incomeCategoryLocks.size();
                    }
                }
                // Example with limit 3: a set of 2 and 5 categories skips the refill and gives
                // true (2<3 and 5≠2). A set of 1 and 2 categories is refilled to 2 and gives
                // false. Sets of 3 or 4 give false, and a set of 5 gives true (5>4).
                return locks > limit + 1 || locks < limit && total_categories != locks;
            } else if (account_) {
                int locks = getLockCount(CREATE_ACCOUNT);
                int limit = getLockLimit(CREATE_ACCOUNT);
                int total_accounts = IQAccounts.countRegular();
                if (locks < limit && total_accounts <= limit) {
                    accountLocks.clear();
                    accountLocks.addAll(IQAccounts.getActiveList());
                    locks = accountLocks.size();
                }
                // Uses the same formula as for categories, but counts regular accounts while
                // refilling from the active list.
                return locks > limit + 1 || locks < limit && total_accounts != locks;
            }

            return false;
        }

        /**
         * Only membership in the feature's set is checked; any other feature yields false.
         */
        public boolean isUnlocked(LockFeature feature, Destination d) {
            HashSet<Destination> to_check;
            switch (feature) {
                case CREATE_CATEGORY_INCOME:
                    to_check = incomeCategoryLocks;
                    break;
                case CREATE_CATEGORY_EXPENSE:
                    to_check = expenseCategoryLocks;
                    break;
                case CREATE_ACCOUNT:
                    to_check = accountLocks;
                    break;
                default:
                    return false;
            }
            return to_check.contains(d);
        }

        /**
         * Returns the current size of the feature's set, or 0 for features without one.
         */
        public int getLockCount(LockFeature feature) {
            HashSet<Destination> to_check;
            switch (feature) {
                case CREATE_CATEGORY_INCOME:
                    to_check = incomeCategoryLocks;
                    break;
                case CREATE_CATEGORY_EXPENSE:
                    to_check = expenseCategoryLocks;
                    break;
                case CREATE_ACCOUNT:
                    to_check = accountLocks;
                    break;
                default:
                    return 0;
            }
            return to_check.size();
        }

        /**
         * Returns false for premium users and whenever requiresUnlock reports true. After that,
         * each feature has its own rule.
         */
        boolean canUse(LockFeature feature, Object payload) {
            if (IQ.isPremium())
                return false;

            if (requiresUnlock(feature, payload))
                return false;
            else switch (feature) {
                // The create features report true once the current count has reached or passed the
                // remote limit.
                case CREATE_CATEGORY_INCOME:
                    return IQCategories.countCategories(IQCategory.Type.INCOME, false) >= getLockLimit(feature);
                case CREATE_CATEGORY_EXPENSE:
                    return IQCategories.countCategories(IQCategory.Type.EXPENSE, false) >= getLockLimit(feature);
                case CREATE_ACCOUNT:
                    return IQAccounts.getActiveList().size() >= getLockLimit(feature);
                case USE_ACCOUNT:
                    return payload != null && !accountLocks.contains(payload);
                case SETTINGS:
                    return true;
                case ALLOW_ALL:
                    return false;
                // A null payload yields false. Accounts are usable when they are not in
                // accountLocks. Categories are usable when they are not in their type's set and
                // are not the default category of that type.
                case USE_DESTINATION:
                    Destination obj = (Destination) payload;
                    if (payload == null)
                        return false;
                    if (IQAccounts.existsAccount(obj))
                        return !accountLocks.contains(payload);
                    else return obj.isExpense() ?
                            (!expenseCategoryLocks.contains(payload) && !Amounts.isSame(obj, IQCategories.getDefaultExpense())) :
                            (!incomeCategoryLocks.contains(payload) && !Amounts.isSame(obj, IQCategories.getDefaultIncome()));
            }

            // Reached by any feature that the switch does not list.
            return false;
        }

    }

    /**
     * Holds the sale type, the promo texts and links, and the lock limits, all read from Firebase
     * Remote Config. fetch retrieves new values in the background, and parseConfig copies them
     * into these fields.
     */
    public class SaleParams {

        private SaleType saleType;
        private String title;
        private String subtitle;
        private String link;

        private String shortTitle;
        private String shortSubtitle;
        private String shortLink;

        private int limitAccounts;
        private int limitExpenseCategories;
        private int limitIncomeCategories;
        private long lastUpdate;

        private FirebaseRemoteConfig remoteConfig;

        private void refresh() {
            parseConfig();
        }

        private void onReset() {
        }

        /**
         * Created on first use. Developer mode follows the build type, and the XML defaults mean
         * getString and getLong return usable values before any fetch succeeds.
         */
        private FirebaseRemoteConfig getRemoteConfig() {
            if (remoteConfig == null) {
                remoteConfig = FirebaseRemoteConfig.getInstance();
                remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(H.isDebugBuild()).build());
                remoteConfig.setDefaults(R.xml.remote_config_defaults);
            }
            return remoteConfig;
        }

        /**
         * A SALE update is broadcast only when the timestamp, the sale type or a limit changes;
         * changes to the texts and links alone raise no update. Keys other than the limit keys
         * pass through H.decode before the lookup.
         */
        private void parseConfig() {
            boolean notify = false;
            SaleType sale_type;
            FirebaseRemoteConfig config = getRemoteConfig();

            // lastUpdate holds the parsed time, which isSaleExpired compares against the current
            // time.
            long time = TimeHelper.parseTime(config.getString(H.decode("vdohbgdwh", false)), H.decode("gg1PP1||||", false), null);
            if (lastUpdate != time) {
                lastUpdate = time;
                notify = true;
            }

            // A value that matches none of the branches, including an empty string, leaves the
            // type at TYPE100. The TYPE0 branch compares against the literal "0" without decoding.
            sale_type = SaleType.TYPE100;
            final String sale = config.getString(H.decode("vdoh", false));
            if (TextUtils.equals(sale, "0"))
                sale_type = SaleType.TYPE0;
            else if (TextUtils.equals(sale, H.decode("6", false)))
                sale_type = SaleType.TYPE3;
            else if (TextUtils.equals(sale, H.decode("45", false)))
                sale_type = SaleType.TYPE12;
            else if (TextUtils.equals(sale, H.decode("58", false)))
                sale_type = SaleType.TYPE25;
            else if (TextUtils.equals(sale, H.decode("83", false)))
                sale_type = SaleType.TYPE50;
            else if (TextUtils.equals(sale, H.decode(":8", false)))
                sale_type = SaleType.TYPE75;
            else if (TextUtils.equals(sale, H.decode("456", false)))
                sale_type = SaleType.TYPE123;

            if (saleType != sale_type) {
                saleType = sale_type;
                notify = true;
            }

            title = config.getString(H.decode("lqibedvh", false));
            subtitle = config.getString(H.decode("plqbedvh", false));
            link = config.getString(H.decode("pd{bedvh", false));

            shortTitle = config.getString(H.decode("lqi", false));
            shortSubtitle = config.getString(H.decode("plq", false));
            shortLink = config.getString(H.decode("pd{", false));

            // Remote longs are narrowed to int. The keys "lima", "lime" and "limi" feed the
            // account, expense and income limits in that order.
            int limit = (int) config.getLong("lima");
            if (limit != limitAccounts) {
                limitAccounts = limit;
                notify = true;
            }
            limit = (int) config.getLong("lime");
            if (limit != limitExpenseCategories) {
                limitExpenseCategories = limit;
                notify = true;
            }
            limit = (int) config.getLong("limi");
            if (limit != limitIncomeCategories) {
                limitIncomeCategories = limit;
                notify = true;
            }

            if (notify)
                DM.notifyUpdate(DM.UpdateType.SALE);
        }

        public void fetch() {
            final FirebaseRemoteConfig config = getRemoteConfig();
            // no cache in developer mode, otherwise three hours
            config.fetch(config.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 10800)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        // On failure nothing is activated or parsed, so the previous sale values
                        // and limits stay in effect.
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                config.activateFetched();
                                parseConfig();
                            }
                        }
                    });
        }

        @Override
        public String toString() {
            return super.toString();
        }

        long getLastUpdate() {
            return lastUpdate;
        }

        /**
         * The sale counts as expired once lastUpdate is earlier than both the last sync time and
         * the current time, whichever is later. Example: with lastUpdate 1000, lastSync 500 and
         * now 1200, max is 1200 and the sale is expired.
         */
        boolean isSaleExpired() {
            return getLastUpdate() < Math.max(getLastSyncTime(), TimeHelper.currentTimeMillis());
        }

        /**
         * Returns TYPE100 once expired, so callers see "no sale" without the stored type being
         * changed.
         */
        public SaleType getSaleType() {
            return isSaleExpired() ? SaleType.TYPE100 : saleType;
        }

        /**
         * Reads saleType directly, without the expiry check in getSaleType. Only TYPE25, TYPE50
         * and TYPE75 give a nonzero percent; TYPE0, TYPE3, TYPE12, TYPE100 and TYPE123 give 0.
         */
        public int getSalePercent() {
            switch (saleType) {
                case TYPE25:
                    return 25;
                case TYPE50:
                    return 50;
                case TYPE75:
                    return 75;
                default:
                    return 0;
            }
        }

        /**
         * True for any unexpired type other than TYPE100, TYPE0 included.
         */
        public boolean isOnSale() {
            return getSaleType() != SaleType.TYPE100;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getLink() {
            return link;
        }

        public String getShortSubtitle() {
            return shortSubtitle;
        }

        public String getShortTitle() {
            return shortTitle;
        }

        public String getShortLink() {
            return shortLink;
        }

        /**
         * These limits feed getLockLimit; each one is 0 until parseConfig has run once.
         */
        int getLimitIncomeCategories() {
            return limitIncomeCategories;
        }

        int getLimitExpenseCategories() {
            return limitExpenseCategories;
        }

        int getLimitAccounts() {
            return limitAccounts;
        }

    }

}
