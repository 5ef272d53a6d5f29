/*
 * Keeps the in-memory set of categories in a static map keyed by id and runs one category edit
 * session over it at a time. startEdit puts either a new category or a copy of a stored one into
 * editingCategory. Setters such as setName, updateIcon and updateCurrency change that copy and
 * raise the changed flag. finishEdit then applies, archives, restores, deletes or discards the
 * copy, writing back through saveCategory or deleteCategory and pushing the result to IQFirebase.
 * Notifications go through DM, and an observer on IQ.dataObservable rebuilds the per-currency
 * default "unknown" categories when the default currency changes.
 */
package org.bravidor.moneyiq.data;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import b.a.a.b_2;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.Settings;

public class IQCategories {
    /**
     * Target id that finishEdit passes to saveCategory and deleteCategory, which forward it with
     * their DM notifications.
     */
    private static final Long DEFAULT_ID = 200L;
    /**
     * Committed categories, keyed by id and kept in ascending key order. An edit copy is a
     * separate object and is only written in when saveCategory runs, so isNew can test for a new
     * category by looking its id up here.
     */
    private static final LongSparseArray<Destination> categoryMap = new LongSparseArray<>();
    private static CurrencyDefaultObserver currencyObserver = new CurrencyDefaultObserver();
    /**
     * The unknown category of each type in the current default currency, set by updateDefaults;
     * both stay null until setCategories or a currency change has run it.
     */
    private static Destination defaultExpense;
    private static Destination defaultIncome;
    /**
     * Set by setChanged and by calculator changes during an edit; setEditing clears it on each
     * start and end of an edit.
     */
    private static boolean editChanged;
    private static Destination editingCategory;
    private static EditSource editSource;
    /**
     * Shared by every edit session; its changes mark the edit as changed only while a category is
     * being edited.
     */
    private static final IQCalculator calculator = new IQCalculator(new CalculatorListener());

    // Default categories.
    // [0] - icon
    // [1] - color
    // [2] - string resource
    private static final int[][] defaultCategories = {
            {IQIcons.Symbol.G_SHOPPING_BASKET.ordinal(), 0xff42a5f5, R.string.category_default_groceries},
            {IQIcons.Symbol.G_RESTAURANT.ordinal(), 0xff3f51b5, R.string.category_default_restaurant},
            {IQIcons.Symbol.G_LOCAL_MOLL.ordinal(), 0xff795548, R.string.category_default_shopping},
            {IQIcons.Symbol.G_LOCAL_MOVIES.ordinal(), 0xffff4081, R.string.category_default_entertainment},
            {IQIcons.Symbol.G_DIRECTIONS_BUS.ordinal(), 0xffffab40, R.string.category_default_transport},
            {IQIcons.Symbol.G_DOMAIN.ordinal(), 0xff757575, R.string.category_default_house},
            {IQIcons.Symbol.N_REWARDS_GIFT.ordinal(), 0xffff5252, R.string.category_default_gifts},
            {IQIcons.Symbol.G_FACE.ordinal(), 0xff7c4dff, R.string.category_default_family},
            {IQIcons.Symbol.G_SPA.ordinal(), 0xff4caf50, R.string.category_default_health},
            {IQIcons.Symbol.G_MORE_HORIZ.ordinal(), 0xff9e9e9e, R.string.category_default_unknown},
            {IQIcons.Symbol.N_MONEY_ATM_2.ordinal(), 0xff009688, R.string.category_default_salary},
            {IQIcons.Symbol.G_TRENDING_UP.ordinal(), 0xff795548, R.string.category_default_investments},
            {IQIcons.Symbol.G_MORE_HORIZ.ordinal(), 0xff9e9e9e, R.string.category_default_unknown},
    };

    /**
     * APPLY, ARCHIVE and RESTORE save the copy, DELETE removes the stored category and its
     * transactions, and DISCARD only closes the edit.
     */
    public enum FinishEditType {APPLY, DISCARD, DELETE, ARCHIVE, RESTORE}

    /**
     * Only BUDGET changes behaviour here: validateEditing lets a budget edit with an empty name
     * keep the stored name instead of failing.
     */
    public enum EditSource {OVERVIEW, BUDGET, INTERNAL, EDITOR}

    static {
        // Registered when the class loads, so a change of default currency reaches
        // updateDefaults(true) without any further setup.
        IQ.dataObservable.addObserver(currencyObserver);
    }

    private static class CurrencyDefaultObserver implements Observer {
        @Override
        public void update(Observable o, Object arg) {
            Settings.SettingsSource src = (Settings.SettingsSource) o;
            DM.UpdateType parameter = (DM.UpdateType) arg;
            // Only CURRENCY_DEFAULT triggers work; every other update type is ignored.
            switch (parameter) {
                case CURRENCY_DEFAULT:
                    updateDefaults(true);
                    break;
            }
        }
    }

    private static class CalculatorListener implements IQCalculator.ChangeListener {
        @Override
        public void onChanged() {
            // Calculator changes made while no category is open are not recorded.
            if (editingCategory != null) {
                editChanged = true;
                DM.notifyUpdate(DM.UpdateType.CATEGORY_EXPRESSION);
            }
        }
    }

    /**
     * Compares destinations by name, then by id.
     */
    private static final Comparator<Destination> comparator = new Comparator() {
        public int compareDestinations(Destination a, Destination b) {
            // Ordering by name first and then by id keeps two categories with the same name
            // distinct and in a stable order.
            int res = a.getName().compareTo(b.getName());
            if (res != 0) return res;
            return a.getId().compareTo(b.getId());
        }

        @Override
        public int compare(Object a, Object b) {
            return compareDestinations((Destination) a, (Destination) b);
        }
    };

    /**
     * Returns category by its id.
     */
    public static IQCategory getCategory(Long id) {
        if (id == null) return null;
        Destination category = categoryMap.get(id);
        // Falls back to the open edit copy, so a new, not yet saved category can still be resolved
        // by its id while it is being edited.
        if (category == null && editingCategory != null && Amounts.isSame(editingCategory.getId(), id)) {
            category = editingCategory;
        }
        return (IQCategory) category;
    }

    /**
     * Returns true if category exists already.
     */
    public static boolean exists(Destination destination) {
        // Existence is checked by id alone; fields are not compared.
        return destination != null && categoryMap.get(destination.getId()) != null;
    }

    /**
     * Returns all categories matching type.
     *
     * @param includeUnknown if true, default unknown category will be included in the result.
     */
    public static ArrayList<Destination> getCategories(IQCategory.Type type, boolean includeUnknown) {
        ArrayList<Destination> result = new ArrayList<>();
        for (int i = 0, size = categoryMap.size(); i < size; i++) {
            Destination category = categoryMap.valueAt(i);
            // Leaves out the current default of the type unless includeUnknown is set. Unknown
            // categories in other currencies are not the default, so they stay in the result.
            if (category.getEnumType() == type && (includeUnknown || !Amounts.isSame(category, getDefaultCategory(type)))) {
                result.add(category);
            }
        }
        return result;
    }

    static LongSparseArray<Destination> getCategoryMap() {
        return categoryMap;
    }

    /**
     * Returns initialized default categories.
     */
    static ArrayList<IQCategory> createDefaultCategories() {
        // Exactly one category of each type is built with both unknown flags set, which is the
        // shape findCategoryByTypeAndCurrency later looks for when picking defaults.
        ArrayList<IQCategory> initialData = new ArrayList<>();
        Long defaultCurrencyId = IQCurrencies.getDefaultCurrency().getId();
        initialData.add(new IQCategory(Amounts.newId(), IQCategory.Type.EXPENSE, defaultCurrencyId, IQIcons.Symbol.G_SHOPPING_BASKET.ordinal(), 0xff42a5f5, H.getString(R.string.category_default_groceries)));
        initialData.add(new IQCategory(Amounts.newId(), IQCategory.Type.EXPENSE, defaultCurrencyId, IQIcons.Symbol.G_RESTAURANT.ordinal(), 0xff3f51b5, H.getString(R.string.category_default_restaurant)));
        initialData.add(new IQCategory(Amounts.newId(), IQCategory.Type.EXPENSE, defaultCurrencyId, IQIcons.Symbol.G_LOCAL_MOVIES.ordinal(), 0xffff4081, H.getString(R.string.category_default_entertainment)));
        initialData.add(new IQCategory(Amounts.newId(), IQCategory.Type.EXPENSE, defaultCurrencyId, IQIcons.Symbol.G_DIRECTIONS_BUS.ordinal(), 0xffffab40, H.getString(R.string.category_default_transport)));
        initialData.add(new IQCategory(Amounts.newId(), IQCategory.Type.EXPENSE, defaultCurrencyId, IQIcons.Symbol.G_SPA.ordinal(), 0xff4caf50, H.getString(R.string.category_default_health)));
        initialData.add(new IQCategory(Amounts.newId(), IQCategory.Type.EXPENSE, defaultCurrencyId, IQIcons.Symbol.N_REWARDS_GIFT.ordinal(), 0xffff5252, H.getString(R.string.category_default_gifts)));
        initialData.add(new IQCategory(Amounts.newId(), IQCategory.Type.EXPENSE, defaultCurrencyId, IQIcons.Symbol.G_FACE.ordinal(), 0xff7c4dff, H.getString(R.string.category_default_family)));
        initialData.add(new IQCategory(Amounts.newId(), IQCategory.Type.EXPENSE, defaultCurrencyId, IQIcons.Symbol.G_LOCAL_MOLL.ordinal(), 0xff795548, H.getString(R.string.category_default_shopping)));
        initialData.add(new IQCategory(Amounts.newId(), IQCategory.Type.EXPENSE, defaultCurrencyId, IQIcons.Symbol.G_MORE_HORIZ.ordinal(), 0xff9e9e9e, H.getString(R.string.category_default_unknown), true, true));
        initialData.add(new IQCategory(Amounts.newId(), IQCategory.Type.INCOME, defaultCurrencyId, IQIcons.Symbol.N_MONEY_ATM_2.ordinal(), 0xff009688, H.getString(R.string.category_default_salary)));
        initialData.add(new IQCategory(Amounts.newId(), IQCategory.Type.INCOME, defaultCurrencyId, IQIcons.Symbol.G_MORE_HORIZ.ordinal(), 0xff9e9e9e, H.getString(R.string.category_default_unknown), true, true));
        return initialData;
    }

    static boolean saveCategory(IQCategory category, Long targetId) {
        // An id that is missing from the map, or that maps to something other than an IQCategory,
        // is treated as new and put under that id.
        IQCategory dst = toCategory(categoryMap.get(category.getId()));

        if (dst == null) {
            categoryMap.put(category.getId(), category);
            DM.notifyUpdate(DM.UpdateType.CATEGORY_ADDED, category, targetId);
            return true;
        }
        // Notifications are switched off while the fields are copied and back on before the single
        // CATEGORY_CHANGED is sent.
        DM.setNotificationsEnabled(false);
        // The non-short-circuit | makes every setter run. With || the fields after the first one
        // that changed would never be copied.
        boolean changed =
                dst.setIconAndColor(category.getIcon(), category.getColor()) |
                        dst.setName(category.getName()) |
                        dst.setArchived(category.isArchived()) |
                        dst.setCurrencyId(category.getCurrencyId()) |
                        dst.setUnknown(category.isUnknown()) |
                        dst.setCreatedAsUnknown(category.isCreatedAsUnknown());
        if (!changed) {
            DM.setNotificationsEnabled(true);
            return false;
        } else {
            DM.setNotificationsEnabled(true);
            DM.notifyUpdate(DM.UpdateType.CATEGORY_CHANGED, dst, targetId);
            return true;
        }
    }

    public static Destination getDefaultCategory(IQCategory.Type type) {
        return type == IQCategory.Type.EXPENSE ? defaultExpense : defaultIncome;
    }

    public static Destination getDefaultExpense() {
        return defaultExpense;
    }

    public static Destination getDefaultIncome() {
        return defaultIncome;
    }

    private static IQCategory findCategoryByTypeAndCurrency(IQCategory.Type type, IQCurrency currency) {
        // Scans from the largest key down, so when several unknown categories share a type and
        // currency, the one with the highest id wins.
        for (int i = categoryMap.size() - 1; i >= 0; --i) {
            Destination category = categoryMap.valueAt(i);
            if (category.getEnumType() == type && category.isUnknown() && Amounts.isSame(category.getCurrency(), currency)) {
                return toCategory(category);
            }
        }
        return null;
    }

    private static IQCategory copyCategory(Destination dst) {
        // Edits work on this copy, so the stored instance changes only when saveCategory copies
        // the fields back.
        return new IQCategory((IQCategory) dst);
    }

    static IQCategory create(Long id, Long defaultCurrencyId, IQCategory.Type type, int icon, int color, String name) {
        IQCategory category = new IQCategory(id, type, defaultCurrencyId, icon, color, name);
        return category;
    }

    static boolean deleteCategory(Long id, Long targetId) {
        // In finishEdit the edit is closed before this call, so the lookup can only find stored
        // categories.
        IQCategory category = getCategory(id);
        if (category == null) {
            return false;
        }
        categoryMap.delete(id);
        DM.notifyUpdate(DM.UpdateType.CATEGORY_DELETED, category, targetId);
        return true;
    }

    public static void updateIcon(int icon, int color) {
        // Needs an open edit. The notification is sent only when the icon or colour actually
        // changed.
        if (editingCategory.setIconAndColor(icon, color)) {
            setChanged(true);
            DM.notifyUpdate(DM.UpdateType.CATEGORY_ICON);
        }
    }

    static void setCalculator(b_2 amount) {
        // A null amount is stored as zero.
        calculator.setValue(amount == null ? Amounts.ZERO : amount, false, true);
        DM.notifyUpdate(DM.UpdateType.CATEGORY_CALCULATOR);
    }

    public static void changeType(IQCategory.Type type) {
        if (editingCategory.setType(type)) {
            setChanged(true);
        }
    }

    public static Destination startEdit(Destination data, EditSource src, Enum<?> type) {
        // Passing the object already being edited keeps the open copy and its unsaved changes. A
        // null data creates a new category of the given type. Otherwise a fresh copy is edited,
        // replacing any open edit.
        if (data == null || !Amounts.isSame(data, getEditing())) {
            data = data == null ?
                    create(Amounts.newId(), IQCurrencies.getDefaultCurrency().getId(), (IQCategory.Type) type, chooseDefaultIcon((IQCategory.Type) type), findUnusedColor(), null) :
                    copyCategory(data);
        }
        // Starting an edit always clears the changed flag, so the new session begins unchanged.
        setEditing(data, src);
        return data;
    }

    /**
     * Tries to find new icon for new category by its type.
     */
    private static int chooseDefaultIcon(IQCategory.Type type) {
        // Returns the first icon in the type's table that no stored category uses. For example, if
        // the first two expense icons are taken, the third is returned; if all are taken, the
        // switch below gives a fixed icon.
        Enum[] tbl =
                type == IQCategory.Type.EXPENSE ?
                        IQIcons.expenseIcons : type == IQCategory.Type.INCOME ?
                        IQIcons.incomeIcons : null;
        if (tbl != null) {
            for (int i = 0; i < tbl.length; i++) {
                int icon = tbl[i].ordinal();
                for (int j = categoryMap.size() - 1; j >= 0; j--) {
                    if (categoryMap.valueAt(j).getIcon() == icon) {
                        // Used
                        icon = 0;
                        break;
                    }
                }
                if (icon == 0) continue;
                return icon;
            }
        }
        switch (type) {
            case INCOME:
                return IQIcons.Symbol.G_BUSINESS_CENTER.ordinal();
            case EXPENSE:
                return IQIcons.Symbol.G_SHOPPING_BASKET.ordinal();
            default:
                return IQIcons.Symbol.G_MORE_HORIZ.ordinal();
        }
    }

    /**
     * Tries to find new color for new category.
     */
    private static int findUnusedColor() {
        for (int i = 0; i < IQIcons.colorTable.length; i++) {
            // Visits the rows in steps of three modulo the table length and takes column 1 as the
            // colour. With 10 rows the order is 1, 4, 7, 0, 3, 6, 9, 2, 5, 8.
            int color = IQIcons.colorTable[(i * 3 + 1) % IQIcons.colorTable.length][1];
            for (int j = categoryMap.size() - 1; j >= 0; j--) {
                if (categoryMap.valueAt(j).getColor() == color) {
                    // Used
                    color = 0;
                    break;
                }
            }
            if (color == 0) continue;
            return color;
        }
        // Return default stub color
        return 0xff9e9e9e;
    }

    /**
     * Returns category type title: "Incomes" or "Expenses".
     */
    public static CharSequence getTitle(IQCategory.Type type) {
        int stringResId = 0;
        switch (type) {
            case INCOME:
                stringResId = R.string.toolbar_incomes;
                break;
            case EXPENSE:
                stringResId = R.string.toolbar_expenses;
                break;
        }
        return H.getCharSequence(stringResId);
    }

    public static void setName(String name) {
        if (editingCategory.setName(name)) {
            setChanged(true);
        }
    }

    /**
     * Applies default names to default categories with at most one transaction.
     */
    static void applyDefaultIcons() {
        for (int i = 0, size = categoryMap.size(); i < size; i++) {
            Destination category = categoryMap.valueAt(i);
            // Only categories with zero or one transaction are renamed. The name comes from the
            // first row of defaultCategories whose icon and colour both match.
            if (IQTransactions.countByCategory(toCategory(category)) <= 1) {
                // Find default name by icon and color
                int icon = 0;
                for (int[] d : defaultCategories) {
                    if (category.getIcon() == d[0] && category.getColor() == d[1]) {
                        // Holds a string resource id despite its name; zero means no row matched.
                        icon = d[2];
                        break;
                    }
                }
                if (icon != 0) {
                    // Each rename is a full internal edit, so it replaces any edit that is open,
                    // then sends the usual notifications and pushes the result to Firebase.
                    startEdit(category, EditSource.INTERNAL, null);
                    setName(H.getString(icon));
                    finishEdit(FinishEditType.APPLY);
                }
            }
        }
    }

    /**
     * Re-applies the currency to all categories with the same currency code.
     */
    static void refreshCurrency(IQCurrency currency) {
        // Notifications are turned off for the whole loop and turned back on once every matching
        // category has been updated.
        DM.setNotificationsEnabled(false);
        for (int i = categoryMap.size() - 1; i >= 0; i--) {
            Destination category = categoryMap.valueAt(i);
            // Matches by currency code rather than id, so categories linked to an older object
            // with the same code are moved to this currency's id.
            if (TextUtils.equals(category.getCurrency().getCode(), currency.getCode())) {
                applyCurrency(toCategory(category), currency);
            }
        }
        DM.setNotificationsEnabled(true);
    }

    private static boolean applyCurrency(IQCategory c, IQCurrency currency) {
        // Notifies and pushes only when the stored currency id actually differs.
        if (c.setCurrencyId(currency.getId())) {
            DM.notifyUpdate(DM.UpdateType.CATEGORY_CHANGED, c, null);
            IQFirebase.pushCategory(c);
            return true;
        }
        return false;
    }

    public static boolean isIQCategory(Destination dst) {
        return dst instanceof IQCategory;
    }

    static IQCategory toCategory(Destination dst) {
        return isIQCategory(dst) ? (IQCategory) dst : null;
    }

    static void setCategories(ArrayList<IQCategory> categories) {
        // Replaces the whole map. updateDefaults(false) then restores the two defaults without
        // touching categories in other currencies.
        categoryMap.clear();
        for (IQCategory c : categories) {
            categoryMap.put(c.getId(), c);
        }
        updateDefaults(false);
    }

    static Destination findSimilar(Destination destination) {
        for (int i = categoryMap.size() - 1; i >= 0; i--) {
            Destination d = categoryMap.valueAt(i);
            // Returns the match with the highest id; what counts as similar is decided by matches,
            // which IQCategory narrows by the unknown flag.
            if (d.matches(destination)) {
                return d;
            }
        }
        return null;
    }

    public static void updateCurrency(IQCurrency currency) {
        if (editingCategory.setCurrencyId(currency.getId())) {
            setChanged(true);
        }
    }

    private static void setEditing(Destination category, EditSource src) {
        // Passing null ends the session; finishEdit does this in every branch that saves, deletes
        // or discards.
        editingCategory = category;
        editSource = src;
        calculator.resetIfEmpty(false);
        setChanged(false);
    }

    public static void setEditUnknown(boolean unknown) {
        if (editingCategory.setArchived(unknown)) {
            setChanged(true);
        }
    }

    static void setEditCreatedAsUnknown(boolean unknown) {
        if (toCategory(editingCategory).setUnknown(unknown)) {
            setChanged(true);
        }
    }

    private static void updateDefaults(boolean updateFirebase) {
        IQCurrency defaultCurrency = IQCurrencies.getDefaultCurrency();
        // Update default income category
        IQCategory unknownIncome = findCategoryByTypeAndCurrency(IQCategory.Type.INCOME, defaultCurrency);
        if (unknownIncome == null) {
            // New currency is found
            unknownIncome = new IQCategory(Amounts.newId(), IQCategory.Type.INCOME, defaultCurrency.getId(),
                    defaultIncome == null ? IQIcons.Symbol.G_MORE_HORIZ.ordinal() : defaultIncome.getIcon(),
                    defaultIncome == null ? 0xff9e9e9e : defaultIncome.getColor(),
                    defaultIncome == null ? H.getString(R.string.category_default_unknown) : defaultIncome.getName(),
                    true, true);

            // saveCategory returns true here because the id is new, so the new default is always
            // pushed.
            if (saveCategory(unknownIncome, null)) {
                IQFirebase.pushCategory(unknownIncome);
            }
        }
        defaultIncome = unknownIncome;
        // Update default expense category
        IQCategory unknownExpense = findCategoryByTypeAndCurrency(IQCategory.Type.EXPENSE, defaultCurrency);
        if (unknownExpense == null) {
            // New currency is found
            unknownExpense = new IQCategory(Amounts.newId(), IQCategory.Type.EXPENSE, defaultCurrency.getId(),
                    defaultExpense == null ? IQIcons.Symbol.G_MORE_HORIZ.ordinal() : defaultExpense.getIcon(),
                    defaultExpense == null ? 0xff9e9e9e : defaultExpense.getColor(),
                    defaultExpense == null ? H.getString(R.string.category_default_unknown) : defaultExpense.getName(),
                    true, true);
            if (saveCategory(unknownExpense, null)) {
                IQFirebase.pushCategory(unknownExpense);
            }
        }
        defaultExpense = unknownExpense;
        // Update other categories
        if (updateFirebase) {
            // The list is built before the loop, so deleting categories from the map during the
            // loop does not disturb the iteration.
            ArrayList<Destination> categories = getCategories(IQCategory.Type.EXPENSE, true);
            categories.addAll(getCategories(IQCategory.Type.INCOME, true));
            for (Destination d : categories) {
                if (!Amounts.isSame(d.getCurrency(), defaultCurrency)) {
                    // True when the category has no transactions at all, despite the name.
                    boolean used = IQTransactions.countByCategory(toCategory(d)) == 0;
                    boolean empty = IQOverview.isTransactionCountLow();
                    boolean unknown = d.isUnknown();
                    if (used && unknown) {
                        startEdit(d, EditSource.INTERNAL, null);
                        finishEdit(FinishEditType.DELETE);
                        continue;
                    }
                    // For example, an unknown category in the old currency with five transactions
                    // keeps its currency but loses its unknown flag, so it is no longer picked as
                    // a default.
                    if (unknown || used || empty) {
                        startEdit(d, EditSource.INTERNAL, null);
                        if (used || empty) {
                            IQCategories.updateCurrency(defaultCurrency);
                        }
                        if (unknown) {
                            IQCategories.setEditCreatedAsUnknown(false);
                        }
                        finishEdit(FinishEditType.APPLY);
                    }
                }
            }
        }
    }

    /**
     * Updates edit changed flag and fires appropriate notification.
     */
    private static void setChanged(boolean changed) {
        // Only a change to true sends CATEGORY_EDIT_CHANGED; clearing the flag is silent.
        editChanged = changed;
        if (changed) {
            DM.notifyUpdate(DM.UpdateType.CATEGORY_EDIT_CHANGED);
        }
    }

    public static boolean validateEditing() {
        if (!isEditing()) return false;
        // The stored version of the category, or null when the category being edited is new.
        Destination dst = isNew() ? null : categoryMap.get(editingCategory.getId());

        if (TextUtils.isEmpty(editingCategory.getName())) {
            // An empty name fails validation unless the edit came from a budget. In that case an
            // existing category takes back its stored name, and a new one still passes here.
            if (editSource != EditSource.BUDGET) {
                DM.notifyUpdate(DM.UpdateType.CATEGORY_CANT_APPLY_CHANGES);
                return false;
            } else {
                if (dst != null) {
                    editingCategory.setName(dst.getName());
                }
            }
        }
        return true;
    }

    public static boolean finishEdit(FinishEditType type) {
        IQCategory category = getEditing();
        if (category == null) {
            // Without an open edit there is nothing to finish, which counts as success.
            return true;
        }
        switch (type) {
            case APPLY:
                // A new category without a name is refused. The edit stays open and no
                // notification is sent.
                if (isNew() && TextUtils.isEmpty(category.getName())) {
                    return false;
                }
                // isNew is read before this line because it needs editingCategory. Clearing the
                // edit first also stops getCategory from returning the copy.
                setEditing(null, null);
                if (saveCategory(category, DEFAULT_ID)) {
                    IQFirebase.pushCategory(category);
                }
                break;

            case ARCHIVE:
            case RESTORE:
                // The archived flag is set before the name check, so a refused new category stays
                // open with the flag already changed.
                category.setArchived(type == FinishEditType.ARCHIVE);
                if (isNew() && TextUtils.isEmpty(category.getName())) {
                    return false;
                }
                setEditing(null, null);
                if (saveCategory(category, DEFAULT_ID)) {
                    IQFirebase.pushCategory(category);
                }
                break;

            case DELETE:
                setEditing(null, null);
                // Balances and the category's transactions are captured before deletion, so the
                // accounts can be restored and Firebase told which transactions to remove.
                HashMap<IQAccount, b_2> aMap = IQAccounts.collectBalances();
                final ArrayList<IQTransaction> transactions = IQTransactions.getTransactionsForCategory(category, false);
                if (deleteCategory(category.getId(), DEFAULT_ID)) {
                    IQAccounts.updateBalances(aMap);
                    IQFirebase.removeDestinationWithTransactions(category.getId(), transactions);
                }
                break;

            case DISCARD:
                setEditing(null, null);
                break;
        }
        // Sent after every branch that ends the edit; the early refusals above return before
        // reaching it.
        DM.notifyUpdate(DM.UpdateType.CATEGORY_EDIT_FINISHED, category);
        return true;
    }

    public static int countCategories(IQCategory.Type type, boolean includeUnknown) {
        int count = 0;
        for (int i = 0, size = categoryMap.size(); i < size; i++) {
            if (categoryMap.valueAt(i).getEnumType() == type) count++;
        }
        // Subtracts exactly one when unknown categories are excluded. For example, four expense
        // categories give 3, even when two of them are unknown categories in different currencies.
        return count - (includeUnknown ? 0 : 1);
    }

    public static IQCategory getEditing() {
        return (IQCategory) editingCategory;
    }

    public static IQCalculator getCalculator() {
        return calculator;
    }

    public static boolean isEditing() {
        return editingCategory != null;
    }

    public static boolean isNew() {
        // New means the id of the open copy is not in the map yet; this becomes false once
        // saveCategory stores it.
        return editingCategory != null && categoryMap.get(editingCategory.getId()) == null;
    }

    public static boolean isChanged() {
        return editChanged;
    }
}
