package org.bravidor.moneyiq.data;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import money.decimal.core.Amount;
import org.bravidor.moneyiq.ApplicationIQ;
import org.bravidor.moneyiq.helpers.Hashes;
import org.bravidor.moneyiq.helpers.Strings;
import org.bravidor.moneyiq.registration.BillingManager;
import org.bravidor.moneyiq.registration.util.Purchase;

/**
 * Every member is static, so the class holds a single process-wide sync session. Its state
 * (initialized, pending, the listener list, the path cache and the id generator counters) is
 * shared by all callers, and reset is the only place that clears the listener and path state.
 */
class IQFirebase {

  //////////////////////////////////////////////////////////////////////
  //
  // Стурктура БД
  //
  //////////////////////////////////////////////////////////////////////
  //
  // IQDatabase
  //
  // ^ users
  //   ^ %uid%
  //     | ^ destinations
  //     | | ^ %id%
  //     | |   | type
  //     | |   | cur_id
  //     | |   | icon
  //     | |   | color
  //     | |   | name
  //     | |   | archive
  //     | |   | acc_order
  //     | |   | acc_money_initial
  //     | |   | acc_in_expenses
  //     | |   | acc_in_balance
  //     | |   |   OR
  //     | |   | unknown
  //     | |   | unknown_created
  //     | ^ budget
  //     | | ^ %budget id%
  //     | | | | order
  //     | | | | money
  //     | ^ transactions
  //     | | ^ %up_id%
  //     | |   | type
  //     | |   | date
  //     | |   | acc_id
  //     | |   | dst_id
  //     | |   | money_acc
  //     | |   | money_dst
  //     | |   | factor
  //     | |   | comments
  //     | |   | tags
  //     | |   |   ^ %tag_id%
  //     | |   |   |   %tag_id%
  //     | |   | tr_parent_id
  //     | |   | tr_child_id
  //     | ^ tags
  //     | | ^ %id%
  //     | |   | name
  //     | |   | color
  //     | |   | order
  //     | ^ currencies
  //     | | ^ %id%
  //     | |   | iso
  //     | |   | symbol
  //     | |   | round
  //     | |   | fraction
  //     | ^ params
  //     | |   | budget_period
  //     | |   | budget_begin
  //     | |   | day_of_week
  //     | |   | stamp
  //     | ^ orders
  //     | | ^ %id%
  //     | |   | id
  //     | |   | type
  //     | |   | sku
  //     | |   | token
  //     | |   | date
  //     | |   | expire
  //     | |   | stamp
  //     | |   | state
  //     | |   | renew
  // ^ rates
  //   | %key%: %rate%
  // ^ orders
  //   | ^ %order id%
  //   |   | %uid%
  //

  //////////////////////////////////////////////////////////////////////
  //
  // Утилиты
  //
  //////////////////////////////////////////////////////////////////////

  private enum DatabaseType {
    /**
     * Each constant names one node of the tree drawn above and is turned into a path by pathFor.
     * Its ordinal also indexes pathCache, whose length comes from values().length, so adding a
     * constant also grows the cache.
     */
    USERS,
    USERS_USER,
    USERS_USER_ORDERS,
    USERS_USER_PARAMS,
    USERS_USER_DESTINATIONS,
    USERS_USER_ACCOUNTS_ORDER,
    USERS_USER_BUDGET,
    USERS_USER_TRANSACTIONS,
    USERS_USER_TAGS,
    USERS_USER_CURRENCIES,
    RATES,
    ORDERS
  }

  private static final String TAG = "IQFirebase";

  /**
   * Becomes true only inside the rates callback, after every data listener is attached. reset sets
   * it back to false.
   */
  static boolean isInitialized() {
    return initialized;
  }

  /**
   * Set to true only when onUserData writes defaults for a new or empty user node. startSync sets
   * it to false before each read.
   */
  static boolean isPending() {
    return pending;
  }

  /**
   * The early return makes repeated calls harmless once setup has finished. Only the rates
   * listener is attached directly; all other listeners, and the account and overview selection,
   * are set up inside its callback, which listenRates posts after IQCurrencies.setRates has run.
   */
  static void initListeners() {
    if (initialized) {
      return;
    }
    listenRates(new Runnable() {
      @Override
      public void run() {
        // Restores the stored account filter. When the stored id no longer matches an account, the
        // default account is selected instead.
        IQAccount a = IQAccounts.find(Long.valueOf(IQ.getInstance().getAccountFilterId()));
        IQAccounts.select(a == null ? IQAccounts.getDefault() : a, true, false);
        IQOverview.select(IQOverview.find(Long.valueOf(IQ.getInstance().getOverviewId())), false);
        // The stored default account is applied only if it still exists, so a deleted account
        // leaves the current default unchanged.
        IQAccount acc = IQAccounts.find(Long.valueOf(IQ.getInstance().getDefaultAccountId()));
        if(acc != null) {
          IQAccounts.setDefault(acc);
        }
        // Each listen* call appends its handle to listeners, so a later reset detaches every one
        // of them.
        listenOrders();
        listenTags();
        listenDestinations();
        listenBudget();
        listenTransactions();
        listenCurrencies();
        listenParams();
        // The flag is raised only after all listeners are registered. Only then is the
        // DATA_PREPARE stage reported as done with true.
        initialized = true;
        IQ.setLaunchStage(IQ.LaunchStage.DATA_PREPARE, true);
      }
    });
  }

  /**
   * Pairs a reference with exactly one listener and attaches it in the constructor, so a handle
   * only exists for a registration that was made. Only one of childListener and valueListener is
   * ever set, and remove detaches whichever one it is.
   */
  public static class ListenerHandle {
    private ChildEventListener childListener;
    private ValueEventListener valueListener;
    private DatabaseReference ref;
    public ListenerHandle(DatabaseReference ref, ChildEventListener listener) {
      this.childListener = listener;
      this.ref = ref;
      ref.addChildEventListener(listener);
    }
    public ListenerHandle(DatabaseReference ref, ValueEventListener listener) {
      this.valueListener = listener;
      this.ref = ref;
      ref.addValueEventListener(listener);
    }
    public void remove() {
      if (valueListener != null) {
        ref.removeEventListener(valueListener);
      }
      if (childListener != null) {
        ref.removeEventListener(childListener);
      }
    }
  }

  /**
   * lastMillis is the millisecond of the previous id and sequence is the 10-bit counter within it
   * (0 to 1023). Both are read and written by generateId without any locking.
   */
  private static volatile long lastMillis = -1, sequence = 0;
  /**
   * The value generateId returned last, which it compares against the next result.
   */
  private static long lastId = 0;
  private static boolean initialized = false, pending = false;
  /**
   * Handles for every active registration, filled by the listen* methods and emptied by reset.
   */
  private static final ArrayList<ListenerHandle> listeners = new ArrayList<>();

  /**
   * Builds a numeric id from the clock in the upper bits and a 10-bit sequence in the lower bits.
   * With a null name the sequence counts up from 0 within a millisecond. With a name, the first id
   * of a new millisecond takes its sequence from the hash of the name, and later ids in that
   * millisecond count up from there. Example: a third time-based call within millisecond 5 has
   * sequence 2 and returns (5 << 10) | 2 = 5122.
   */
  private static Long generateId(String name) {
    long millis = System.currentTimeMillis();
    if (name == null) { // Генератор по времени
      if (lastMillis == millis) {
        // After 1023 the counter wraps to 0. The loop then spins until the clock passes
        // lastMillis, so the wrapped value is paired with a new millisecond instead of repeating
        // sequence 0 of the current one.
        sequence = (sequence + 1) % 1024;
        if (sequence == 0) {
          do {
            millis = System.currentTimeMillis();
          } while (millis <= lastMillis);
        }
      } else {
        sequence = 0;
      }
      lastMillis = millis;
    } else { // Генератор по хэшу
      // In the named branch the counter is incremented first. Reaching 1024 starts over at 0 and
      // waits for the next millisecond, as in the time branch.
      if (lastMillis == millis) {
        if (++sequence >= 1024) {
          sequence = 0;
          do {
            millis = System.currentTimeMillis();
          } while (millis <= lastMillis);
        }
      } else {
        sequence = 0;
      }
      // Runs only when the counter has just been reset, meaning a new millisecond or a wrap. The
      // shift left by 54 and unsigned shift right by 54 keep the low 10 bits of the mixed hash, so
      // the seed is 0 to 1023. For example, a seed of 1000 leaves room for 23 more increments
      // before the value reaches 1024 and wraps.
      if (sequence == 0) {
        lastMillis = millis;
        sequence = ((long) Hashes.mix(name.hashCode())) << 54 >>> 54;
      }
    }
    // Example: millis 5 with sequence 3 gives (5 << 10) | 3 = 5123.
    millis = (millis << 10) | sequence;
    // 0x000FFFFFFFFFFFFF is 2^52 − 1. A result that is negative or above that bound is folded back
    // into the range by taking its absolute value modulo the bound.
    if (millis < 0 || millis > 0x000FFFFFFFFFFFFFl) {
      millis = Math.abs((long) millis) % 0x000FFFFFFFFFFFFFl;
    }
    if (lastId == millis) {
      millis = lastId++;
    }
    lastId = millis;
    return millis;
  }

  /**
   * Fills the in-memory stores with the built-in defaults for a user who has no remote data.
   * Nothing is written here; onUserData follows this with pushAllData. The first-steps flag is
   * switched on so the default state is marked as fresh.
   */
  private static void resetToDefaults() {
    DM.setFlag(DM.Flag.FIRST_STEPS, true);
    // валюта
    IQCurrencies.setAll(IQCurrencies.getDefaults());
    // теги
    IQTags.setAll(new ArrayList<Tag>(), null);
    // счета
    IQAccounts.setAll(IQAccounts.getDefaults(), null);
    // категории
    java.util.ArrayList<IQCategory> tmp1 = IQCategories.getDefaults();
    IQCategories.setAll(tmp1);
    // Each default category's position in the defaults list becomes its overview order. For
    // example, the third default category gets order 2.
    LongSparseArray<Integer> tmp2 = new LongSparseArray<>();
    for (int i = 0; i < tmp1.size(); i++) {
      tmp2.put(tmp1.get(i).getId(), i);
    }
    // The overview is cleared before the new orders are applied, so no entries from earlier data
    // remain next to the defaults.
    IQOverview.reset(); // Сбрасываем
    IQOverview.setOrders(tmp2);
    // транзакции
    IQTransactions.setAll(new LongSparseArray<IQTransaction>());
    PeriodSource.saveParams(PeriodSource.getDefaultParams());
  }

  /**
   * A null or empty path resolves to the database root. pathFor returns null when no user is
   * signed in, so user-scoped references built through refFor then point at the root.
   */
  private static DatabaseReference refForPath(String path) {
    if (TextUtils.isEmpty(path)) {
      return ApplicationIQ.getDatabase().getReference();
    }
    return ApplicationIQ.getDatabase().getReference(path);
  }

  private static DatabaseReference refFor(DatabaseType type) {
    if (type == null) {
      return ApplicationIQ.getDatabase().getReference();
    }
    return refForPath(pathFor(type));
  }

  /**
   * Builds the path once per type and caches it by ordinal. User-scoped paths take the form
   * users/<uid>/<child>; for a uid abc and USERS_USER_TRANSACTIONS the path is
   * users/abc/transactions. When no user is signed in it returns null without caching, so a later
   * call after sign-in builds the real path. reset clears the cache, so a change of user leads to
   * a fresh path.
   */
  private static String pathFor(DatabaseType type) {
    if (pathCache[type.ordinal()] == null) {
      String path = null;
      if (type == DatabaseType.RATES) {
        path = "rates";
      } else if (type == DatabaseType.ORDERS) {
        path = "orders";
      } else {
        FirebaseUser user = BillingManager.getUser();
        if (user == null) {
          return null;
        }
        path = "users/" + user.getUid();
        // USERS_USER gets no trailing slash, so its path names the user node itself.
        if (type != DatabaseType.USERS_USER) {
          path += "/";
        }
        switch (type) {
          case USERS_USER_PARAMS:
            path += "params";
            break;
          case USERS_USER_ORDERS:
            path += "orders";
            break;
          case USERS_USER_DESTINATIONS:
            path += "destinations";
            break;
          case USERS_USER_BUDGET:
            path += "budget";
            break;
          case USERS_USER_TRANSACTIONS:
            path += "transactions";
            break;
          case USERS_USER_TAGS:
            path += "tags";
            break;
          case USERS_USER_CURRENCIES:
            path += "currencies";
            break;
        }
      }
      pathCache[type.ordinal()] = path;
    }
    return pathCache[type.ordinal()];
  }

  /**
   * A record with a linked id is stored under the linked id, so every record sharing one linked id
   * maps to the same key. Firebase keys may not contain '.' or '#', so '.' becomes a space and '#'
   * becomes 'N'; for example a.b#1 becomes "a bN1". The same key is used in the global orders node
   * and in users/<uid>/orders.
   */
  private static String orderKey(PeriodSource.PurchaseRecord order) {
    String result = order.getId();
    if (order.hasLinkedId()) {
      result = order.getLinkedId();
    }
    return result.replace('.', ' ').replace('#', 'N');
  }

  /**
   * One slot per DatabaseType ordinal. null means the path has not been built yet for the current
   * user.
   */
  private static String[] pathCache = new String[DatabaseType.values().length];

  /**
   * Field names match the users/<uid>/orders schema above, and parseOrder reads the same keys
   * back.
   */
  private static Map<String, Object> orderMap(PeriodSource.PurchaseRecord order) {
    HashMap<String, Object> data = new HashMap<>();
    data.put("id", order.getId());
    data.put("type", order.getType());
    data.put("state", order.getState());
    data.put("sku", order.getSku());
    data.put("token", order.getToken());
    data.put("date", order.getDate());
    data.put("expire", order.getExpire());
    data.put("stamp", order.getStamp());
    data.put("renew", order.getRenew());
    return data;
  }

  /**
   * The period is stored as an enum ordinal that parseParams reads back through values()[ordinal],
   * so reordering IQOverview.Period constants changes the meaning of stored data. The map has no
   * stamp key because pushStamp writes that separately.
   */
  private static Map<String, Object> paramsMap(PeriodSource.ParamsRecord p) {
    HashMap<String, Object> data = new HashMap<>();
    data.put("budget_period", p.getPeriod().ordinal());
    data.put("budget_begin", p.getBegin());
    data.put("day_of_week", p.getDayOfWeek());
    return data;
  }

  /**
   * Fraction and round are stored as ordinals. parseCurrency maps them back and falls back to
   * defaults when they are missing.
   */
  private static Map<String, Object> currencyMap(IQCurrency c) {
    HashMap<String, Object> data = new HashMap<>();
    data.put("iso", c.getIso());
    data.put("symbol", c.getSymbol());
    data.put("fraction", c.getFraction().ordinal());
    data.put("round", c.getRound().ordinal());
    return data;
  }

  /**
   * No acc_in_balance key is ever written here. isAccount tests for that key, so loaders and
   * listeners tell category nodes apart by the type key alone.
   */
  private static Map<String, Object> categoryMap(IQCategory c) {
    HashMap<String, Object> data = new HashMap<>();
    data.put("type", c.getCategoryType().ordinal());
    data.put("cur_id", c.getCurrencyId());
    data.put("name", c.getName());
    data.put("icon", c.getIcon());
    data.put("color", c.getColor());
    data.put("archive", c.isArchived());
    data.put("unknown", c.isUnknown());
    data.put("unknown_created", c.isUnknownCreated());
    return data;
  }

  private static Map<String, Object> tagMap(Tag t) {
    HashMap<String, Object> data = new HashMap<>();
    data.put("name", t.getName());
    data.put("color", t.getColor());
    data.put("order", IQTags.getOrder(t));
    return data;
  }

  /**
   * Amounts are stored as strings produced by Amounts.serialize and read back with
   * Amounts.deserialize. The parent and child links are left out when null, so a reader gets null
   * for them. Because updateChildren replaces the whole node at each key, a transaction written
   * without tags also drops any tags stored before.
   */
  private static Map<String, Object> transactionMap(IQTransaction t) {
    HashMap<String, Object> data = new HashMap<>();
    data.put("type", t.getType().ordinal());
    data.put("date", t.getDate());
    data.put("acc_id", t.getAccountId());
    data.put("dst_id", t.getDestinationId());
    data.put("money_acc", org.bravidor.moneyiq.data.Amounts.serialize(t.getAccountMoney()));
    data.put("money_dst", Amounts.serialize(t.getDestinationMoney()));
    data.put("factor", Amounts.serialize(t.getFactor()));
    if (t.getParentId() != null) {
      data.put("tr_parent_id", t.getParentId());
    }
    if (t.getChildId() != null) {
      data.put("tr_child_id", t.getChildId());
    }
    data.put("comments", t.getComments());
    // Составляем список тегов
    HashSet<Tag> tags = t.getTags();
    // Tags are written as a map of id string to id, for example "17" → 17. transactionFromSnapshot
    // reads the values back, not the keys.
    if ((tags != null) && !tags.isEmpty()) {
      Map<String, Object> t_tag = new HashMap<>();
      data.put("tags", t_tag);
      for (Tag tag : tags) {
        t_tag.put(tag.getId().toString(), tag.getId());
      }
    }
    return data;
  }

  /**
   * Adds account fields to f under the given prefix. With a prefix such as "destinations/42/" the
   * result is multi-path keys like "destinations/42/name"; with a null prefix the keys are plain
   * field names for a nested map. The change type picks the field groups: NOT_BALANCE writes
   * everything except initial money, BALANCE writes only initial money, and ALL or null writes
   * both.
   */
  private static void putAccountFields(String path,
                            Map<String, Object> f,
                            IQAccount a,
                            IQAccounts.AccountChangeType type) {
    if (type == null) {
      type = IQAccounts.AccountChangeType.ALL;
    }
    if (path == null) {
      path = "";
    }
    if (type == IQAccounts.AccountChangeType.ALL || type == IQAccounts.AccountChangeType.NOT_BALANCE) {
      f.put(path + "type", a.getType().ordinal());
      f.put(path + "cur_id", a.getCurrencyId());
      f.put(path + "name", a.getName());
      f.put(path + "icon", a.getIcon());
      f.put(path + "color", a.getColor());
      f.put(path + "archive", a.isArchived());
      f.put(path + "acc_order", IQAccounts.getOrder(a));
      f.put(path + "acc_in_balance", a.isInBalance());
      f.put(path + "acc_in_expenses", a.isExpense());
      f.put(path + "acc_money_limit", org.bravidor.moneyiq.data.Amounts.serialize(a.getMoneyLimit()));
      f.put(path + "acc_money_goal", Amounts.serialize(a.getMoneyGoal()));
    }
    if (type == IQAccounts.AccountChangeType.ALL || type == IQAccounts.AccountChangeType.BALANCE) {
      // Остаток средств счета записывается отдельно
      f.put(path + "acc_money_initial", org.bravidor.moneyiq.data.Amounts.serialize(a.getInitialMoney()));
    }
  }

  /**
   * Each account becomes a nested map stored under its id. All fields are written because the
   * change type passed is null.
   */
  private static void putAccounts(String path, Map<String, Object> f) {
    if (path == null) {
      path = "";
    }
    LongSparseArray<Destination> accounts = IQAccounts.getAll();
    for (int i = 0; i < accounts.size(); i++) {
      IQAccount a = IQAccounts.asAccount(accounts.valueAt(i));
      HashMap<String, Object> s = new HashMap<>();
      putAccountFields(null, s, a, null);
      f.put(path + a.getId().toString(), s);
    }
  }

  /**
   * Categories are placed in the same map as accounts, keyed by id, so both share the destinations
   * node. Ids therefore have to be distinct across the two kinds.
   */
  private static void putCategories(Map<String, Object> f) {
    LongSparseArray<Destination> categories = IQCategories.getAll();
    for (int i = 0; i < categories.size(); i++) {
      IQCategory c = IQCategories.asCategory(categories.valueAt(i));
      f.put(c.getId().toString(), categoryMap(c));
    }
  }

  /**
   * Writes only each budget entry's order, as "budget/<id>/order" keys, so the map must be applied
   * at the user node. Existing money values stay untouched.
   */
  private static void putBudgetOrder(Map<String, Object> f) {
    LongSparseArray<Pair<Integer, Amount>> budget = new LongSparseArray<>();
    IQOverview.getBudget(budget);
    for (int i = budget.size(); --i >= 0; ) {
      Long key = budget.keyAt(i);
      Pair<Integer, Amount> a = budget.valueAt(i);
      f.put("budget/" + key.toString() + "/order", a.first);
    }
  }

  /**
   * Writes acc_order for every account except skip, whose order putAccountFields has already
   * placed in the same map. Accounts are compared with Amounts.isEqual.
   */
  private static void putAccountOrders(Map<String, Object> f, Destination skip) {
    LongSparseArray<Destination> accounts = IQAccounts.getAll();
    for (int i = accounts.size(); --i >= 0; ) {
      IQAccount account = IQAccounts.asAccount(accounts.valueAt(i));
      if (!org.bravidor.moneyiq.data.Amounts.isEqual(account, skip)) {
        f.put("destinations/" + account.getId().toString() + "/acc_order", IQAccounts.getOrder(account));
      }
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Отправка данных
  //
  //////////////////////////////////////////////////////////////////////

  private static Map<String, Object> buildDestinationsMap() {
    // Categories and accounts together make up the full content of the destinations node.
    HashMap<String, Object> f = new HashMap<>();
    putCategories(f);
    putAccounts(null, f);
    return f;
  }

  private static Map<String, Object> buildTagsMap() {
    Map<String, Object> f = new HashMap<>();
    LongSparseArray<Tag> tags = IQTags.getAll();
    for (int i = 0; i < tags.size(); i++) {
      Tag tag = tags.valueAt(i);
      f.put(tag.getId().toString(), tagMap(tag));
    }
    return f;
  }

  /**
   * A null order leaves the key out, so pushBudgetEntry updates only the money and keeps the
   * stored order.
   */
  private static Map<String, Object> buildBudgetEntry(Integer order, Amount amount) {
    Map<String, Object> f = new HashMap<>();
    if(order != null) {
      f.put("order", order);
    }
    f.put("money", org.bravidor.moneyiq.data.Amounts.serialize(amount));
    return f;
  }

  /**
   * Writes the whole user tree in a single updateChildren at the user node. Each top-level key
   * (destinations, budget, tags, transactions, currencies, params) replaces that whole subtree,
   * while the orders subtree is not in the map and stays as it is. params is replaced by
   * paramsMap, which carries no stamp. The listener receives the task outcome; onUserData only
   * attaches listeners if the task succeeds.
   */
  private static void pushAllData(OnCompleteListener<Void> listener) {
    DatabaseReference user = refFor(DatabaseType.USERS_USER);
    // Destinations
    Map<String, Object> entry = new HashMap<>();
    entry.put("destinations", buildDestinationsMap());
    // Overview
    Map<String, Object> a = new HashMap<>();
    // The map is put into entry before it is filled. Because it is the same object, the entries
    // added below still end up in the update.
    entry.put("budget", a);
    LongSparseArray<Pair<Integer, Amount>> budget = new LongSparseArray<>();
    IQOverview.getBudget(budget);
    for (int i = budget.size(); --i >= 0; ) {
      Long key = budget.keyAt(i);
      Pair<Integer, Amount> t = budget.valueAt(i);
      a.put(key.toString(), buildBudgetEntry(t.first, t.second));
    }
    // Tag list
    entry.put("tags", buildTagsMap());
    // Transactions
    a = new HashMap<>();
    entry.put("transactions", a);
    LongSparseArray<IQTransaction> transactions = IQTransactions.getAll();
    int count = transactions.size();
    // Every transaction held by IQTransactions.getAll is written, keyed by its id.
    for (int i = 0; i < count; i++) {
      IQTransaction t = transactions.valueAt(i);
      a.put(t.getId().toString(), transactionMap(t));
    }
    // Currency list
    a = new HashMap<>();
    entry.put("currencies", a);
    LongSparseArray<IQCurrency> currencies = IQCurrencies.getAll();
    count = currencies.size();
    for (int i = 0; i < count; i++) {
      IQCurrency t = currencies.valueAt(i);
      a.put(t.getId().toString(), currencyMap(t));
    }
    // Prefs
    entry.put("params", paramsMap(PeriodSource.getParams()));
    user.updateChildren(entry).addOnCompleteListener(listener);
  }

  /**
   * Follows getNext from origin and puts every linked transaction into one update, so the whole
   * chain lands in a single write. The do-while reads origin before any check, so origin must not
   * be null.
   */
  static void pushTransactionChain(IQTransaction origin) {
    IQTransaction head = origin;
    Map<String, Object> f = new HashMap<>();
    do {
      IQTransaction t = head;
      f.put(t.getId().toString(), transactionMap(t));
      head = head.getNext();
    } while (head != null);
    refFor(DatabaseType.USERS_USER_TRANSACTIONS).updateChildren(f);
  }

  /**
   * Same chain walk as pushTransactionChain, but a null value at each key deletes that transaction
   * node.
   */
  static void removeTransactionChain(IQTransaction origin) {
    IQTransaction head = origin;
    Map<String, Object> f = new HashMap<>();
    do {
      IQTransaction t = head;
      f.put(t.getId().toString(), null);
      head = head.getNext();
    } while (head != null);
    refFor(DatabaseType.USERS_USER_TRANSACTIONS).updateChildren(f);
  }

  /**
   * One update at the user node deletes the tag node and the tag's entry inside every transaction
   * of every given chain. pushTagOrders then rewrites the order of the tags that IQTags.getOrdered
   * returns.
   */
  static void removeTagFromTransactions(Long tag, ArrayList<IQTransaction> transactions) {
    Map<String, Object> dic = new HashMap<>();
    String str = tag.toString();
    dic.put("tags/" + str, null);
    for(IQTransaction t : transactions) {
      do {
        dic.put("transactions/" + t.getId().toString() + "/tags/" + str, null);
        t = t.getNext();
      } while (t != null);
    }
    refFor(DatabaseType.USERS_USER).updateChildren(dic);
    pushTagOrders();
  }

  /**
   * One update removes the destination and every transaction in the given chains together. Initial
   * money is then pushed for each account whose initial amount is flagged as changed, and
   * acc_order is rewritten for all accounts.
   */
  static void removeDestinationWithTransactions(Long id, ArrayList<IQTransaction> transactions) {
    Map<String, Object> dic = new HashMap<>();
    // Удаляем категорию/счет
    dic.put("destinations/" + id.toString(), null);
    // Удаляем транзакции
    for(IQTransaction t : transactions) {
      do {
        dic.put("transactions/" + t.getId().toString(), null);
        t = t.getNext();
      } while (t != null);
    }
    refFor(DatabaseType.USERS_USER).updateChildren(dic);
    pushAccountInitialMoney();
    pushDestinationOrders();
  }

  /**
   * The order is left out, so only the money is written and the stored order stays.
   */
  static void pushBudgetEntry(Destination a, Amount amount) {
    refFor(DatabaseType.USERS_USER_BUDGET).child(a.getId().toString()).updateChildren(buildBudgetEntry(null, amount));
  }

  /**
   * An empty list returns early, so no update is sent.
   */
  static void pushCurrencies(ArrayList<IQCurrency> currencies) {
    if (currencies.isEmpty()) {
      return;
    }
    HashMap<String, Object> val = new HashMap<>();
    for (IQCurrency currency : currencies) {
      val.put(currency.getId().toString(), currencyMap(currency));
    }
    refFor(DatabaseType.USERS_USER_CURRENCIES).updateChildren(val);
  }

  static void pushCurrency(IQCurrency c) {
    refFor(DatabaseType.USERS_USER_CURRENCIES).child(c.getId().toString()).updateChildren(currencyMap(c));
  }

  /**
   * updateChildren merges the keys into params, so the stamp written by pushStamp is kept.
   */
  static void pushParams(PeriodSource.ParamsRecord p) {
    refFor(DatabaseType.USERS_USER_PARAMS).updateChildren(paramsMap(p));
  }

  /**
   * Sends a separate update per account, and only for accounts whose initial money is marked as
   * changed. The map s is reused: each pass overwrites its single key before sending.
   */
  private static void pushAccountInitialMoney() {
    DatabaseReference f = refFor(DatabaseType.USERS_USER_DESTINATIONS);
    Map<String, Object> s = new HashMap<>();
    LongSparseArray<Destination> accounts = IQAccounts.getAll();
    for (int i = accounts.size(); --i >= 0; ) {
      IQAccount a = IQAccounts.asAccount(accounts.valueAt(i));
      if (!a.isInitialMoneyChanged()) {
        continue;
      }
      s.put("acc_money_initial", org.bravidor.moneyiq.data.Amounts.serialize(a.getInitialMoney()));
      f.child(a.getId().toString()).updateChildren(s);
    }
  }

  /**
   * With BALANCE only the initial money is written. Any other type also sends the budget order of
   * every entry and the acc_order of every other account, all in the same update at the user node.
   * This way a reorder caused by the account change reaches the server in one write.
   */
  static void pushAccount(IQAccount account, IQAccounts.AccountChangeType type) {
    DatabaseReference f = refFor(DatabaseType.USERS_USER);
    HashMap<String, Object> s = new HashMap<>();
    putAccountFields("destinations/" + account.getId().toString() + "/", s, account, type);
    if (type != IQAccounts.AccountChangeType.BALANCE) {
      putBudgetOrder(s);
      putAccountOrders(s, account);
    }
    f.updateChildren(s);
  }

  /**
   * Stored under orderKey, the same key verifyPurchase uses when it writes purchaseMap.
   */
  static void pushOrder(PeriodSource.PurchaseRecord order) {
    refFor(DatabaseType.USERS_USER_ORDERS).child(orderKey(order)).updateChildren(orderMap(order));
  }

  /**
   * After writing the tag itself, the order of every tag is rewritten.
   */
  static void pushTag(Tag t) {
    refFor(DatabaseType.USERS_USER_TAGS).child(t.getId().toString()).updateChildren(tagMap(t));
    pushTagOrders();
  }

  static void pushTags(ArrayList<Tag> tags) {
    if (tags.isEmpty()) {
      return;
    }
    HashMap<String, Object> val = new HashMap<>();
    for (Tag tag : tags) {
      val.put(tag.getId().toString(), tagMap(tag));
    }
    refFor(DatabaseType.USERS_USER_TAGS).updateChildren(val);
    pushTagOrders();
  }

  /**
   * Every element is treated as the head of a chain, and each chain is followed through getNext.
   * All transactions go out in one update.
   */
  static void pushTransactions(ArrayList<IQTransaction> transactions) {
    Map<String, Object> f = new HashMap<>();
    for (IQTransaction head : transactions) {
      do {
        IQTransaction t = head;
        f.put(t.getId().toString(), transactionMap(t));
        head = head.getNext();
      } while (head != null);
    }
    refFor(DatabaseType.USERS_USER_TRANSACTIONS).updateChildren(f);
  }

  static void pushCategory(IQCategory c) {
    refFor(DatabaseType.USERS_USER_DESTINATIONS).child(c.getId().toString()).updateChildren(categoryMap(c));
  }

  /**
   * Writes only "<id>/money" for each entry, so stored orders are kept.
   */
  private static void pushBudgetMoney(LongSparseArray<Amount> budgetToSave) {
    DatabaseReference fb = refFor(DatabaseType.USERS_USER_BUDGET);
    Map<String, Object> f = new HashMap<>();
    int i = budgetToSave.size();
    while (--i >= 0) {
      Long key = budgetToSave.keyAt(i);
      f.put(key.toString() + "/money", Amounts.serialize(budgetToSave.valueAt(i)));
    }
    fb.updateChildren(f);
  }

  /**
   * Rewrites both the order and the money of every budget entry from IQOverview.
   */
  static void pushBudgetOrders() {
    DatabaseReference fb = refFor(DatabaseType.USERS_USER_BUDGET);
    Map<String, Object> f = new HashMap<>();
    LongSparseArray<Pair<Integer, Amount>> budget = new LongSparseArray<>();
    IQOverview.getBudget(budget);
    for (int i = budget.size(); --i >= 0; ) {
      Long key = budget.keyAt(i);
      Pair<Integer, Amount> a = budget.valueAt(i);
      f.put(key.toString() + "/order", a.first);
      f.put(key.toString() + "/money", org.bravidor.moneyiq.data.Amounts.serialize(a.second));
    }
    fb.updateChildren(f);
  }

  static void pushDestinationOrders() {
    DatabaseReference fd = refFor(DatabaseType.USERS_USER_DESTINATIONS);
    Map<String, Object> f = new HashMap<>();
    LongSparseArray<Destination> accounts = IQAccounts.getAll();
    for (int i = accounts.size(); --i >= 0; ) {
      IQAccount a = IQAccounts.asAccount(accounts.valueAt(i));
      f.put(a.getId().toString() + "/acc_order", IQAccounts.getOrder(a));
    }
    fd.updateChildren(f);
  }

  /**
   * ServerValue.TIMESTAMP is replaced by the server's clock when the write is applied.
   * listenParams reads the resulting stamp back.
   */
  static void pushStamp() {
    Map<String, Object> f = new HashMap<>();
    f.put("stamp", ServerValue.TIMESTAMP);
    refFor(DatabaseType.USERS_USER_PARAMS).updateChildren(f);
  }

  /**
   * push() creates a new key on the client without writing anything. That key becomes the name for
   * generateId's hash branch, so its hash seeds the sequence.
   */
  static Long readParamsStamp() {
    DatabaseReference t = refFor(DatabaseType.USERS_USER_PARAMS);
    return generateId(t == null ? null : t.push().getKey());
  }

  /**
   * The position in IQTags.getOrdered becomes the stored order; for example, the third tag is
   * given order 2.
   */
  static void pushTagOrders() {
    DatabaseReference ft = refFor(DatabaseType.USERS_USER_TAGS);
    Map<String, Object> f = new HashMap<>();
    ArrayList<Tag> tags = IQTags.getOrdered();
    for (int i = tags.size(); --i >= 0; ) {
      f.put(tags.get(i).getId().toString() + "/order", i);
    }
    ft.updateChildren(f);
  }

  /**
   * Runs a transaction that leaves the value unchanged. Its onComplete therefore reports the value
   * as committed against the server rather than a possibly cached read. The order key is free only
   * when there is no error, the transaction committed and no owner is stored. An empty key posts
   * onFailure at once. Both outcomes are posted through Strings.postRunnable together with
   * callbackDataId.
   */
  static void checkOrderRemote(final Purchase p,
                               final Runnable onSuccess,
                               final Runnable onFailure,
                               final Long callbackDataId) {
    final String id = orderKey(new PeriodSource.PurchaseRecord(p));
    if (TextUtils.isEmpty(id)) {
      Strings.postRunnable(onFailure, callbackDataId);
      return;
    }
    refFor(DatabaseType.ORDERS)
            .child(id)
            .runTransaction(new Transaction.Handler() {
              @Override
              public Transaction.Result doTransaction(MutableData mutableData) {
                return Transaction.success(mutableData);
              }

              @Override
              public void onComplete(DatabaseError e, boolean committed, DataSnapshot t) {
                // Заказ свободен, только если транзакция прошла и значения нет
                Strings.postRunnable((e == null) && committed && TextUtils.isEmpty(t.getValue(String.class))
                        ? onSuccess : onFailure, callbackDataId);
              }
            });
  }

  /**
   * Claims orders/<key> for the current user when no owner is stored yet. doTransaction may run
   * more than once, and it may first see null from the local cache, so it only writes when the
   * value is null. The outcome is decided in onComplete from the committed value.
   */
  static void verifyPurchase(final Purchase p,
                             final Runnable onSuccess,
                             final Runnable onFailure,
                             final Long callbackDataId) {
    final String id = orderKey(new PeriodSource.PurchaseRecord(p));
    if (TextUtils.isEmpty(id)) {
      Strings.postRunnable(onFailure, callbackDataId);
      return;
    }
    // Assumes BillingManager.getUser() is non-null here. The uid is read once and used in every
    // run of doTransaction.
    final String userId = BillingManager.getUser().getUid();
    refFor(DatabaseType.ORDERS)
            .child(id)
            .runTransaction(new Transaction.Handler() {

              @Override
              public Transaction.Result doTransaction(MutableData mutableData) {
                String currentUserId = mutableData.getValue(String.class);
                if (currentUserId == null) {
                  mutableData.setValue(userId);
                }
                return Transaction.success(mutableData);
              }

              @Override
              public void onComplete(DatabaseError e, boolean committed, DataSnapshot t) {
                // onFailure is the default. It covers errors, uncommitted transactions and an
                // empty stored value.
                Runnable cmd = onFailure;
                if ((e == null) && committed) {
                  String value = t.getValue(String.class);
                  // When the stored owner is the current user, the purchase is written to the
                  // user's orders. onSuccess is posted once that write completes, whatever its
                  // result, and the early return skips the final post.
                  if (BillingManager.isSignedIn() && TextUtils.equals(value, BillingManager.getUser().getUid())) {
                    // Заказ принадлежит текущему пользователю
                    refFor(DatabaseType.USERS_USER_ORDERS).child(id).updateChildren(purchaseMap(p)).addOnCompleteListener(
                            new OnCompleteListener<Void>() {
                              @Override
                              public void onComplete(Task<Void> task) {
                                Strings.postRunnable(onSuccess, callbackDataId);
                              }
                            });
                    return;
                  } else if (!TextUtils.isEmpty(value)) {
                    // Заказ принадлежит другому клиенту
                    cmd = onSuccess;
                  }
                }
                Strings.postRunnable(cmd, callbackDataId);
              }
            });
  }

  /**
   * Same keys as orderMap, but expire is always 0 and stamp is the server timestamp applied when
   * the write lands.
   */
  private static Map<String, Object> purchaseMap(Purchase p) {
    HashMap<String, Object> data = new HashMap<>();
    data.put("id", p.getId());
    data.put("type", p.getType());
    data.put("state", p.getState());
    data.put("sku", p.getSku());
    data.put("token", p.getToken());
    data.put("date", p.getDate());
    data.put("renew", p.getRenew());
    data.put("expire", 0l);
    data.put("stamp", ServerValue.TIMESTAMP);
    return data;
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Основной обработчик данных
  //
  //////////////////////////////////////////////////////////////////////

  private static void processPendingOrders(final ArrayList<Purchase> pendingPurchases,
                             final DataSnapshot userSnapshot,
                             final boolean creationMode) {
    // Checks pending purchases one at a time through callbacks, taking each from the end of the
    // list. If the global order exists and belongs to someone else, the next purchase is checked.
    // If it is missing or belongs to the current user, the user data is loaded at once. Example:
    // with three purchases all owned by other users, the fourth call finds the list empty and
    // still calls onUserData. A cancelled read reports DATA_PREPARE as failed and stops the chain.
    if (pendingPurchases.isEmpty()) {
      onUserData(userSnapshot, creationMode);
      return;
    }
    // The list is changed in place; each recursive call works on the remaining entries.
    Purchase p = pendingPurchases.remove(pendingPurchases.size() - 1);
    String id = orderKey(new PeriodSource.PurchaseRecord(p));
    refFor(DatabaseType.ORDERS)
            .child(id)
            .addListenerForSingleValueEvent(new ValueEventListener() {
              @Override
              public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists() && !TextUtils.equals(BillingManager.getUser().getUid(), dataSnapshot.getValue(String.class))) {
                  // Если заказ НЕ принадлежит пользователю, то обрабатываем следующий
                  processPendingOrders(pendingPurchases, userSnapshot, creationMode);
                } else {
                  onUserData(userSnapshot, creationMode);
                }
              }

              @Override
              public void onCancelled(DatabaseError e) {
                IQ.setLaunchStage(IQ.LaunchStage.DATA_PREPARE, false);
              }
            });
  }

  /**
   * A missing node (creationMode) or one without children is filled with defaults, marked pending
   * and written out, and listeners start only if that write succeeds. Otherwise each subtree is
   * loaded in a fixed order. Tags come before transactions because transactionFromSnapshot
   * resolves tag ids through IQTags.find and deletes the references it cannot resolve from the
   * cloud. Destinations are also loaded before the budget and transactions that refer to them.
   */
  private static void onUserData(DataSnapshot dataSnapshot, boolean creationMode) {
    if (creationMode || !dataSnapshot.hasChildren()) {
      pending = true;
      // Нет записи с данными пользователя, записываем данные по умолчанию
      resetToDefaults();
      pushAllData(new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
          if (task.isSuccessful()) {
            initListeners();
          } else {
            IQ.setLaunchStage(IQ.LaunchStage.DATA_PREPARE, false);
          }
        }
      });
    } else {
      // Загружаем данные пользователя
      DM.setFlag(DM.Flag.FIRST_STEPS, false);
      loadOrders(dataSnapshot.child("orders"));
      loadCurrencies(dataSnapshot.child("currencies"));
      loadTags(dataSnapshot.child("tags"));
      loadDestinations(dataSnapshot.child("destinations"));
      loadBudget(dataSnapshot.child("budget"));
      loadTransactions(dataSnapshot.child("transactions"));
      loadParams(dataSnapshot.child("params"));
      initListeners();
    }
  }

  /**
   * Does nothing once initialized. Without a signed-in user it reports DATA_PREPARE as failed.
   * Otherwise reset detaches old listeners and the path cache, so refFor builds paths for the
   * current uid before the single read of the user node.
   */
  public static void startSync() {
    if(isInitialized()) {
      return;
    }
    if(!BillingManager.isSignedIn()) {
      IQ.setLaunchStage(IQ.LaunchStage.DATA_PREPARE, false);
      return;
    }
    reset();
    pending = false;
    DatabaseReference fd = refFor(DatabaseType.USERS_USER);
    // keepSynced keeps a local copy of the user subtree up to date, so the single read below can
    // be answered without a network connection.
    fd.keepSynced(true); // Сохраняем данные в локальной БД, на случай, если нет сети
    fd.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        // An existing node, or a verified billing state, goes straight to onUserData. A missing
        // node for an unverified user first checks that user's purchases against the global orders
        // node.
        boolean creationMode = !dataSnapshot.exists();
        if (!creationMode || BillingManager.isVerified()) {
          onUserData(dataSnapshot, creationMode);
        } else {
          // Перед созданием данных проверяем заказы пользователя
          ArrayList<Purchase> pendingPurchases = new ArrayList<>(IQPremium.getPurchases().values());
          // With no purchases to check, the callback returns without loading data or reporting a
          // launch stage.
          if (pendingPurchases.isEmpty()) {
            return;
          }
          processPendingOrders(pendingPurchases, dataSnapshot, creationMode);
        }
      }

      @Override
      public void onCancelled(DatabaseError e) {
        IQ.setLaunchStage(IQ.LaunchStage.DATA_PREPARE, false);
      }
    });
  }

  /**
   * Detaches everything through reset and then deletes the whole user node. If the delete fails,
   * startSync reads the data again and onFailure runs. If it succeeds, only onSuccess runs and no
   * sync is restarted here. Nothing happens when refFor returns null.
   */
  static void syncOrFallback(final Runnable onSuccess, final Runnable onFailure) {
    DatabaseReference fd = refFor(DatabaseType.USERS_USER);
    if (fd != null) {
      reset();
      fd.removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
          if (!task.isSuccessful()) {
            startSync();
            if (onFailure != null) {
              onFailure.run();
            }
          } else {
            if (onSuccess != null) {
              onSuccess.run();
            }
          }
        }
      });
    }
  }

  /**
   * Clears the initialized flag, empties the path cache so the next refFor uses the current uid,
   * and detaches and forgets every listener. pending is not changed.
   */
  static void reset() {
    initialized = false;
    Arrays.fill(pathCache, null);
    for (ListenerHandle h : listeners) {
      h.remove();
    }
    listeners.clear();
  }

  /**
   * Загружаем определения счетов и категорий
   */
  private static void loadDestinations(DataSnapshot dataSnapshot) {
    // Списки для формирования целевых массивов
    ArrayList<IQCategory> categories = new ArrayList<>();
    ArrayList<Destination> accounts = new ArrayList<>();
    LongSparseArray<Integer> accountOrders = new LongSparseArray<>();
    // Заполняем списки из снимка и формируем словарь счетов
    for (DataSnapshot c : dataSnapshot.getChildren()) {
      // The account test comes first because account nodes also carry a type key, which is all
      // isCategory checks. A child with neither key is skipped.
      if (isAccount(c)) {
        // Добавляем счет в список
        IQAccount a = parseAccount(c);
        accounts.add(a);
        // A missing acc_order is stored as -1 by parseAccountOrder.
        accountOrders.put(a.getId(), parseAccountOrder(c));
      } else if (isCategory(c)) {
        // Добавляем категорию в список
        categories.add(parseCategory(c));
      }
    }
    // Обновляем массивы данных
    IQAccounts.setAll(accounts, accountOrders);
    IQCategories.setAll(categories);
  }

  private static void loadCurrencies(DataSnapshot data) {
    ArrayList<IQCurrency> currencies = new ArrayList<>();
    // Заполняем списки из снимка
    for (DataSnapshot snapshot : data.getChildren()) {
      currencies.add(parseCurrency(snapshot));
    }
    // Обновляем данные по валютам по списку
    IQCurrencies.setAll(currencies);
  }

  private static void loadTags(DataSnapshot data) {
    LongSparseArray<Integer> order = new LongSparseArray<>();
    ArrayList<Tag> tags = new ArrayList<>();
    // Tags without a name are dropped by parseTag, so they get no order entry either. A missing
    // order child is stored as a null Integer.
    for (DataSnapshot c : data.getChildren()) {
      Tag tag = parseTag(c);
      if (tag != null) {
        tags.add(tag);
        order.put(tag.getId(), c.child("order").getValue(Integer.class));
      }
    }
    IQTags.setAll(tags, order);
  }

  /**
   * Each record is keyed by its node key, which has the orderKey format.
   */
  private static void loadOrders(DataSnapshot data) {
    if (data != null) {
      for (DataSnapshot c : data.getChildren()) {
        PeriodSource.PurchaseRecord p = parseOrder(c);
        PeriodSource.putPurchase(c.getKey(), p);
      }
    }
  }

  private static void loadParams(DataSnapshot data) {
    PeriodSource.saveParams(parseParams(data));
  }

  /**
   * Replaces every local store with the backup content and then overwrites the remote user tree
   * with pushAllData. reset detaches the listeners and nothing here attaches them again. onSuccess
   * is posted whether the write succeeded or not.
   */
  static void importDatabase(IQSqlDatabase.BackupData description, final Runnable onSuccess) {
    reset();
    IQCurrencies.setAll(description.currencies);
    IQTags.setAll(description.tags, null);
    IQAccounts.setAll(description.accounts, description.accountOrdersById);
    IQCategories.setAll(description.categories);
    IQOverview.reset();
    IQOverview.setOrders(description.overviewOrdersById);
    IQOverview.setMoney(description.overviewDatesById);
    IQTransactions.setAll(description.transactionsById);
    PeriodSource.saveParams(description.overviewPrefs);
    pushAllData(new OnCompleteListener<Void>() {
      @Override
      public void onComplete(Task<Void> task) {
        Strings.postRunnable(onSuccess, null);
      }
    });
  }

  /**
   * Adds backup content that the local data lacks, without duplicating what it already has. Items
   * are matched first by id and then by equivalence through findSame. Ids of matched-but-different
   * items are recorded in replacement maps, and dependent records are rewritten to use the local
   * ids. Writes are sent in a fixed order (currencies, tags, destinations, transactions, then
   * budget). onSuccess is posted without waiting for any of them, and the listeners stay detached
   * after reset.
   */
  static void mergeRemote(IQSqlDatabase.BackupData description, final Runnable onSuccess) {
    reset();
    // 1. Проверяем валюты на совпадения и замены
    ArrayList<IQCurrency> currencies = new ArrayList<>();
    LongSparseArray<Long> currencyIdReplacement = new LongSparseArray<> ();
    // A currency with a known id is skipped. An equivalent currency under another id maps the
    // backup id to the resolved local id. Anything else is added.
    for(IQCurrency c :  description.currencies) {
      if(IQCurrencies.find(c.getId()) != null) {
        // Это та же самая валюта, пропускаем ее
      } else {
        IQCurrency alt = IQCurrencies.findSame(c);
        if(alt != null){
          // Это та же самая валюта, но с другим ID
          currencyIdReplacement.put(c.getId(), IQCurrencies.resolve(alt).getId());
        } else { // Добавляем валюту
          currencies.add(c);
        }
      }
    }
    // 2. Проверяем теги
    ArrayList<Tag> tags = new ArrayList<>();
    // Tags are matched by id only; there is no equivalence check.
    for(Tag t : description.tags) {
      if(IQTags.find(t.getId()) == null) {
        tags.add(t);
      }
    }
    // 3. Добавляем счета, если надо
    LongSparseArray<Long> accountIdReplacement = new LongSparseArray<> ();
    LongSparseArray<Destination> accounts = new LongSparseArray<>();
    for(Destination a : description.accounts) {
      // Accounts already present by id, and those of type IQAccount.Type.ALL, are never imported.
      if(IQAccounts.find(a.getId()) != null || a.getAccountType() == IQAccount.Type.ALL) {
        // Этот счет уже есть, пропускаем
        continue;
      }
      // Currency ids are rewritten before findSame, so the comparison uses local currency ids.
      a.replaceCurrencyIds(currencyIdReplacement);
      Destination alt = IQAccounts.findSame(a);
      if(alt != null) {
        // Это тот же самый счет, но с другим ID
        accountIdReplacement.put(a.getId(), alt.getId());
        continue;
      } else {
        // Планируем добавление
        accounts.put(a.getId(), a);
      }
    }
    // 4. Добавляем категории, если надо
    IQCategory transferExpenseCategory = null, transferIncomeCategory = null;
    for(Destination c : description.categories) {
      if(IQCategories.find(c.getId()) != null) {
        // Эта категория уже есть, пропускаем
        continue;
      }
      // Categories use the same replacement map and the same pending map as accounts. Later steps
      // therefore treat both kinds alike.
      c.replaceCurrencyIds(currencyIdReplacement);
      Destination alt = IQCategories.findSame(c);
      if(alt != null) {
        // Это та же самая категория, но с другим ID
        accountIdReplacement.put(c.getId(), alt.getId());
      } else {
        // Планируем добавление
        accounts.put(c.getId(), c);
        // A new category flagged unknown is remembered, one for expenses and one for income. If
        // several are present, the last one seen wins.
        if(c.isUnknown()) {
          if(c.isExpense()) {
            transferExpenseCategory = IQCategories.asCategory(c);
          } else if(c.isIncome()) {
            transferIncomeCategory = IQCategories.asCategory(c);
          }
        }
      }
    }
    // 5. Добавляем те же самые (исправленные) транзакции
    ArrayList<IQTransaction> newTransactions = new ArrayList<>();
    boolean useExpense = false, useIncome = false;
    // Destination ids are rewritten before each transaction is kept. The loop also records whether
    // any new transaction points at the remembered unknown categories.
    for(int i = description.transactionsById.size(); --i >= 0;) {
      IQTransaction t = description.transactionsById.valueAt(i);
      if(IQTransactions.find(t.getId()) != null) {
        // Эта транзакция уже есть, пропускаем
        continue;
      }
      t.replaceDestinationIds(accountIdReplacement);
      newTransactions.add(t);
      if(!useExpense && transferExpenseCategory != null &&
              Amounts.isEqual(t.getDestinationId(), transferExpenseCategory.getId())) {
        useExpense = true;
      }
      if(!useIncome && transferIncomeCategory != null &&
              Amounts.isEqual(t.getDestinationId(), transferIncomeCategory.getId())) {
        useIncome = true;
      }
    }
    // 6. Добавляем в список только те категории, которые используются транзакциями.
    // Остальные оставляем в списке как обычные категории.
    if(transferExpenseCategory != null) {
      if(useExpense) {
        // A used category loses its unknown flag but is still imported. An unused one is taken out
        // of the map and not imported at all.
        transferExpenseCategory.setUnknown(false);
      } else {
        accounts.remove(transferExpenseCategory.getId());
      }
    }
    if(transferIncomeCategory != null) {
      if(useIncome) {
        transferIncomeCategory.setUnknown(false);
      } else {
        accounts.remove(transferIncomeCategory.getId());
      }
    }
    // 7. Переносим бюджет новых и замененных счетов и категорий
    LongSparseArray<Pair<Integer, Amount>> budget = new LongSparseArray<>();
    IQOverview.getBudget(budget);
    LongSparseArray<Amount> budgetFixed = new LongSparseArray<>();
    // Budget money for destinations being added is copied as is. For a replaced destination the
    // amount goes to the local id only when a local budget entry exists and its amount is zero
    // according to Amounts.isZero, so a non-zero local amount is kept.
    for(int i = description.overviewDatesById.size(); --i >= 0;) {
      Long id =  description.overviewDatesById.keyAt(i);
      if(accounts.get(id) != null) {
        //  Добавляем соответствующий счет или категорию целиком
        budgetFixed.put(id, description.overviewDatesById.valueAt(i));
      } else {
        Long realId = accountIdReplacement.get(id);
        Pair<Integer, Amount> acc = realId != null ? budget.get(realId) : null;
        // Для замененного счета берем бюджет, только если он есть в локальном бюджете
        if(acc != null && Amounts.isZero(acc.second)) {
          budgetFixed.put(realId, description.overviewDatesById.valueAt(i));
        }
      }
    }
    // Добавляем все в БД
    // 1. Валюты
    for(IQCurrency c : currencies) {
      IQCurrencies.put(c, (Long) null);
    }
    pushCurrencies(currencies);
    // 2. Теги
    for(Tag t : tags) {
      IQTags.put(t, (Long) null);
    }
    pushTags(tags);
    // 3. Счета и категории
    HashMap<IQAccount, Amount> balances = IQAccounts.getBalances();
    for(int i = accounts.size(); --i >= 0;) {
      Destination a = accounts.valueAt(i);
      if(IQCategories.isCategory(a)) {
        IQCategories.put(IQCategories.asCategory(a), null);
      } else {
        IQAccounts.put(IQAccounts.asAccount(a), (Long) null);
      }
    }
    pushDestinations(accounts);
    // 4. Транзакции
    for(IQTransaction t : newTransactions) {
      IQTransactions.put(t, (Long) null);
    }
    pushTransactions(newTransactions);
    // 5. Бюджет
    if(IQAccounts.applyBalances(balances)) {
      pushAccountInitialMoney();
    }
    // The merged amounts are applied locally and then written as money-only budget updates.
    IQOverview.setMoney(budgetFixed);
    pushBudgetMoney(budgetFixed);
    Strings.postRunnable(onSuccess, null);
  }

  /**
   * Writes each pending destination in one update. Categories use categoryMap and accounts use the
   * full set of account fields.
   */
  private static void pushDestinations(LongSparseArray<Destination> accounts) {
    DatabaseReference destinations = refFor(DatabaseType.USERS_USER_DESTINATIONS);
    HashMap<String, Object> data = new HashMap<>();
    for(int i = accounts.size(); --i >= 0;) {
      Destination a = accounts.valueAt(i);
      if(IQCategories.isCategory(a)) {
        data.put(a.getId().toString(), categoryMap(IQCategories.asCategory(a)));
      } else {
        HashMap<String, Object> s = new HashMap<>();
        putAccountFields(null, s, IQAccounts.asAccount(a), IQAccounts.AccountChangeType.ALL);
        data.put(a.getId().toString(), s);
      }
    }
    destinations.updateChildren(data);
  }

  /**
   * Only accounts carry acc_in_balance, because categoryMap never writes it.
   */
  static private boolean isAccount(DataSnapshot c) {
    return c.hasChild("acc_in_balance");
  }

  static private boolean isCategory(DataSnapshot c) {
    return c.hasChild("type");
  }

  /**
   * Expects a type child holding a valid IQAccount.Type ordinal; a missing value cannot be unboxed
   * into the array index. The money fields go through Amounts.deserialize.
   */
  private static IQAccount parseAccount(DataSnapshot c) {
    IQAccount account = IQAccounts.create(Long.parseLong(c.getKey()),
                                     IQAccount.Type.values()[c.child("type").getValue(Integer.class)],
                                     c.child("cur_id").getValue(Long.class),
                                     c.child("icon").getValue(Integer.class),
                                     c.child("color").getValue(Integer.class),
                                     c.child("name").getValue(String.class),
                                     org.bravidor.moneyiq.data.Amounts.deserialize(c.child("acc_money_initial").getValue(String.class)),
                                     org.bravidor.moneyiq.data.Amounts.deserialize(c.child("acc_money_limit").getValue(String.class)),
                                     org.bravidor.moneyiq.data.Amounts.deserialize(c.child("acc_money_goal").getValue(String.class)),
                                     c.child("acc_in_balance").getValue(Boolean.class));
    account.setArchived(c.child("archive").getValue(Boolean.class));
    account.setCreditFlag(c.child("acc_in_expenses").getValue(Boolean.class));
    return account;
  }

  /**
   * A tag without a name is skipped and reported as null. Callers check for null before using the
   * result.
   */
  private static Tag parseTag(DataSnapshot c) {
    String name = c.child("name").getValue(String.class);
    if(name == null) {
      // Этот тэг нет смысла добавлять, поскольку он не имеет имени.
      return null;
    }
    Tag tag = new Tag(Long.parseLong(c.getKey()), c.child("color").getValue(Integer.class));
    tag.setName(name);
    return tag;
  }

  /**
   * A missing acc_order becomes -1.
   */
  private static int parseAccountOrder(DataSnapshot c) {
    Integer i = c.child("acc_order").getValue(Integer.class);
    return i == null ? -1 : i;
  }

  private static IQCategory parseCategory(DataSnapshot c) {
    IQCategory category = IQCategories.create(Long.parseLong(c.getKey()),
                                        c.child("cur_id").getValue(Long.class),
                                        IQCategory.Type.values()[c.child("type").getValue(Integer.class)],
                                        c.child("icon").getValue(Integer.class),
                                        c.child("color").getValue(Integer.class),
                                        c.child("name").getValue(String.class));
    category.setArchived(c.child("archive").getValue(Boolean.class));
    category.setUnknown(c.child("unknown").getValue(Boolean.class));
    // Nodes without unknown_created take the value of the unknown flag instead.
    category.setUnknownCreated(boolOrDefault(c.child("unknown_created").getValue(Boolean.class), category.isUnknown()));
    return category;
  }

  private static boolean boolOrDefault(Boolean b,boolean def) {
    if(b == null) {
     return def;
    } else {
      return b;
    }
  }

  /**
   * A missing fraction defaults to BASIC_100 and a missing round to UNKNOWN. Stored values are
   * read as enum ordinals.
   */
  static IQCurrency parseCurrency(DataSnapshot c) {
    Integer round = c.child("round").getValue(Integer.class);
    Integer fraction = c.child("fraction").getValue(Integer.class);

    return new IQCurrency(Long.parseLong(c.getKey()),
            c.child("iso").getValue(String.class),
            c.child("symbol").getValue(String.class),
            fraction == null ? IQCurrency.Fraction.BASIC_100 : IQCurrency.Fraction.values()[fraction],
            round == null ? IQCurrency.Round.UNKNOWN : IQCurrency.Round.values()[round]);
  }

  /**
   * Rebuilds a transaction from the schema written by transactionMap. Tag references are resolved
   * through IQTags.find, so tags must be loaded first. A reference to an unknown tag is deleted
   * from the cloud with removeValue, while the transaction keeps its other tags.
   */
  private static IQTransaction transactionFromSnapshot(DataSnapshot c, Long id) {
    IQTransaction t = new IQTransaction(id,
            IQTransaction.Type.values()[c.child("type").getValue(Integer.class)],
            c.child("date").getValue(Long.class),
            c.child("acc_id").getValue(Long.class),
            c.child("dst_id").getValue(Long.class));
    t.setAccountMoney(Amounts.deserialize(c.child("money_acc").getValue(String.class)), null);
    t.setDestinationMoney(Amounts.deserialize(c.child("money_dst").getValue(String.class)), null);
    t.setFactor(Amounts.deserialize(c.child("factor").getValue(String.class)));
    t.setLinks(c.child("tr_parent_id").getValue(Long.class), c.child("tr_child_id").getValue(Long.class));
    t.setComments(c.child("comments").getValue(String.class));
    // Составляем список тегов
    DataSnapshot t_tag = c.child("tags");
    if(c.hasChild("tags")) {
      for (DataSnapshot tc : t_tag.getChildren()) {
        Tag tag = IQTags.find(tc.getValue(Long.class));
        if(tag != null) {
          t.addTag(tag);
        } else {
          // Удаляем из облака ссылку на неизвестный тег
          tc.getRef().removeValue();
        }
      }
    }
    return t;
  }

  /**
   * Additions and changes both parse the node and put it into IQCurrencies. Removals and moves are
   * ignored, so a currency deleted remotely stays in memory.
   */
  private static void listenCurrencies() {
    DatabaseReference curr = refFor(DatabaseType.USERS_USER_CURRENCIES);
    listeners.add(new ListenerHandle(curr, new ChildEventListener() {
      @Override
      public void onChildRemoved(DataSnapshot dataSnapshot) {
        // Ничего не делаем
      }

      @Override
      public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
        applySnapshot(dataSnapshot);
      }

      @Override
      public void onCancelled(DatabaseError e) {

      }

      void applySnapshot(DataSnapshot dataSnapshot) {
        IQCurrency currency = parseCurrency(dataSnapshot);
        IQCurrencies.put(currency, (Long) null);
      }

      @Override
      public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        applySnapshot(dataSnapshot);
      }

      @Override
      public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        // Ничего не делаем
      }
    }));
  }

  /**
   * Reacts to every change of the params node. The server-set stamp goes to the stamp setter, and
   * the parsed params are applied through PeriodSource.applyParams.
   */
  private static void listenParams() {
    DatabaseReference paramsRef = refFor(DatabaseType.USERS_USER_PARAMS);
    listeners.add(new ListenerHandle(paramsRef, new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot ds) {
        PeriodSource.ParamsRecord p = parseParams(ds);
        Long stamp = ds.child("stamp").getValue(Long.class);
        IQ.getInstance().setStamp(stamp);
        PeriodSource.applyParams(p);
      }

      @Override
      public void onCancelled(DatabaseError e) {
        // Ничего не делаем
      }
    }));
  }

  /**
   * Starts from a new ParamsRecord and overrides only the keys present in the snapshot.
   */
  private static PeriodSource.ParamsRecord parseParams(DataSnapshot ds) {
    PeriodSource.ParamsRecord p = new PeriodSource.ParamsRecord();
    if(ds.hasChild("budget_period")) {
      p.setPeriod(IQOverview.Period.values()[ds.child("budget_period").getValue(Integer.class)]);
    }
    if(ds.hasChild("budget_begin")) {
      p.setBegin(ds.child("budget_begin").getValue(Long.class));
    }
    if(ds.hasChild("day_of_week")) {
      p.setDayOfWeek(ds.child("day_of_week").getValue(Integer.class));
    }
    return p;
  }

  /**
   * Additions and changes store the parsed record under the node key. A removal stores null under
   * that key.
   */
  private static void listenOrders() {
    DatabaseReference ordersRef = refFor(DatabaseType.USERS_USER_ORDERS);
    listeners.add(new ListenerHandle(ordersRef, new ChildEventListener() {
      @Override
      public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
        PeriodSource.PurchaseRecord p = parseOrder(dataSnapshot);
        PeriodSource.putPurchase(dataSnapshot.getKey(), p);
      }

      @Override
      public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
        PeriodSource.PurchaseRecord p = parseOrder(dataSnapshot);
        PeriodSource.putPurchase(dataSnapshot.getKey(), p);
      }

      @Override
      public void onChildRemoved(DataSnapshot dataSnapshot) {
        PeriodSource.putPurchase(dataSnapshot.getKey(), null);
      }

      @Override
      public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
      // Ничего не делаем
      }

      @Override
      public void onCancelled(DatabaseError e) {
        // Ничего не делаем
      }
    }));
  }

  /**
   * Missing fields fall back to fixed values: 0 for date, expire and stamp, -1 for state and false
   * for renew. String fields stay null.
   */
  private static PeriodSource.PurchaseRecord parseOrder(DataSnapshot ds) {
    String id = ds.child("id").getValue(String.class),
           sku = ds.child("sku").getValue(String.class),
           type = ds.child("type").getValue(String.class),
           token = ds.child("token").getValue(String.class);
    Long date = ds.child("date").getValue(Long.class),
         expire = ds.child("expire").getValue(Long.class),
         stamp = ds.child("stamp").getValue(Long.class);
    Integer state = ds.child("state").getValue(Integer.class);
    Boolean renew = ds.child("renew").getValue(Boolean.class);

    return new PeriodSource.PurchaseRecord(id,
            sku,
            type,
            date == null ? 0l : date,
            expire == null ? 0l : expire,
            stamp == null ? 0l : stamp,
            state == null ? -1 : state,
            token,
            renew == null ? false : renew);
  }

  /**
   * Additions with an id already known are skipped; this covers transactions that are already in
   * memory, such as ones written from this device. Excluded transactions are never put. Changes
   * and moves are ignored, so edits made elsewhere are not applied here.
   */
  private static void listenTransactions() {
    DatabaseReference db = refFor(DatabaseType.USERS_USER_TRANSACTIONS);
    listeners.add(new ListenerHandle(db, new ChildEventListener() {
      @Override
      public void onChildRemoved(DataSnapshot dataSnapshot) {
        IQTransaction t = IQTransactions.find(Long.parseLong(dataSnapshot.getKey()));
        if (t != null) {
          IQTransactions.remove(t, null);
        }
      }

      @Override
      public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
        Long id = Long.parseLong(dataSnapshot.getKey());
        if (IQTransactions.find(id) != null) {
          return;
        }
        IQTransaction t = transactionFromSnapshot(dataSnapshot, id);
        if(!t.isExcluded()) {
          IQTransactions.put(t, (Long) null);
        }
      }

      @Override
      public void onCancelled(DatabaseError e) {
        // Ничего не делаем
      }

      @Override
      public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
      // Ничего не делаем
      }

      @Override
      public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        // Ничего не делаем
      }
    }));
  }

  /**
   * Two listeners share the tags reference. The child listener handles single additions, changes
   * and removals. The value listener receives the whole node after every change, creates any tag
   * missing locally and replaces the full order map through IQTags.setOrders.
   */
  private static void listenTags() {
    DatabaseReference tagsRef = refFor(DatabaseType.USERS_USER_TAGS);
    listeners.add(new ListenerHandle(tagsRef, new ChildEventListener() {
      @Override
      public void onChildRemoved(DataSnapshot dataSnapshot) {
        // Looks up the local tag for the removed key and removes it by its id.
        IQTags.remove(IQTags.find(Long.parseLong(dataSnapshot.getKey())).getId(), null);
      }

      @Override
      public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
        applySnapshot(dataSnapshot);
      }

      @Override
      public void onCancelled(DatabaseError e) {
        // Ничего не делаем
      }

      void applySnapshot(DataSnapshot dataSnapshot) {
        Tag tag = parseTag(dataSnapshot);
        if(tag != null) {
          IQTags.put(tag, (Long) null);
        }
      }

      @Override
      public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        applySnapshot(dataSnapshot);
      }

      @Override
      public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        // Ничего не делаем
      }
    }));
    listeners.add(new ListenerHandle(tagsRef, new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot ds) {
        // Обрабатываем список тегов и порядок каждого. Создаем необходимые теги по пути
        LongSparseArray<Integer> order = new LongSparseArray<>();
        for (DataSnapshot c : ds.getChildren()) {
          Long id = Long.parseLong(c.getKey());
          if(IQTags.find(id) == null) {
            Tag tag = parseTag(c);
            if(tag != null) {
              IQTags.put(tag, (Long) null);
            }
          }
          order.put(id, c.child("order").getValue(Integer.class));
        }
        IQTags.setOrders(order);
      }

      @Override
      public void onCancelled(DatabaseError e) {
        // Ничего не делаем
      }
    }));
  }

  /**
   * Rebuilds orders and money from the whole budget node on each change. Unlike loadBudget, it
   * keeps only the ids IQOverview.find already knows.
   */
  private static void listenBudget() {
    DatabaseReference br = refFor(DatabaseType.USERS_USER_BUDGET);
    listeners.add(new ListenerHandle(br, new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot ds) {
        // Обрабатываем список бюджета и порядок каждого. Не создаем ненужные.
        LongSparseArray<Integer> order = new LongSparseArray<>();
        LongSparseArray<Amount> budget = new LongSparseArray<>();
        for (DataSnapshot c : ds.getChildren()) {
          Long id = Long.parseLong(c.getKey());
          if(IQOverview.find(id) != null) {
            budget.put(id, Amounts.deserialize(c.child("money").getValue(String.class)));
            order.put(id, c.child("order").getValue(Integer.class));
          }
        }
        IQOverview.setOrders(order);
        IQOverview.setMoney(budget);
      }

      @Override
      public void onCancelled(DatabaseError e) {
        // Ничего не делаем
      }
    }));
  }

  /**
   * Keeps every budget entry in the snapshot, whether or not a matching destination exists. The
   * overview is cleared first so no older entries remain.
   */
  private static void loadBudget(DataSnapshot ds) {
    // Обрабатываем список бюджета и порядок каждого
    LongSparseArray<Integer> order = new LongSparseArray<>();
    LongSparseArray<Amount> budget = new LongSparseArray<>();
    for (DataSnapshot c : ds.getChildren()) {
      Long id = Long.parseLong(c.getKey());
      budget.put(id, Amounts.deserialize(c.child("money").getValue(String.class)));
      order.put(id, c.child("order").getValue(Integer.class));
    }
    IQOverview.reset();
    IQOverview.setOrders(order);
    IQOverview.setMoney(budget);
  }

  private static void listenDestinations() {
    DatabaseReference accRef = refFor(DatabaseType.USERS_USER_DESTINATIONS);
    listeners.add(new ListenerHandle(accRef, new ChildEventListener() {
      @Override
      public void onChildRemoved(DataSnapshot dataSnapshot) {
        Long id = Long.parseLong(dataSnapshot.getKey());
        if (IQOverview.find(id) != null) {
          IQAccounts.remove(id, null);
          IQCategories.remove(id, null);
        }
      }

      @Override
      public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
        applySnapshot(dataSnapshot);
      }

      @Override
      public void onCancelled(DatabaseError e) {
        // Ничего не делаем
      }

      // Same account-first test as loadDestinations. Nodes matching neither test are ignored.
      void applySnapshot(DataSnapshot dataSnapshot) {
        if (isAccount(dataSnapshot)) {
          IQAccounts.put(parseAccount(dataSnapshot), (Long) null);
        } else if (isCategory(dataSnapshot)) {
          IQCategories.put(parseCategory(dataSnapshot), null);
        }
      }

      @Override
      public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        applySnapshot(dataSnapshot);
      }

      @Override
      public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        // Ничего не делаем
      }
    }));
    // Receives the whole destinations node after each change. It adds accounts missing locally and
    // replaces all account orders, with -1 for accounts that have no acc_order.
    listeners.add(new ListenerHandle(accRef, new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot ds) {
        // Обрабатываем список счетов и порядок каждого. Создаем необходимые счета.
        LongSparseArray<Integer> order = new LongSparseArray<>();
        for (DataSnapshot c : ds.getChildren()) {
          if (isAccount(c)) {
            Long id = Long.parseLong(c.getKey());
            if(IQAccounts.find(id) == null) {
              IQAccounts.put(parseAccount(c), (Long) null);
            }
            order.put(id, parseAccountOrder(c));
          }
        }
        IQAccounts.setOrders(order);
      }

      @Override
      public void onCancelled(DatabaseError e) {
        // Ничего не делаем
      }
    }));
  }

  private static void loadTransactions(DataSnapshot ds) {
    // Сначала собираем все транзакции, затем передаем их в IQTransactions
    LongSparseArray<IQTransaction> transactions = new LongSparseArray<>();

    // Every child is parsed, and transactions marked as excluded are left out. The map then
    // replaces the whole local set.
    for (DataSnapshot c : ds.getChildren()) {
      Long id = Long.parseLong(c.getKey());
      IQTransaction t = transactionFromSnapshot(c, id);
      // Пропускаем исключенные транзакции
      if(!t.isExcluded()) {
        transactions.put(id, t);
      }
    }
    IQTransactions.setAll(transactions);
  }

  /**
   * Reads the global rates node: each child key maps to a rate string decoded by
   * Amounts.deserialize. The rates are installed with IQCurrencies.setRates, and onDone is posted
   * after every rates update, not only the first.
   */
  private static void listenRates(final Runnable onDone) {
    DatabaseReference rates = refFor(DatabaseType.RATES);
    listeners.add(new ListenerHandle(rates, new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        HashMap<String, Amount> rates = new HashMap<>();
        for(DataSnapshot cr : dataSnapshot.getChildren()) {
          rates.put(cr.getKey(), Amounts.deserialize(cr.getValue(String.class)));
        }
        IQCurrencies.setRates(rates);
        Strings.postRunnable(onDone, null);
      }

      @Override
      public void onCancelled(DatabaseError e) {
        // Ничего не делаем
      }
    }));
  }

}
