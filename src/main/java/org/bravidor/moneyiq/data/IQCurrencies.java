/*
 * Keeps an in-memory registry of currencies keyed by id, together with a table of rates keyed by
 * ISO code and a shared number formatter used to render amounts. setCurrencies loads the registry
 * and setRates installs the rates, and both then run updateRounding, which copies each currency's
 * rate into its profile and picks a rounding level for currencies whose rounding is still UNKNOWN.
 * The format methods choose a NumberFormat from the currency plus a rounding flag from its Round
 * value, then hand off to formatAmount, while conversions divide one currency's profile by
 * another's. Built-in currency lists serve as the fallback when the registry is empty. A static
 * observer registered on IQ.settingsSource drops cached formats when the format setting changes
 * and refreshes account and category currencies when those change.
 */
package org.bravidor.moneyiq.data;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Pair;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

import money.math.core.Amount;
import org.bravidor.moneyiq.data.IQCurrency.Round;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.Settings;
import org.bravidor.moneyiq.helpers.ViewUtils;

/**
 * Holds only static members, so the registry, rate table, name cache and shared formatter last as
 * long as the loaded class and are shared by every caller.
 */
public class IQCurrencies {

  /**
   * Codes that isInUse treats as in use even when no account holds them, so currencies with these
   * codes always land in the first group of splitCurrenciesByUsage.
   */
  private static final String[] fiatCodes =
      {"USD", "EUR", "GBP", "JPY", "CNY", "CHF", "AUD", "CAD", "RUB"};
  /**
   * Codes checked by isCryptoCode; splitCurrenciesByUsage puts a currency with one of these codes
   * into the digital group only when isInUse has not already claimed it.
   */
  private static final String[] cryptoCodes =
      {"BTC", "ETH", "LTC", "XRP", "XMR", "NXT", "XCO"};

  /**
   * Built lazily by formatDefault and set back to null by resetFormatter, so it reflects the
   * format style read at its last build. Because one instance serves every call, formatDefault
   * changes its maximum fraction digits for a single format call and then restores them.
   */
  private static NumberFormat formatter;
  /**
   * The single observer instance; the static block registers it, so it only starts receiving
   * updates once something touches IQCurrencies and the class is initialised.
   */
  private static IQCurrencies.CurrencyObserver observer = new CurrencyObserver();
  /**
   * Registry of loaded currencies keyed by getId(). setCurrencies replaces its whole content,
   * updateCurrency adds single entries, and getCurrencyList hands out this live instance rather
   * than a copy. LongSparseArray keeps keys in ascending order, so index-based loops walk
   * currencies by id.
   */
  private static final LongSparseArray<IQCurrency> currencies = new LongSparseArray<>();
  /**
   * Resolved display names keyed by currency id. Currencies with the same ISO code get separate
   * entries holding the same name, because the name is looked up from the ISO code alone.
   */
  private static final LongSparseArray<String> isoNameCache = new LongSparseArray<>();
  /**
   * Rates keyed by ISO code. setRates swaps in the caller's map by reference, so later changes the
   * caller makes to that map are seen by the next updateRounding pass.
   */
  private static HashMap<String, Amount> rates = new HashMap<>();

  static {
    // Observable.addObserver makes update run on each notification from this source; see
    // CurrencyObserver for the update types handled.
    IQ.settingsSource.addObserver(observer);
  }

  /**
   * Formats currency amount using global currency formatting settings.
   *
   * @param currency currency to display amount in
   * @param amount   amount value
   * @return formatted string
   */
  public static String formatDefault(final IQCurrency currency, final Amount amount) {
    // The style is read from settings only at build time; later changes to the style take effect
    // only after resetFormatter clears the field and the next call rebuilds it.
    if (formatter == null) {
      FormatStyle style = IQ.getSettings().getFormatStyle();
      // Between and parentheses styles are shown as the matching "after" style
      switch (style) {
        case BETWEEN_COMMA_PERIOD:
        case PARENTHESES_COMMA_PERIOD:
          style = FormatStyle.AFTER_COMMA_PERIOD;
          break;
        case BETWEEN_SPACE_PERIOD:
        case PARENTHESES_SPACE_PERIOD:
          style = FormatStyle.AFTER_SPACE_PERIOD;
          break;
        case BETWEEN_PERIOD_COMMA:
        case PARENTHESES_PERIOD_COMMA:
          style = FormatStyle.AFTER_PERIOD_COMMA;
          break;
        case BETWEEN_SPACE_COMMA:
        case PARENTHESES_SPACE_COMMA:
          style = FormatStyle.AFTER_SPACE_COMMA;
          break;
        // BEFORE and AFTER styles are passed on unchanged.
        default:
          break;
      }
      // With a minimum of zero fraction digits, whole values print without a fraction part, so
      // 12.0 is shown as 12 rather than 12.00.
      formatter = IQCurrency.createFormat(style, true, false, null, null);
      formatter.setMinimumFractionDigits(0);
    }

    // A null amount is shown as zero instead of failing.
    double v = amount == null ? 0 : amount.toDouble();
    // Without a currency the formatter's own maximum fraction digits apply.
    if (currency == null) {
      return formatter.format(v);
    }
    // The maximum is narrowed to the currency's fraction digits for this one call and then put
    // back, so other callers of the shared formatter keep its previous setting. With a currency of
    // 2 digits and a formatter maximum of 3, 1.2345 prints with two decimals and the maximum
    // returns to 3.
    int bf = currency.getFractionDigits();
    int af = formatter.getMaximumFractionDigits();
    formatter.setMaximumFractionDigits(bf);
    String s = formatter.format(v);
    formatter.setMaximumFractionDigits(af);
    return s;
  }

  /**
   * Multiplies by a plain double factor, such as a profile or a share; no currency or rounding
   * rule is involved.
   */
  public static Amount scale(final Amount amount, final double profile) {
    return amount.multiply(profile);
  }

  /**
   * A divisor that Amounts.isEmpty reports as empty yields ZERO instead of a division, so a
   * currency with no profile gives a zero rate rather than an error. Otherwise the divisor goes in
   * as a double, with 8 passed as the second argument.
   */
  public static Amount divide(final Amount amount, final Amount profile) {
    return Amounts.isEmpty(profile) ? Amounts.ZERO : amount.divide(profile.toDouble(), 8);
  }

  /**
   * The rate is requested with destination first and source second, so the factor is destination
   * profile over source profile. With a source profile of 1 and a destination profile of 90, an
   * amount of 10 becomes 900.
   */
  public static Amount convert(final Amount amount, final IQCurrency source, final IQCurrency destination, final long timeStamp) {
    return amount.multiply(exchangeRate(destination, source, timeStamp).toDouble());
  }

  /**
   * Identical instances (reference equality, not equal ISO codes) give ONE without reading
   * profiles; otherwise the result is source profile divided by destination profile, which is ZERO
   * when the destination profile is empty.
   */
  public static Amount exchangeRate(final IQCurrency source, final IQCurrency destination, final long timeStamp) {
    return source == destination ? Amounts.ONE : divide(source.getProfile(), destination.getProfile());
  }

  /**
   * Rounding is requested only when apply is true and the currency's Round is neither NEVER nor
   * MINIMUM, so MEDIUM, MAXIMUM and UNKNOWN all round here. The format comes from
   * getFormatNegative.
   */
  public static String formatPlain(final IQCurrency currency, final Amount amount, final boolean apply) {
    Round round = currency.getRounding();
    boolean rounding = apply && round != Round.NEVER && round != Round.MINIMUM;
    return formatAmount(currency.getFormatNegative(), amount, rounding);
  }

  /**
   * Same rounding rule as formatPlain, but the amount goes through the format from getFormatPlain.
   */
  public static String formatCurrency(final IQCurrency currency, final Amount amount, final boolean apply) {
    Round round = currency.getRounding();
    boolean rounding = apply && round != Round.NEVER && round != Round.MINIMUM;
    return formatAmount(currency.getFormatPlain(), amount, rounding);
  }

  /**
   * Rounding is narrower than in formatPlain: only MAXIMUM and MEDIUM round, so an UNKNOWN
   * currency keeps its fraction here. An empty amount uses the alt-plain format, any other amount
   * the alt format.
   */
  public static String formatAlternate(final IQCurrency currency, final Amount amount, final boolean apply) {
    Round round = currency.getRounding();
    boolean rounding = apply && (round == Round.MAXIMUM || round == Round.MEDIUM);
    return formatAmount(Amounts.isEmpty(amount) ? currency.getFormatAltPlain() : currency.getFormatAlt(), amount, rounding);
  }

  /**
   * Same rounding rule as formatAlternate; an empty amount uses the alt-plain format, any other
   * amount the parentheses format.
   */
  public static String formatSecondary(final IQCurrency currency, final Amount amount, final boolean apply) {
    Round round = currency.getRounding();
    boolean rounding = apply && (round == Round.MAXIMUM || round == Round.MEDIUM);
    return formatAmount(Amounts.isEmpty(amount) ? currency.getFormatAltPlain() : currency.getFormatParens(), amount, rounding);
  }

  /**
   * Formats currency amount using the given format style.
   * @param style of format
   * @param amount amount value
   * @param apply if should be rounded according to currency settings
   * @return formatted string
   */
  public static String formatWithStyle(final FormatStyle style, final IQCurrency currency, final Amount amount, final boolean apply) {
    // Uses the broader rounding rule of formatPlain, and asks the currency to build a new
    // NumberFormat for the given style on every call instead of using a cached one.
    Round round = currency.getRounding();
    boolean rounding = apply && round != Round.NEVER && round != Round.MINIMUM;
    return formatAmount(currency.createNumberFormat(style, true), amount, rounding);
  }

  /**
   * Picks one of two paths. When rounding is off and the value has a fraction, the format is used
   * as it stands, so 12.75 keeps its decimals. In every other case, rounding on or value already
   * whole, it is printed with zero fraction digits, so 12.7 with rounding gives 13 and 12.0 gives
   * 12 either way. A null amount counts as 0.0, which is whole.
   */
  private static String formatAmount(final NumberFormat format, final Amount amount, final boolean rounding) {
    final double amnt;
    final boolean amnt_rq_rounding;
    amnt = amount == null ? 0.0 : amount.toDouble();
    // Math.rint returns the nearest whole double, so the comparison is true for any value with a
    // fractional part.
    amnt_rq_rounding = amnt != Math.rint(amnt);

    // Whole amounts and amounts to be rounded are shown without fraction digits
    if (!rounding && amnt_rq_rounding) return format.format(amnt);
    // The format object may be shared or cached by the currency, so its maximum fraction digits
    // are saved here and written back after the zero-digit call.
    int currentFraction = format.getMaximumFractionDigits();
    // Round to zero digits
    format.setMinimumFractionDigits(0);
    format.setMaximumFractionDigits(0);
    String max_rounded_amount_str = format.format(amnt);
    // Restore original fraction digits
    format.setMinimumFractionDigits(currentFraction);
    format.setMaximumFractionDigits(currentFraction);
    return max_rounded_amount_str;
  }

  /**
   * COMMA maps to a comma; PERIOD and any other value map to a period.
   */
  static String decimalSeparatorOf(final FormatDecimalSeparator separator) {
    switch (separator) {
      case COMMA:
        return ",";
      case PERIOD:
        return ".";
      default:
        return ".";
    }
  }

  /**
   * SPACE maps to U+00A0, the no-break space, so grouped digits stay together on one line. NONE
   * and any unlisted value give an empty string, which leaves digits ungrouped.
   */
  static String groupSeparatorOf(final FormatGroupSeparator separator) {
    switch (separator) {
      case COMMA:
        return ",";
      case PERIOD:
        return ".";
      case SPACE:
        return "\u00a0";
      case NONE:
        return "";
      default:
        return "";
    }
  }

  /**
   * In each style name the word before the last gives the grouping separator and the last word
   * gives the decimal separator, so styles ending in PERIOD map to a period and those ending in
   * COMMA map to a comma. BEFORE_SPACE_COMMA, for example, gives a comma.
   */
  public static String getDecimalSeparator() {
    final FormatStyle formatStyle = IQ.getSettings().getFormatStyle();
    FormatDecimalSeparator currentFormatDecimalSeparator = null;
    switch (formatStyle){
      case BEFORE_COMMA_PERIOD:
      case BETWEEN_COMMA_PERIOD:
      case AFTER_COMMA_PERIOD:
      case PARENTHESES_COMMA_PERIOD:
      case BEFORE_SPACE_PERIOD:
      case BETWEEN_SPACE_PERIOD:
      case AFTER_SPACE_PERIOD:
      case PARENTHESES_SPACE_PERIOD:
        currentFormatDecimalSeparator = FormatDecimalSeparator.PERIOD;
        break;
      case BEFORE_PERIOD_COMMA:
      case BETWEEN_PERIOD_COMMA:
      case AFTER_PERIOD_COMMA:
      case PARENTHESES_PERIOD_COMMA:
      case BEFORE_SPACE_COMMA:
      case BETWEEN_SPACE_COMMA:
      case AFTER_SPACE_COMMA:
      case PARENTHESES_SPACE_COMMA:
        currentFormatDecimalSeparator = FormatDecimalSeparator.COMMA;
        break;
      default:
        break;
    }
    return decimalSeparatorOf(currentFormatDecimalSeparator);
  }

  /**
   * Currency.getInstance(Locale) throws IllegalArgumentException for a locale whose country it
   * does not support and NullPointerException for a null locale; both fall back to the en-US
   * locale's currency. If the registry has no entry for the code, USD is tried. Index 0 is the
   * first entry in comparator order, which is the entry with the shortest symbol, so for USD the
   * default list yields the $ entry before US$ and USD.
   */
  static IQCurrency getSystemCurrency() {
    Currency currency = null;
    try {
      currency = Currency.getInstance(Locale.getDefault());
    } catch (NullPointerException | IllegalArgumentException e) {
      currency = Currency.getInstance(new Locale("en", "US"));
    }
    ArrayList<IQCurrency> list = getCurrenciesByIso(currency.getCurrencyCode().toUpperCase());
    if (list.isEmpty()) {
      list = getCurrenciesByIso("USD");
    }
    return list.get(0);
  }

  /**
   * Retrieves list of currencies by iso
   *
   * @param iso currency code
   * @return list of currencies having the same currency code but different settings
   */
  public static ArrayList<IQCurrency> getCurrenciesByIso(final String iso) {
    ArrayList<IQCurrency> list = new ArrayList<>();
    ArrayList<IQCurrency> currencies_ = new ArrayList<>();
    if (currencies.size() == 0) {
      currencies_ = buildDefaultCurrencies();
      for (IQCurrency currency : currencies_) {
        if (TextUtils.equals(iso, currency.getIso())) {
          list.add(currency);
        }
      }
    }else{
      // Linear scan of the whole registry; the ISO code is not indexed.
      for (int i = 0, e = currencies.size(); i < e; i++) {
        IQCurrency currency = currencies.valueAt(i);
        if (TextUtils.equals(iso, currency.getIso())) {
          list.add(currency);
        }
      }
    }
    // Sorting resolves names through getCurrencyName, which reads resources and fills the name
    // cache for each currency compared. Entries sharing an ISO code share a name, so they end up
    // ordered by symbol length and then symbol text.
    Collections.sort(list,currencyComparator);
    return list;
  }

  /**
   * The null check avoids unboxing a null Long; an id missing from the registry also gives null.
   */
  public static IQCurrency getCurrencyById( Long id) {
    return id != null ? currencies.get(id) : null;
  }

  /**
   * Each call draws a new id, so building the same ISO code, symbol and fraction twice gives two
   * distinct currencies. Rounding starts as UNKNOWN so that updateRounding can choose a level once
   * a rate for the code arrives.
   */
  static IQCurrency createCurrency(final String iso, final String symbol, final IQCurrency.Fraction fract) {
    return new IQCurrency(Amounts.generateId(), iso, symbol, fract, IQCurrency.Round.UNKNOWN);
  }

  // Try to find a loaded currency with the same ISO code, symbol and
  // fraction to prevent creation of duplicates.
  static IQCurrency findMatchingCurrency(final IQCurrency search) {
    // Walks from the highest id down, so when several loaded currencies match, the one with the
    // largest id is returned. The match ignores id and rounding.
    for (int i = currencies.size() - 1; i >= 0; i--) {
      IQCurrency currency = currencies.valueAt(i);
      if (isSameCurrency(search, currency)) {
        return currency;
      }
    }
    return null;
  }

  /**
   * The name cache is cleared along with the registry because its keys are currency ids from the
   * previous set. If the list holds two currencies with the same id, the later one replaces the
   * earlier.
   */
  static void setCurrencies(final ArrayList<IQCurrency> list) {
    currencies.clear();
    isoNameCache.clear();
    for (IQCurrency currency : list) {
      currencies.put(currency.getId(), currency);
    }

    // Push built-in currencies that are missing from the loaded set
    reportMissingCurrencies();

    // Runs after loading so that rates installed earlier by setRates are applied; since setRates
    // also runs updateRounding, the two loads can arrive in either order.
    updateRounding();
  }

  /**
   * The map is stored as given, not copied, and all currencies in the registry are re-profiled
   * against it at once.
   */
  static void setRates(final HashMap<String, Amount> src) {
    rates = src;
    updateRounding();
  }

  // Adds a new currency or updates symbol, fraction and rounding of the existing one
  static boolean updateCurrency(final IQCurrency currency, final Long source) {
    IQCurrency existing = currencies.get(currency.getId());
    if (existing == null) {
      DM.setNotificationsEnabled(false);
      currencies.put(currency.getId(), currency);
      updateRounding();
      DM.setNotificationsEnabled(true);
      DM.notifyUpdate(DM.UpdateType.CURRENCY_CHANGED, currency, source);
      return true;
    }
    DM.setNotificationsEnabled(false);
    // The non-short-circuit | makes both setters run; with || a changed symbol would skip
    // setFraction and leave the old fraction in place.
    boolean changed = existing.setSymbol(currency.getSymbol()) | existing.setFraction(currency.getFraction());
    // setRounding sits on the left so it runs regardless of earlier results. When no setter
    // reports a change, the method returns false without calling DM.notifyUpdate.
    if (!(existing.setRounding(currency.getRounding()) | changed)) {
      DM.setNotificationsEnabled(true);
      return false;
    }
    DM.setNotificationsEnabled(true);
    DM.notifyUpdate(DM.UpdateType.CURRENCY_CHANGED, existing, source);
    return true;
  }

  /**
   * Builds a new list of new currency objects on each call, each with a fresh id and UNKNOWN
   * rounding. Several ISO codes appear more than once with different symbols, and codes such as
   * EUR or USD also appear in buildDefaultCurrencies under another symbol, so one code can map to
   * many entries. reportMissingCurrencies compares the registry against this list.
   */
  static ArrayList<IQCurrency> buildExtraCurrencies() {
    ArrayList<IQCurrency> list = new ArrayList<>();
    list.add(createCurrency("BYN", "\u0440.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BYN", "\u0440\u0443\u0431.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BYN", "Br", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BYN", "BYN", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ARS", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ARS", "ARS", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AMD", "\u058f", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AMD", "\u0564\u0580.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AMD", "AMD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AUD", "AUD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("EUR", "EUR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BGN", "BGN", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BOB", "BOB", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BRL", "BRL", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GBP", "GBP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("HUF", "HUF", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("VND", "VND", IQCurrency.Fraction.BASIC_10));
    list.add(createCurrency("HKD", "HKD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("DKK", "DKK", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("EGP", "EGP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ILS", "ILS", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("INR", "INR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("IDR", "IDR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KZT", "KZT", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CAD", "CAD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("QAR", "QAR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("COP", "COP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CRC", "CRC", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LBP", "LBP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CHF", "CHF", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MYR", "MYR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MAD", "MAD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MXN", "MXN", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NGN", "NGN", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NZD", "NZD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NOK", "NOK", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AED", "AED", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("PKR", "PKR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("PEN", "PEN", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("PLN", "PLN", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KRW", "KRW", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("RUB", "RUB", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("RON", "RON", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SAR", "SAR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SGD", "SGD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("USD", "USD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("THB", "THB", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TWD", "TWD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TRY", "TRY", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("UAH", "UAH", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("PHP", "PHP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("HRK", "HRK", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CZK", "CZK", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CLP", "CLP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SEK", "SEK", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ZAR", "ZAR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("JPY", "JPY", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CNY", "CNY", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BHD", "BHD", IQCurrency.Fraction.BASIC_1000));
    list.add(createCurrency("KWD", "KWD", IQCurrency.Fraction.BASIC_1000));
    // Entries for the codes listed in cryptoCodes carry BASIC_1000000, a finer fraction than any
    // fiat entry here.
    list.add(createCurrency("BTC", "BTC", IQCurrency.Fraction.BASIC_1000000));
    list.add(createCurrency("ETH", "\u039e", IQCurrency.Fraction.BASIC_1000000));
    list.add(createCurrency("ETH", "ETH", IQCurrency.Fraction.BASIC_1000000));
    list.add(createCurrency("LTC", "\u0141", IQCurrency.Fraction.BASIC_1000000));
    list.add(createCurrency("LTC", "LTC", IQCurrency.Fraction.BASIC_1000000));
    list.add(createCurrency("XRP", "XRP", IQCurrency.Fraction.BASIC_1000000));
    list.add(createCurrency("NXT", "NXT", IQCurrency.Fraction.BASIC_1000000));
    list.add(createCurrency("XMR", "\u0271", IQCurrency.Fraction.BASIC_1000000));
    list.add(createCurrency("XMR", "XMR", IQCurrency.Fraction.BASIC_1000000));
    list.add(createCurrency("KGS", "\u0441", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KGS", "\u0441\u043e\u043c", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KGS", "KGS", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SYP", "SYP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SYP", "\u00a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SYP", "\u00a3S", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SYP", "LS", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AZN", "AZN", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AZN", "\u20bc", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MDL", "MDL", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MDL", "L", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MDL", "lei", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("VEF", "VEF", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("VEF", "Bs.F.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("VEF", "Bs.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GHS", "GHS", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GHS", "\u20b5", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GHS", "GH\u20b5", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GHS", "GH\u00a2", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NIO", "NIO", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NIO", "C$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("DZD", "DZD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("DZD", "\u062f.\u062c", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("DZD", "DA", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CDF", "CDF", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CDF", "Fr", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CDF", "FC", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("RSD", "RSD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("RSD", "\u0434\u0438\u043d.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("RSD", "din.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KYD", "KYD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KYD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KYD", "CI$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BZD", "BZD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BZD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BZD", "BZ$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GMD", "GMD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GMD", "D", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MKD", "MKD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MKD", "\u0434\u0435\u043d", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("STD", "STD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("STD", "Db", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("XCD", "XCD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("XCD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("XCD", "EC$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("FJD", "FJD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("FJD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("FJD", "FJ$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GYD", "GYD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GYD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GYD", "G$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GYD", "GY$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("JMD", "JMD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("JMD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("JMD", "J$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LRD", "LRD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LRD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LRD", "L$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LRD", "LD$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NAD", "NAD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NAD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NAD", "N$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SBD", "SBD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SBD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SBD", "SI$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TTD", "TTD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TTD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TTD", "TT$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CVE", "CVE", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CVE", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CVE", "Esc", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AWG", "AWG", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AWG", "\u0192", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AWG", "Afl.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BIF", "BIF", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BIF", "Fr", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BIF", "FBu", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("XPF", "XPF", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("XPF", "\u20a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("XPF", "Fr", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("DJF", "DJF", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("DJF", "Fr", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("DJF", "Fdj", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GNF", "GNF", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GNF", "Fr", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GNF", "FG", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GNF", "GFr", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("RWF", "RWF", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("RWF", "RF", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("RWF", "R\u20a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("HTG", "HTG", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("HTG", "G", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("PYG", "PYG", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("PYG", "\u20b2", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ANG", "ANG", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ANG", "\u0192", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ANG", "NA\u0192", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ANG", "NAf", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("PGK", "PGK", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("PGK", "K", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LAK", "LAK", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LAK", "\u20ad", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LAK", "\u20adN", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ISK", "ISK", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ISK", "kr", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ISK", "\u00cdkr", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MWK", "MWK", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MWK", "MK", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ZMW", "ZMW", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ZMW", "ZK", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AOA", "AOA", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AOA", "Kz", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MMK", "MMK", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MMK", "K", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MMK", "Ks", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ALL", "ALL", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ALL", "L", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("HNL", "HNL", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("HNL", "L", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SLL", "SLL", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SLL", "Le", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SZL", "SZL", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SZL", "L", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SZL", "E", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LSL", "LSL", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LSL", "L", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LSL", "M", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TMT", "TMT", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TMT", "m", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TMT", "T", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BAM", "BAM", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BAM", "KM", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BAM", "pf", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MZN", "MZN", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MZN", "MT", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ERN", "ERN", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ERN", "Nfk", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ERN", "\u1293\u1255\u134b", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ERN", "\u0646\u0627\u0641\u0643\u0627", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BTN", "BTN", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BTN", "Nu.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TOP", "TOP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TOP", "T$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TOP", "PT", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MOP", "MOP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MOP", "P", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CUP", "CUP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CUP", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CUP", "$MN", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CUP", "\u20b1", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("DOP", "DOP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("DOP", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("DOP", "RD$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("UYU", "UYU", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("UYU", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("UYU", "$U", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("FKP", "FKP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("FKP", "\u00a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("FKP", "FK\u00a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GIP", "GIP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GIP", "\u00a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GGP", "GGP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GGP", "\u00a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("JEP", "JEP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("JEP", "\u00a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("IMP", "IMP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("IMP", "\u00a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SHP", "SHP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SHP", "\u00a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SSP", "SSP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SSP", "\u00a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BWP", "BWP", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BWP", "P", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GTQ", "GTQ", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GTQ", "Q", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("IRR", "IRR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("IRR", "\ufdfc", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("OMR", "OMR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("OMR", "\u0631.\u0639.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("YER", "YER", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("YER", "\ufdfc", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KHR", "KHR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KHR", "\u17db", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MVR", "MVR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MVR", "Rf", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MVR", "MRf", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MVR", ".\u0783", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MUR", "MUR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MUR", "\u20a8", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NPR", "NPR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NPR", "\u0930\u0942", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NPR", "Rs.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LKR", "LKR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LKR", "\u0dbb\u0dd4", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LKR", "Rs", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KES", "KES", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KES", "KSh", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TZS", "TZS", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TZS", "TSh", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("UGX", "UGX", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("UGX", "USh", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AFN", "AFN", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AFN", "\u060b", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AFN", "Af", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AFN", "Afs", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ETB", "ETB", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ETB", "Br", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ETB", "\u1265\u122d", IQCurrency.Fraction.BASIC_100));
    // IQD, LYD and TND use BASIC_1000 here, matching BHD and KWD above; the other fiat entries in
    // this list use BASIC_100, apart from VND and VUV.
    list.add(createCurrency("IQD", "IQD", IQCurrency.Fraction.BASIC_1000));
    list.add(createCurrency("IQD", "\u0639.\u062f", IQCurrency.Fraction.BASIC_1000));
    list.add(createCurrency("JOD", "JOD", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("JOD", "\u062f.\u0627", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LYD", "LYD", IQCurrency.Fraction.BASIC_1000));
    list.add(createCurrency("LYD", "\u0644.\u062f", IQCurrency.Fraction.BASIC_1000));
    list.add(createCurrency("LYD", "LD", IQCurrency.Fraction.BASIC_1000));
    list.add(createCurrency("TND", "TND", IQCurrency.Fraction.BASIC_1000));
    list.add(createCurrency("TND", "\u062f.\u062a", IQCurrency.Fraction.BASIC_1000));
    list.add(createCurrency("TND", "DT", IQCurrency.Fraction.BASIC_1000));
    list.add(createCurrency("GEL", "GEL", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GEL", "\u10da", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SDG", "SDG", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SDG", "\u062c.\u0633.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("UZS", "UZS", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("UZS", "so'm", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TJS", "TJS", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TJS", "\u0405\u041c", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BDT", "BDT", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BDT", "\u09f3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("WST", "WST", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("WST", "T", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("WST", "WS$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MNT", "MNT", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MNT", "\u20ae", IQCurrency.Fraction.BASIC_100));
    // VUV is the only entry in either built-in list with BASIC_NONE.
    list.add(createCurrency("VUV", "VUV", IQCurrency.Fraction.BASIC_NONE));
    list.add(createCurrency("VUV", "Vt", IQCurrency.Fraction.BASIC_NONE));
    list.add(createCurrency("KPW", "KPW", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KPW", "\u20a9", IQCurrency.Fraction.BASIC_100));
    return list;
  }

  /**
   * Starts with entries that appear only here and then appends the whole extra list, so the result
   * holds every built-in entry. It serves as the fallback source for getCurrenciesByIso when the
   * registry is empty.
   */
  static ArrayList<IQCurrency> buildDefaultCurrencies() {
    ArrayList<IQCurrency> list = new ArrayList<>();
    list.add(createCurrency("AUD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AUD", "A$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("EUR", "\u20ac", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BGN", "\u043b\u0432", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BOB", "Bs", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BOB", "Bs.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BRL", "R$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("GBP", "\u00a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("HUF", "Ft", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("VND", "\u20ab", IQCurrency.Fraction.BASIC_10));
    list.add(createCurrency("HKD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("HKD", "HK$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("DKK", "kr.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("EGP", "\u062c.\u0645", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("EGP", "E\u00a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ILS", "\u20aa", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("INR", "\u20b9", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("IDR", "Rp", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KZT", "\u20b8", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CAD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CAD", "C$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("QAR", "\u0631.\u0642", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("QAR", "QR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("COP", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("COP", "COL$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CRC", "\u20a1", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("LBP", "\u0644.\u0644", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CHF", "\u20a3", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CHF", "Fr", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CHF", "SFr", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MYR", "RM", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MAD", "\u062f.\u0645.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MXN", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("MXN", "Mex$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NGN", "\u20a6", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NZD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NZD", "NZ$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("NOK", "kr", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("AED", "\u062f.\u0625", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("PKR", "\u20a8", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("PEN", "S/.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("PLN", "z\u0142", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("KRW", "\u20a9", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("RUB", "\u20bd", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("RUB", "\u0440.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("RUB", "\u0440\u0443\u0431.", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("RON", "lei", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SAR", "\u0631.\u0633", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SAR", "SR", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SGD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SGD", "S$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("USD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("USD", "US$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("THB", "\u0e3f", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TWD", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TWD", "NT$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("TRY", "\u20ba", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("UAH", "\u20b4", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("PHP", "\u20b1", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("HRK", "kn", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CZK", "K\u010d", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CLP", "$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CLP", "CLP$", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("SEK", "kr", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("ZAR", "R", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("JPY", "\u00a5", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CNY", "\u00a5", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("CNY", "\u5143", IQCurrency.Fraction.BASIC_100));
    list.add(createCurrency("BHD", ".\u062f.\u0628", IQCurrency.Fraction.BASIC_1000));
    list.add(createCurrency("BHD", "BD", IQCurrency.Fraction.BASIC_1000));
    list.add(createCurrency("KWD", "\u062f.\u0643", IQCurrency.Fraction.BASIC_1000));
    list.add(createCurrency("KWD", "K.D.", IQCurrency.Fraction.BASIC_1000));
    list.add(createCurrency("BTC", "\u0243", IQCurrency.Fraction.BASIC_1000000));
    // Appended last; the order of this list does not matter to getCurrenciesByIso, which sorts its
    // result.
    list.addAll(buildExtraCurrencies());
    return list;
  }

  /**
   * Compares ISO code, symbol and fraction only, so currencies with different ids or rounding
   * still count as the same. TextUtils.equals treats two nulls as equal.
   */
  private static boolean isSameCurrency(final IQCurrency a, final IQCurrency b) {
    return TextUtils.equals(a.getIso(), b.getIso()) &&
        TextUtils.equals(a.getSymbol(), b.getSymbol()) &&
        a.getFraction() == b.getFraction();
  }

  /**
   * Retrieves currency name from resources by it's ISO code
   *
   * @param c currency
   * @return currency name
   */
  public static String getCurrencyName(final IQCurrency c) {
    String name = isoNameCache.get(c.getId());
    if (name != null) {
      return name;
    }
    Context ctx = H.getContext();
    String str = "currency_iso_" + c.getIso().toLowerCase();
    int id = ctx.getResources().getIdentifier(str, "string", ctx.getPackageName());
    name = H.getString(id);
    isoNameCache.put(c.getId(), name);
    return name;
  }

  /**
   * Orders by name, then by symbol length, then by symbol text, so for AUD the $ entry sorts
   * before A$ and AUD. It returns 0 only when name and symbol are both equal, so in a TreeSet
   * built with it two currencies that differ only in fraction or id count as one element and only
   * the first added is kept.
   */
  static final Comparator<IQCurrency> currencyComparator = new Comparator<IQCurrency>() {
    public int compare(IQCurrency svc1, IQCurrency svc2) {
      // compare by currency name
      int res = getCurrencyName(svc1).compareTo(getCurrencyName(svc2));
      if (res != 0) return res;
      // for same name - compare by symbol size/name
      String sb1 = svc1.getSymbol(),
          sb2 = svc2.getSymbol();
      if (sb1.length() < sb2.length()) {
        return -1;
      }
      return sb1.length() > sb2.length() ? 1 : sb1.compareTo(sb2);
    }
  };

  /**
   * Decimal separators mapped to characters by decimalSeparatorOf.
   */
  enum FormatDecimalSeparator {
    PERIOD,
    COMMA,
  }

  /**
   * Grouping separators mapped to strings by groupSeparatorOf.
   */
  enum FormatGroupSeparator {
    NONE,
    SPACE,
    PERIOD,
    COMMA,
  }

  enum FormatNegativeNumbers {
    MINES,
    MINES_SPACE,
    PARENTHESES,
    MINES_BEFORE_DIGITS
  }

  enum FormatCurrencySymbolStyle {
    BEFORE_DIGITS,
    BEFORE_DIGITS_WITH_SPACE,
    AFTER_DIGITS,
    AFTER_DIGITS_WITH_SPACE,
  }

  // C - comma    P - period   S - space
  public enum FormatStyle {
    AFTER_COMMA_PERIOD,
    AFTER_PERIOD_COMMA,
    AFTER_SPACE_PERIOD,
    AFTER_SPACE_COMMA,
    BETWEEN_COMMA_PERIOD,
    BETWEEN_PERIOD_COMMA,
    BETWEEN_SPACE_PERIOD,
    BETWEEN_SPACE_COMMA,
    BEFORE_COMMA_PERIOD,
    BEFORE_PERIOD_COMMA,
    BEFORE_SPACE_PERIOD,
    BEFORE_SPACE_COMMA,
    PARENTHESES_COMMA_PERIOD,
    PARENTHESES_PERIOD_COMMA,
    PARENTHESES_SPACE_PERIOD,
    PARENTHESES_SPACE_COMMA,
  }

  /**
   * Passes the currency to the account side first and then to the categories; the observer calls
   * this whenever an account or category is added or changed.
   */
  private static void refreshCurrencyReferences(final IQCurrency currency) {
    IQAccounts.convertCurrency(currency);
    IQCategories.onCurrencyChanged(currency);
  }

  /**
   * Reads the separators and the symbol's position from the default locale's currency format. A
   * negative sample is used, so a locale that places a minus sign or parenthesis ahead of the
   * symbol produces text that neither starts nor ends with the symbol, and the result is a BETWEEN
   * style.
   */
  static FormatStyle detectFormatStyle() {
    // Detect separators and symbol position from the locale's currency format
    NumberFormat f = NumberFormat.getCurrencyInstance();
    DecimalFormat df = (DecimalFormat) f;
    DecimalFormatSymbols sb = df.getDecimalFormatSymbols();
    // DecimalFormat.getDecimalFormatSymbols returns a copy, so the replacement symbol takes effect
    // only through the setDecimalFormatSymbols call below. A fixed symbol gives startsWith and
    // endsWith a known string to look for whatever the locale's own symbol is.
    sb.setCurrencySymbol("\u20bd");
    char dpr = sb.getDecimalSeparator();
    char gng = sb.getGroupingSeparator();
    df.setDecimalFormatSymbols(sb);

    // Trimming drops outer whitespace, so a symbol set off by a leading or trailing space still
    // counts as the start or end of the text.
    String s = f.format(-999.111).trim();
    // Same fallback as the end of the method.
    if (TextUtils.isEmpty(s)) {
      return FormatStyle.AFTER_SPACE_COMMA;
    }
    // With a period decimal only comma or plain-space grouping is recognised; with a comma decimal
    // only period or no-break-space grouping is recognised. Any other pair, such as an apostrophe
    // grouping, falls through to AFTER_SPACE_COMMA.
    if (dpr == '.') {
      if (gng == ',') {
        if (s.startsWith(sb.getCurrencySymbol())) {
          return FormatStyle.BEFORE_COMMA_PERIOD;
        } else if (s.endsWith(sb.getCurrencySymbol())) {
          return FormatStyle.AFTER_COMMA_PERIOD;
        } else {
          return FormatStyle.BETWEEN_COMMA_PERIOD;
        }
      } else if (gng == ' ') {
        if (s.startsWith(sb.getCurrencySymbol())) {
          return FormatStyle.BEFORE_SPACE_PERIOD;
        } else if (s.endsWith(sb.getCurrencySymbol())) {
          return FormatStyle.AFTER_SPACE_PERIOD;
        } else {
          return FormatStyle.BETWEEN_SPACE_PERIOD;
        }
      }
    } else if (dpr == ',') {
      if (gng == '.') {
        if (s.startsWith(sb.getCurrencySymbol())) {
          return FormatStyle.BEFORE_PERIOD_COMMA;
        } else if (s.endsWith(sb.getCurrencySymbol())) {
          return FormatStyle.AFTER_PERIOD_COMMA;
        } else {
          return FormatStyle.BETWEEN_PERIOD_COMMA;
        }
      } else if (gng == '\u00a0') {
        if (s.startsWith(sb.getCurrencySymbol())) {
          return FormatStyle.BEFORE_SPACE_COMMA;
        } else if (s.endsWith(sb.getCurrencySymbol())) {
          return FormatStyle.AFTER_SPACE_COMMA;
        } else {
          return FormatStyle.BETWEEN_SPACE_COMMA;
        }
      }
    }
    return FormatStyle.AFTER_SPACE_COMMA;
  }

  /**
   * Retrieves default application currency.
   * Returns the currency of the all-accounts account when available, or system currency.
   *
   * @return default currency instance
   */
  public static IQCurrency getDefaultCurrency() {
    IQAccount account = IQAccounts.getAllAccount();
    return account != null ? account.getCurrency() : IQCurrencies.getSystemCurrency();
  }

  /**
   * Exact, case-sensitive lookup in cryptoCodes, testing ViewUtils.indexOf against -1.
   */
  static boolean isCryptoCode(final String iso) {
    return ViewUtils.indexOf(cryptoCodes, iso) != -1;
  }

  /**
   * Returns true on the first hit. Fiat codes are tested first without touching accounts;
   * otherwise each account is scanned for a currency with this exact ISO code.
   */
  static boolean isInUse(final String iso) {
    // Check if currency is one of the common fiat currencies
    if (ViewUtils.indexOf(fiatCodes, iso) != -1) {
      return true;
    }
    // Check if account with such currency exists
    LongSparseArray<Destination> accounts = IQAccounts.getAccountsById();
    for (int i = accounts.size() - 1; i >= 0; i--) {
      if (TextUtils.equals(accounts.valueAt(i).getCurrency().getIso(), iso)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the live registry, so changes a caller makes to it change the registry directly and
   * bypass updateRounding and notifications.
   */
  static LongSparseArray<IQCurrency> getCurrencyList() {
    return currencies;
  }

  /**
   * Matches by ISO code only and returns the instance held by the account or category, whose
   * symbol or fraction may differ from search. Accounts are checked before categories, each from
   * the highest id down; when nothing matches, search itself is returned.
   */
  static IQCurrency findAccountCurrency(final IQCurrency search) {
    // Search currency by ISO code in accounts
    LongSparseArray<Destination> accounts = IQAccounts.getAccountsById();
    for (int i = accounts.size() - 1; i >= 0; i--) {
      IQCurrency currency = accounts.valueAt(i).getCurrency();
      if (TextUtils.equals(currency.getIso(), search.getIso())) {
        return currency;
      }
    }
    // Search currency by ISO code in categories
    LongSparseArray<Destination> categories = IQCategories.getCategoryMap();
    for (int i = categories.size() - 1; i >= 0; i--) {
      IQCurrency currency = categories.valueAt(i).getCurrency();
      if (TextUtils.equals(currency.getIso(), search.getIso())) {
        return currency;
      }
    }
    return search;
  }

  /**
   * Later getCurrencyName calls read names from resources again and refill the cache.
   */
  static void clearNameCache() {
    isoNameCache.clear();
  }

  /**
   * The collection list is created only when something is missing, so IQFirebase.pushCurrencies is
   * not called when every extra entry already has a match. The missing entries are not added to
   * the registry here and keep the new ids they received in buildExtraCurrencies.
   */
  private static void reportMissingCurrencies() {
    ArrayList<IQCurrency> list = null;
    for (IQCurrency c : buildExtraCurrencies()) {
      if (findMatchingCurrency(c) == null) {
        if (list == null) {
          list = new ArrayList<>();
        }
        list.add(c);
      }
    }
    if (list != null) {
      IQFirebase.pushCurrencies(list);
    }
  }

  /**
   * Currencies without a rate are skipped and keep their profile. Only UNKNOWN rounding is derived
   * from the rate: below 0.1 gives NEVER, below 5 MINIMUM, below 50 MEDIUM, below 100 MAXIMUM, and
   * 100 or more leaves UNKNOWN. For example, 0.05 gives NEVER, 1.2 MINIMUM, 20 MEDIUM and 75
   * MAXIMUM. Changes are gathered in one flag so DM.notifyUpdate with CURRENCIES_CHANGED runs at
   * most once per pass.
   */
  private static void updateRounding() {
    boolean notify = false;
    // Apply rates and derive rounding settings from them
    for (int i = currencies.size() - 1; i >= 0; --i) {
      IQCurrency c = currencies.valueAt(i);
      // Rates are keyed by ISO code, so every currency sharing a code gets the same profile.
      Amount p = rates.get(c.getIso());
      // Skip currencies without a rate
      if (Amounts.isEmpty(p)) {
        continue;
      }
      // The |= keeps an earlier true, so one changed profile is enough to call DM.notifyUpdate at
      // the end.
      notify |= c.setProfile(p);
      // Update 'undetermined' rounding style
      if (c.getRounding() == Round.UNKNOWN) {
        Round r = Round.UNKNOWN;
        double v = p.toDouble();
        if (v < 0.1) {
          r = Round.NEVER;
        } else if (v < 5) {
          r = Round.MINIMUM;
        } else if (v < 50) {
          r = Round.MEDIUM;
        } else if (v < 100) {
          r = Round.MAXIMUM;
        }
        // Each currency whose rounding changes is sent to IQFirebase.pushCurrency right away,
        // while the aggregate DM.notifyUpdate waits until the loop ends.
        if (c.setRounding(r)) {
          notify = true;
          IQFirebase.pushCurrency(c);
        }
      }
    }
    if (notify) {
      DM.notifyUpdate(DM.UpdateType.CURRENCIES_CHANGED);
    }
  }

  /**
   * Clears cached formats only for currencies in the registry; currencies built outside it, such
   * as those returned by getCurrenciesByIso when the registry is empty, keep their caches. Nulling
   * the formatter makes the next formatDefault rebuild it from the current style.
   */
  private static void resetFormatter() {
    for (int i = 0, e = currencies.size(); i < e; i++) {
      currencies.valueAt(i).clearCachedFormats();
    }
    formatter = null;
  }

  /**
   * Hands the currency to IQAccounts.updateCurrency for the ALL account; getDefaultCurrency reads
   * its currency from that account.
   */
  public static void setAccountCurrency(final IQCurrency currency) {
    IQAccounts.updateCurrency(IQAccounts.getAllAccount(), currency);
  }

  /**
   * Split currencies into three groups:
   * #1: currencies used by accounts or considered default by system settings
   * #2: digital currencies
   * #3: non-default currencies which are not used by accounts
   *
   * @return pair of the first group and a pair of the other two
   */
  public static Pair<Set<IQCurrency>, Pair<Set<IQCurrency>, Set<IQCurrency>>> splitCurrenciesByUsage() {
    Set<IQCurrency> i = new TreeSet<>(currencyComparator);
    Set<IQCurrency> d = new TreeSet<>(currencyComparator);
    Set<IQCurrency> u = new TreeSet<>(currencyComparator);
    String prvIso = null;
    boolean inUse = false;
    for (int j = 0, e = currencies.size(); j < e; j++) {
      final IQCurrency c = currencies.valueAt(j);
      // Check usage only when iso is different from last
      if (!TextUtils.equals(c.getIso(), prvIso)) {
        prvIso = c.getIso();
        inUse = isInUse(c.getIso());
      }
      if (inUse) {
        i.add(c);
      } else if (isCryptoCode(c.getIso())) {
        d.add(c);
      } else {
        u.add(c);
      }
    }
    return Pair.create(i, Pair.create(d, u));
  }

  /**
   * Casts the observable to Settings.SettingsSource and the value to DM.UpdateType, so another
   * source or value type raises ClassCastException; the changed object itself is read from
   * getCurrentValue.
   */
  private static class CurrencyObserver implements Observer {
    @Override
    public void update(Observable observable, Object value) {
      Settings.SettingsSource s = ((Settings.SettingsSource) observable);
      DM.UpdateType t = (DM.UpdateType) value;
      switch (t) {
        case PARAMS_CURRENCY_FORMAT: {
          // Drops the shared formatter and every cached currency format so the next format call
          // rebuilds them from the new settings.
          resetFormatter();
        }
        break;
        case ACCOUNT_ADDED:
        case ACCOUNT_CHANGED: {
          // The current value is cast to IQAccount for account updates; after the currency
          // references are refreshed, a change to the ALL account also calls DM.notifyUpdate with
          // CURRENCY_DEFAULT and the currency from getDefaultCurrency.
          IQAccount account = (IQAccount) s.getCurrentValue();
          refreshCurrencyReferences(account.getCurrency());
          if (account.getType() == IQAccount.Type.ALL) {
            DM.notifyUpdate(DM.UpdateType.CURRENCY_DEFAULT, getDefaultCurrency());
          }
        }
        break;
        case CATEGORY_ADDED:
        case CATEGORY_CHANGED: {
          // The current value is cast to IQCategory; category changes only refresh currency
          // references and have no default-currency step.
          IQCategory category = (IQCategory) s.getCurrentValue();
          refreshCurrencyReferences(category.getCurrency());
        }
        break;
        default:
          break;
      }
    }
  }
}
