/*
 * Keeps the app's currency registry, attaches per-code factors to each currency and turns amounts
 * into display strings. The registry holds stored currencies plus built-in symbol variants, keyed
 * by id. reloadCurrencies fills the maps, and setRates (called by initRates) then pushes a factor
 * and a shorten mode onto every registered currency, firing CURRENCIES_CHANGED when any of them
 * changed. The format methods read each currency's cached NumberFormat objects and its shorten
 * mode, and settings events reaching the static observer drop those caches or re-register
 * currencies. Conversion divides one currency's factor by another's, and the lookup and grouping
 * helpers sort with CURRENCY_ORDER, which compares localized names first. All state lives in
 * static fields shared by every caller.
 */
package app.account;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import app.ui.AppUtils;
import app.ui.DateUtils;
import app.ui.TypefaceManager;
import app.ui.ViewStyles;

import app.account.Amount;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

/**
 * Every member shown is static, so the class is used without an instance.
 */
public abstract class CurrencyUtils {
    
    /**
     * Id counter for built-in currencies. reloadCurrencies sets it to 10000 just before
     * createDefaultCurrencies runs, so the built-ins receive 10000, 10001 and so on in list order,
     * and get the same ids on every reload.
     */
    private static long nextId;

    /**
     * getCurrencyGroups puts these codes in group 0, together with the device's default code. This
     * list is checked before the crypto and metal lists, so a code found in two lists would land
     * here.
     */
    private static final String[] MAJOR_CODES = new String[]{
        "USD", "EUR", "GBP", "JPY", "CNY", "CHF", "AUD", "CAD", "RUB"
    };
    /**
     * getCurrencyGroups sends these codes to group 3, but only after the major and crypto lists
     * failed to match.
     */
    private static final String[] PRECIOUS_METAL_CODES = new String[]{
        "XAG", "XAU", "XPT", "XPD"
    };
    /**
     * getCurrencyGroups sends these codes to group 2. "LD" here is also a built-in code with two
     * symbols, so both of its entries go to this group.
     */
    private static final String[] CRYPTO_CODES = new String[]{
        "BTC", "ETH", "LTC", "XRP", "XMR", "NXT", "XCO",
        "BTS", "DASH", "DOGE", "EAC", "EMC", "FCT", "FTC", "LD", "NMC", "NVC", "PPC", "STR", "VTC", "XPM"
    };
    /**
     * The single listener, attached to the settings observable by the static initializer. It
     * reacts to format-setting events and to added or changed accounts and categories.
     */
    private static CurrencyObserver observer = new CurrencyObserver();
    /**
     * Every known currency by id: stored ones from reloadCurrencies and addCurrency, plus the
     * built-ins. Built-ins are put in last during a reload, so a stored currency whose id equals a
     * built-in id is replaced by the built-in.
     */
    private static final HashMap<Long, Currency2> currencies = new HashMap<>();
    /**
     * Currencies that did not come from the built-in list: stored ones whose id no built-in uses,
     * and new ones added through addCurrency. getPendingCurrencies hands out this same map.
     */
    private static final HashMap<Long, Currency2> pendingCurrencies = new HashMap<>();
    /**
     * Cache of getLocalizedName results keyed by currency id. reloadCurrencies and
     * clearSymbolCache empty it.
     */
    private static final HashMap<Long, String> localizedNames = new HashMap<>();
    /**
     * Current factors by ISO code. setRates replaces the whole map and nothing here edits it in
     * place. While it is empty, updatePrecision changes nothing.
     */
    private static HashMap<String, Amount> rates = new HashMap<>();
    /**
     * Lazily built format shared by all formatPlain calls. clearFormatCache sets it back to null,
     * so the next call rebuilds it from the current session pattern.
     */
    private static NumberFormat cachedFormat = null;

    /**
     * Orders by localized name, then by shorter symbol, then by symbol text. Names come from a
     * resource chosen by ISO code, so all variants of one code tie on name and are ranked by
     * symbol. For USD, "$" (length 1) precedes "US$" and "USD" (length 3), and "US$" precedes
     * "USD" because '$' sorts before 'D'. TreeSets built with this comparator keep only one of two
     * currencies that tie on both name and symbol.
     */
    public static final Comparator<Currency2> CURRENCY_ORDER = (left, right) -> {
        int cmp = getLocalizedName(left).compareTo(getLocalizedName(right));
        if (cmp != 0) {
            return cmp;
        }
        String leftSymbol = left.getSymbol();
        String rightSymbol = right.getSymbol();
        if (leftSymbol.length() < rightSymbol.length()) {
            return -1;
        }
        if (leftSymbol.length() > rightSymbol.length()) {
            return 1;
        }
        return leftSymbol.compareTo(rightSymbol);
    };

    static {
        // Runs once when the class is loaded, so format resets and currency registration follow
        // settings events from then on without any explicit setup call.
        AppFlow.settingsObservable.addObserver(observer);
    }

    enum NegativeStyle {
        MINES, MINES_SPACE, PARENTHESES, MINES_BEFORE_DIGITS;
    }

    enum NegativePosition {
        BEFORE_DIGITS, BEFORE_DIGITS_WITH_SPACE, AFTER_DIGITS, AFTER_DIGITS_WITH_SPACE;
    }

    /**
     * Grouping separator choices. groupingSymbol turns each one into the text placed between digit
     * groups, and NONE into an empty string.
     */
    enum GroupingSeparator {
        NONE, SPACE, PERIOD, COMMA;
    }

    /**
     * Decimal separator choices. separatorToString maps COMMA to "," and every other value to ".".
     */
    enum DecimalSeparator {
        PERIOD, COMMA;
    }

    /**
     * Each name gives the symbol position (BEFORE or AFTER the number, BETWEEN meaning at neither
     * end of the text, or PARENTHESES), then the grouping separator, then the decimal separator.
     * For example, detectFormatPattern picks AFTER_SPACE_PERIOD for a '.' decimal with ' '
     * grouping and a trailing symbol, and getDecimalSeparator reads only the last word. The _2
     * variants are chosen when the sample output contains "12,".
     */
    public enum CurrencyPattern {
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
        AFTER_COMMA_PERIOD_2,
        BETWEEN_COMMA_PERIOD_2,
        BEFORE_COMMA_PERIOD_2;
    }

    /**
     * Receives settings events and reads each event's payload through the bus's getLastData, so it
     * has to be attached to a TypefaceManager.EventBus.
     */
    private static class CurrencyObserver implements Observer {

        @Override
        public void update(Observable object, Object data) {
            // This cast throws ClassCastException unless AppFlow.settingsObservable, where the
            // static initializer attaches this observer, is a TypefaceManager.EventBus.
            TypefaceManager.EventBus eventBus = (TypefaceManager.EventBus) object;
            // The data argument has to be an AppSettings.Event; any other object makes the cast
            // throw.
            switch ((AppSettings.Event) data) {
                case PARAMS_CURRENCY_FORMAT: {
                    // The format settings changed, so every cached formatter is dropped and the
                    // next format call builds new ones with the new settings.
                    CurrencyUtils.resetFormatting();
                    break;
                }
                case ACCOUNT_ADDED:
                case ACCOUNT_CHANGED: {
                    // getLastData supplies the account that was just added or changed; it is cast
                    // without a type check.
                    Account account = (Account) eventBus.getLastData();
                    CurrencyUtils.onCurrencyChanged(account.getCurrency());
                    // Only an account of type ALL triggers CURRENCY_DEFAULT. The event carries
                    // getSelectedCurrency, which returns that account's currency whenever
                    // AccountManager.getAllAccount returns one.
                    if (account.getType() == Account.AccountType.ALL) {
                        AppSettings.notifyWithValue(AppSettings.Event.CURRENCY_DEFAULT, CurrencyUtils.getSelectedCurrency());
                    }
                    break;
                }
                case CATEGORY_ADDED:
                case CATEGORY_CHANGED: {
                    // Categories go through the same registration path as accounts but raise no
                    // default-currency event.
                    Category category = (Category) eventBus.getLastData();
                    CurrencyUtils.onCurrencyChanged(category.getCurrency());
                    break;
                }
                default:
                    break;
            }
        }
    }

    static String groupingSymbol(GroupingSeparator separator) {
        switch (separator) {
            case COMMA:
                return ",";
            case PERIOD:
                return ".";
            case SPACE:
                return "\u00a0";
            default:
                return "";
        }
    }

    /**
     * Sorts the device code's currencies with CURRENCY_ORDER and takes the first, which is the
     * shortest symbol for that code: "$" for a USD locale. It falls back to the USD list. It
     * returns null only when neither code is registered, for example before reloadCurrencies has
     * run.
     */
    static Currency2 defaultCurrency() {
        ArrayList<Currency2> list = getCurrenciesByCode(defaultCurrencyCode());
        if (list.isEmpty()) {
            list = getCurrenciesByCode("USD");
        }
        return list.isEmpty() ? null : list.get(0);
    }

    // Formats a sample negative amount with the device locale to guess symbol position and separators.
    static CurrencyPattern detectFormatPattern() {
        // A fresh currency format for the default locale, cast to DecimalFormat so its symbols can
        // be edited. The cast throws if the platform returns another NumberFormat subclass.
        NumberFormat format = DecimalFormat.getCurrencyInstance();
        DecimalFormat decimalFormat = (DecimalFormat) format;
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        // A fixed symbol replaces the locale's own, so the startsWith and endsWith tests below
        // search for one known string whatever the locale.
        symbols.setCurrencySymbol("\u20bd");
        // Both separators are read from the same symbols object; setting the currency symbol does
        // not change them.
        char decimalSymbol = symbols.getDecimalSeparator();
        char groupSymbol = symbols.getGroupingSeparator();
        decimalFormat.setDecimalFormatSymbols(symbols);
        // A negative sample with six integer digits and a fraction, so the output shows grouping,
        // decimals, sign and symbol position together. trim drops only outer characters up to
        // U+0020, so the symbol test sees the first and last visible characters.
        String value = format.format(-123456.111).trim();

        // This fallback stays when the output is empty, or when the separator pair is not handled
        // below: for example a '.' decimal with a grouping character other than ',' or ' '.
        CurrencyPattern pattern = CurrencyPattern.AFTER_SPACE_COMMA;
        if (!TextUtils.isEmpty(value)) {
            if (decimalSymbol == '.') {
                switch (groupSymbol) {
                    case ',': {
                        if (value.startsWith(symbols.getCurrencySymbol())) {
                            // With standard three-digit grouping, 123456 prints as "123,456",
                            // which has no "12," in it, so the plain BEFORE_COMMA_PERIOD is
                            // chosen. Output that does contain "12," selects the _2 variant.
                            if (value.contains("12,")) {
                                pattern = CurrencyPattern.BEFORE_COMMA_PERIOD_2;
                            } else {
                                pattern = CurrencyPattern.BEFORE_COMMA_PERIOD;
                            }
                        } else {
                            // A symbol that is neither first nor last, for instance with a sign or
                            // bracket in front of it, gives a BETWEEN pattern; a symbol at the end
                            // gives AFTER. The "12," test picks the _2 variant the same way as
                            // above.
                            boolean endsWithSymbol = value.endsWith(symbols.getCurrencySymbol());
                            boolean contains = value.contains("12,");
                            if (endsWithSymbol) {
                                if (contains) {
                                    pattern = CurrencyPattern.AFTER_COMMA_PERIOD_2;
                                } else {
                                    pattern = CurrencyPattern.AFTER_COMMA_PERIOD;
                                }
                            } else {
                                if (contains) {
                                    pattern = CurrencyPattern.BETWEEN_COMMA_PERIOD_2;
                                } else {
                                    pattern = CurrencyPattern.BETWEEN_COMMA_PERIOD;
                                }
                            }
                        }
                        break;
                    }
                    case ' ': {
                        if (value.startsWith(symbols.getCurrencySymbol())) {
                            pattern = CurrencyPattern.BEFORE_SPACE_PERIOD;
                        } else if (value.endsWith(symbols.getCurrencySymbol())) {
                            pattern = CurrencyPattern.AFTER_SPACE_PERIOD;
                        } else {
                            pattern = CurrencyPattern.BETWEEN_SPACE_PERIOD;
                        }
                        break;
                    }
                }
            } else if (decimalSymbol == ',') {
                switch (groupSymbol) {
                    // Grouping '.' with decimal ',' gets the same start, end or neither test as
                    // above, without the "12," check.
                    case '.':
                        if (value.startsWith(symbols.getCurrencySymbol())) {
                            pattern = CurrencyPattern.BEFORE_PERIOD_COMMA;
                        } else if (value.endsWith(symbols.getCurrencySymbol())) {
                            pattern = CurrencyPattern.AFTER_PERIOD_COMMA;
                        } else {
                            pattern = CurrencyPattern.BETWEEN_PERIOD_COMMA;
                        }
                        break;
                    // For this separator a symbol at the end keeps the initial AFTER_SPACE_COMMA,
                    // so only the start and neither cases assign here.
                    case '\u00a0':
                        if (value.startsWith(symbols.getCurrencySymbol())) {
                            pattern = CurrencyPattern.BEFORE_SPACE_COMMA;
                        } else if (!value.endsWith(symbols.getCurrencySymbol())) {
                            pattern = CurrencyPattern.BETWEEN_SPACE_COMMA;
                        }
                        break;
                }
            }
        }
        return pattern;
    }

    /**
     * Returns the uppercased ISO code of the default locale's currency. Currency.getInstance
     * throws NullPointerException for a null locale and IllegalArgumentException for a locale
     * whose country it does not support; both cases fall back to the en-US locale and so to "USD".
     */
    public static String defaultCurrencyCode() {
        java.util.Currency currency;
        try {
            currency = java.util.Currency.getInstance(Locale.getDefault());
        } catch (NullPointerException e) {
            currency = java.util.Currency.getInstance(new Locale("en", "US"));
        } catch (IllegalArgumentException e) {
            currency = java.util.Currency.getInstance(new Locale("en", "US"));
        }
        return currency.getCurrencyCode().toUpperCase();
    }

    /**
     * Rebuilds the registry from stored currencies, and the order of steps matters. nextId is
     * reset before createDefaultCurrencies runs, so built-ins get the same ids each time. Stored
     * entries go in first; built-ins then overwrite any stored entry with the same id and drop it
     * from the pending map. Example: a stored currency with id 5 stays in both maps, while one
     * with id 10000 is replaced by the first built-in, AUD "$".
     */
    static void reloadCurrencies(ArrayList<Currency2> list) {
        nextId = 10000;
        currencies.clear();
        pendingCurrencies.clear();
        // Names are cached by id, and after the reload an id may belong to a different currency,
        // so the cache starts empty.
        localizedNames.clear();
        for (Currency2 currency : list) {
            currencies.put(currency.getId(), currency);
            pendingCurrencies.put(currency.getId(), currency);
        }
        for (Currency2 currency : createDefaultCurrencies()) {
            currencies.put(currency.getId(), currency);
            pendingCurrencies.remove(currency.getId());
        }
        // Applies the current rate map to every currency, including the new built-ins.
        // CURRENCIES_CHANGED fires only if some rate or shorten mode actually changed.
        notifyCurrenciesChanged();
    }

    /**
     * Only currencies now in the registry drop their cached formats; the shared formatPlain format
     * is dropped as well.
     */
    private static void clearFormatCache() {
        for (Currency2 currency : currencies.values()) {
            currency.clearFormats();
        }
        cachedFormat = null;
    }

    /**
     * Equality used by findEquivalent: same ISO code, same symbol and same rounding, with the id
     * ignored. TextUtils.equals counts two null strings as equal.
     */
    private static boolean isSameCurrency(Currency2 left, Currency2 right) {
        return TextUtils.equals(left.getIso(), right.getIso()) && TextUtils.equals(left.getSymbol(), right.getSymbol()) && left.getRounding() == right.getRounding();
    }

    /**
     * Each call uses up one id, so the order of calls in createDefaultCurrencies decides every
     * built-in's id. Mode UNKNOWN lets updatePrecision later pick a shorten mode from the
     * currency's factor.
     */
    private static Currency2 createCurrency(String iso, String symbol, Currency2.BasicRounding rounding) {
        return new Currency2(nextId++, iso, symbol, rounding, Currency2.ShortenMode.UNKNOWN);
    }

    /**
     * Empties the name cache, so each getLocalizedName call resolves its string resource again and
     * caches the result anew.
     */
    static void clearSymbolCache(Resources resources) {
        localizedNames.clear();
    }

    /**
     * Passes the currency first to AccountManager.updateCurrencyAccounts and then to
     * CategoryRegistry.updateForAccount. The observer reaches this through onCurrencyChanged for
     * account and category events.
     */
    private static void registerCurrency(Currency2 currency) {
        AccountManager.updateCurrencyAccounts(currency);
        CategoryRegistry.updateForAccount(currency);
    }

    /**
     * Hands the currency to AccountManager.updateAccountForCurrency together with the ALL account
     * from getAllAccount.
     */
    public static void persistCurrency(Currency2 currency) {
        AccountManager.updateAccountForCurrency(AccountManager.getAllAccount(), currency);
    }

    /**
     * Builds a new map of factors by code and installs it through setRates. USD is stored as 1.0,
     * and getRate divides one factor by another, so only ratios matter: EUR to GBP uses 0.800747 /
     * 0.965714 ≈ 0.8292. The size of each factor also decides the currency's shorten mode in
     * updatePrecision; EUR at 0.965714, for instance, gets MINIMUM.
     */
    static void initRates() {
        HashMap<String, Amount> rates = new HashMap<>();
        rates.put("AUD", Amount.valueOf(1.604428));
        rates.put("EUR", Amount.valueOf(0.965714));
        rates.put("BGN", Amount.valueOf(1.888718));
        rates.put("BOB", Amount.valueOf(6.913248));
        rates.put("BRL", Amount.valueOf(6.1028));
        rates.put("GBP", Amount.valueOf(0.800747));
        rates.put("HUF", Amount.valueOf(401.116019));
        rates.put("VND", Amount.valueOf(25385.000000));
        rates.put("HKD", Amount.valueOf(7.775228));
        rates.put("DKK", Amount.valueOf(7.205216));
        rates.put("EGP", Amount.valueOf(50.650400));
        rates.put("ILS", Amount.valueOf(3.646135));
        rates.put("INR", Amount.valueOf(85.835505));
        rates.put("IDR", Amount.valueOf(16215.210092));
        rates.put("KZT", Amount.valueOf(531.735303));
        rates.put("CAD", Amount.valueOf(1.434304));
        rates.put("QAR", Amount.valueOf(3.667958));
        rates.put("COP", Amount.valueOf(4368.299311));
        rates.put("CRC", Amount.valueOf(511.064653));
        rates.put("LBP", Amount.valueOf(90061.863998));
        rates.put("CHF", Amount.valueOf(0.908990));
        rates.put("MYR", Amount.valueOf(4.498000));
        rates.put("MAD", Amount.valueOf(10.062688));
        rates.put("MXN", Amount.valueOf(20.339300));
        rates.put("NGN", Amount.valueOf(1545.180000));
        rates.put("NZD", Amount.valueOf(1.773536));
        rates.put("NOK", Amount.valueOf(11.326543));
        rates.put("AED", Amount.valueOf(3.672997));
        rates.put("PKR", Amount.valueOf(280.230609));
        rates.put("PEN", Amount.valueOf(3.785546));
        rates.put("PLN", Amount.valueOf(4.118880));
        rates.put("KRW", Amount.valueOf(1455.090231));
        rates.put("RUB", Amount.valueOf(107.248488));
        rates.put("RON", Amount.valueOf(4.802900));
        rates.put("SAR", Amount.valueOf(3.753802));
        rates.put("SGD", Amount.valueOf(1.365335));
        // Other entries holding exactly 1.0 (BSD, BMD, CUC, PAB) convert to and from USD at a
        // ratio of 1.
        rates.put("USD", Amount.valueOf(1.0));
        rates.put("THB", Amount.valueOf(34.606833));
        rates.put("TWD", Amount.valueOf(32.874001));
        rates.put("TRY", Amount.valueOf(35.346100));
        rates.put("UAH", Amount.valueOf(42.543929));
        rates.put("PHP", Amount.valueOf(58.415998));
        rates.put("HRK", Amount.valueOf(7.276295));
        rates.put("CZK", Amount.valueOf(24.263433));
        rates.put("CLP", Amount.valueOf(1004.840000));
        rates.put("SEK", Amount.valueOf(11.103298));
        rates.put("ZAR", Amount.valueOf(18.712045));
        // 158.1745 is at least 100, so updatePrecision leaves JPY in UNKNOWN mode and computes it
        // again on every later rate update.
        rates.put("JPY", Amount.valueOf(158.174500));
        rates.put("CNY", Amount.valueOf(7.331600));
        rates.put("BHD", Amount.valueOf(0.376930));
        rates.put("KWD", Amount.valueOf(0.308274));
        // Factors below 0.10, like this one, give ShortenMode.NEVER, so none of the format helpers
        // here shorten BTC amounts.
        rates.put("BTC", Amount.valueOf(0.000010363748));
        rates.put("BYN", Amount.valueOf(3.273993));
        rates.put("ARS", Amount.valueOf(1035.255435));
        rates.put("AMD", Amount.valueOf(402.109291));
        rates.put("ETH", Amount.valueOf(0.0003592785));
        rates.put("LTC", Amount.valueOf(0.0101138872));
        rates.put("XRP", Amount.valueOf(1.6577431833));
        rates.put("NXT", Amount.valueOf(137.5926842110));
        rates.put("XMR", Amount.valueOf(0.0044623156));
        rates.put("KGS", Amount.valueOf(86.996300));
        rates.put("SYP", Amount.valueOf(13002.000000));
        rates.put("AZN", Amount.valueOf(1.700000));
        rates.put("MDL", Amount.valueOf(18.559051));
        rates.put("VEF", Amount.valueOf(68915.000000));
        rates.put("GHS", Amount.valueOf(14.816139));
        rates.put("NIO", Amount.valueOf(37.013425));
        rates.put("DZD", Amount.valueOf(135.370091));
        rates.put("CDF", Amount.valueOf(2874.261180));
        rates.put("RSD", Amount.valueOf(113.051145));
        rates.put("KYD", Amount.valueOf(0.833702));
        rates.put("BSD", Amount.valueOf(1.0));
        rates.put("BZD", Amount.valueOf(2.020497));
        rates.put("BMD", Amount.valueOf(1.0));
        rates.put("GMD", Amount.valueOf(70.500000));
        rates.put("MKD", Amount.valueOf(59.418040));
        rates.put("STD", Amount.valueOf(22281.800000));
        rates.put("XCD", Amount.valueOf(2.702550));
        rates.put("FJD", Amount.valueOf(2.321900));
        rates.put("GYD", Amount.valueOf(209.309162));
        rates.put("JMD", Amount.valueOf(157.327876));
        rates.put("LRD", Amount.valueOf(187.087675));
        rates.put("NAD", Amount.valueOf(18.694279));
        rates.put("SBD", Amount.valueOf(8.387551));
        rates.put("TTD", Amount.valueOf(6.786435));
        rates.put("CVE", Amount.valueOf(106.506379));
        rates.put("AWG", Amount.valueOf(1.802500));
        rates.put("BIF", Amount.valueOf(2975.071792));
        rates.put("XPF", Amount.valueOf(115.240317));
        rates.put("DJF", Amount.valueOf(179.118868));
        rates.put("GNF", Amount.valueOf(8695.036799));
        rates.put("RWF", Amount.valueOf(1397.001534));
        rates.put("HTG", Amount.valueOf(131.2856));
        rates.put("PYG", Amount.valueOf(7955.238298));
        rates.put("ANG", Amount.valueOf(1.803072));
        rates.put("PGK", Amount.valueOf(4.090601));
        rates.put("LAK", Amount.valueOf(21936.955224));
        rates.put("ISK", Amount.valueOf(140.320000));
        rates.put("MWK", Amount.valueOf(1744.146426));
        rates.put("ZMW", Amount.valueOf(28.239432));
        rates.put("AOA", Amount.valueOf(913.666667));
        rates.put("MMK", Amount.valueOf(2098.000000));
        rates.put("ALL", Amount.valueOf(94.707765));
        rates.put("HNL", Amount.valueOf(25.571580));
        rates.put("SLL", Amount.valueOf(20969.500000));
        rates.put("SZL", Amount.valueOf(18.688483));
        rates.put("LSL", Amount.valueOf(18.694099));
        rates.put("TMT", Amount.valueOf(3.510000));
        rates.put("BAM", Amount.valueOf(1.889151));
        rates.put("MZN", Amount.valueOf(63.899993));
        rates.put("ERN", Amount.valueOf(15.000000));
        rates.put("BTN", Amount.valueOf(86.211178));
        rates.put("TOP", Amount.valueOf(2.437340));
        rates.put("MOP", Amount.valueOf(8.012681));
        rates.put("CUP", Amount.valueOf(25.750000));
        rates.put("CUC", Amount.valueOf(1.0));
        rates.put("DOP", Amount.valueOf(61.557631));
        rates.put("UYU", Amount.valueOf(43.981123));
        // These codes carry exactly the GBP value, so converting between any of them and GBP gives
        // 1 through divideRates, since the instances differ.
        rates.put("FKP", Amount.valueOf(0.800747));
        rates.put("GIP", Amount.valueOf(0.800747));
        rates.put("GGP", Amount.valueOf(0.800747));
        rates.put("JEP", Amount.valueOf(0.800747));
        rates.put("IMP", Amount.valueOf(0.800747));
        rates.put("SHP", Amount.valueOf(0.800747));
        rates.put("SSP", Amount.valueOf(130.260000));
        rates.put("BWP", Amount.valueOf(13.865885));
        rates.put("GTQ", Amount.valueOf(7.723124));
        rates.put("IRR", Amount.valueOf(42087.500000));
        rates.put("OMR", Amount.valueOf(0.384968));
        rates.put("YER", Amount.valueOf(249.250004));
        rates.put("KHR", Amount.valueOf(4059.681479));
        rates.put("MVR", Amount.valueOf(15.450000));
        rates.put("MUR", Amount.valueOf(46.640005));
        rates.put("NPR", Amount.valueOf(137.196077));
        rates.put("LKR", Amount.valueOf(297.227744));
        rates.put("KES", Amount.valueOf(129.350000));
        rates.put("TZS", Amount.valueOf(2470.000000));
        rates.put("UGX", Amount.valueOf(3714.922010));
        rates.put("AFN", Amount.valueOf(71.409254));
        rates.put("PAB", Amount.valueOf(1.0));
        rates.put("ETB", Amount.valueOf(128.526802));
        rates.put("IQD", Amount.valueOf(1317.699360));
        rates.put("JOD", Amount.valueOf(0.709400));
        rates.put("LYD", Amount.valueOf(4.950303));
        rates.put("TND", Amount.valueOf(3.201615));
        rates.put("GEL", Amount.valueOf(2.815000));
        rates.put("SDG", Amount.valueOf(601.000000));
        rates.put("UZS", Amount.valueOf(13024.404616));
        rates.put("TJS", Amount.valueOf(10.934768));
        rates.put("BDT", Amount.valueOf(121.798450));
        rates.put("WST", Amount.valueOf(2.800000));
        rates.put("MNT", Amount.valueOf(3398.000000));
        rates.put("VUV", Amount.valueOf(118.722000));
        rates.put("KPW", Amount.valueOf(900.000000));
        rates.put("XOF", Amount.valueOf(633.466766));
        // All four metal factors are below 0.10, so XAG, XAU, XPT and XPD get ShortenMode.NEVER.
        rates.put("XAG", Amount.valueOf(0.03321222));
        rates.put("XAF", Amount.valueOf(633.466766));
        rates.put("XAU", Amount.valueOf(0.00037732));
        rates.put("XPT", Amount.valueOf(0.00104041));
        rates.put("XPD", Amount.valueOf(0.00108285));
        // 48.41 falls in the band from 5 up to 50 and gives MEDIUM; DOGE at 7.49 lands in the same
        // band.
        rates.put("BTS", Amount.valueOf(48.41224074070));
        rates.put("DASH", Amount.valueOf(0.01098428990));
        rates.put("DOGE", Amount.valueOf(7.49071919770));
        rates.put("EAC", Amount.valueOf(2867.98535556));
        rates.put("EMC", Amount.valueOf(1.21256486120));
        rates.put("FCT", Amount.valueOf(0.04266615110));
        rates.put("FTC", Amount.valueOf(22.44510278260));
        rates.put("LD", Amount.valueOf(320.000000));
        rates.put("NMC", Amount.valueOf(0.50597422780));
        rates.put("NVC", Amount.valueOf(0.38525176420));
        rates.put("PPC", Amount.valueOf(0.36643554610));
        rates.put("STR", Amount.valueOf(5.65857359310));
        rates.put("VTC", Amount.valueOf(0.46184009760));
        rates.put("XPM", Amount.valueOf(0.42983137800));
        rates.put("VES", Amount.valueOf(53.004033));
        rates.put("MGA", Amount.valueOf(4726.189485));
        rates.put("PRB", Amount.valueOf(16.300000));
        // Replaces the shared map and recomputes every registered currency from it.
        setRates(rates);
    }

    /**
     * Every currency is updated even after a change has been found, because updatePrecision is
     * called in the if condition on its own and nothing short-circuits it.
     */
    private static void notifyCurrenciesChanged() {
        boolean update = false;
        for (Currency2 currency : currencies.values()) {
            if (updatePrecision(currency)) {
                update = true;
            }
        }
        if (update) {
            AppSettings.fireEvent(AppSettings.Event.CURRENCIES_CHANGED);
        }
    }

    /**
     * Copies the code's factor onto the currency. If the shorten mode is still UNKNOWN, it also
     * derives one: below 0.10 NEVER, below 5 MINIMUM, below 50 MEDIUM, below 100 MAXIMUM,
     * otherwise still UNKNOWN. With the initRates values, BTC 0.0000104 gives NEVER, CHF 0.909
     * MINIMUM, UAH 42.54 MEDIUM, AFN 71.41 MAXIMUM and KRW 1455 UNKNOWN. Returns true when either
     * setter reports a change.
     */
    private static boolean updatePrecision(Currency2 currency) {
        if (rates.isEmpty()) {
            return false;
        }
        Amount rate = rates.get(currency.getIso());
        boolean update = false;
        if (!CommonUtils.isZero(rate)) {
            if (currency.setRate(rate)) {
                update = true;
            }

            // A mode other than UNKNOWN is kept even if a later factor falls into another band.
            if (currency.getShortenMode() == Currency2.ShortenMode.UNKNOWN) {
                Currency2.ShortenMode mode = Currency2.ShortenMode.UNKNOWN;
                double value = rate.doubleValue();
                if (value < 0.10) {
                    mode = Currency2.ShortenMode.NEVER;
                } else if (value < 5) {
                    mode = Currency2.ShortenMode.MINIMUM;
                } else if (value < 50) {
                    mode = Currency2.ShortenMode.MEDIUM;
                } else if (value < 100) {
                    mode = Currency2.ShortenMode.MAXIMUM;
                }
                if (currency.setShortenMode(mode)) {
                    update = true;
                }
            }
        }
        return update;
    }

    /**
     * The map is stored as given, not copied. Later edits the caller makes to it show up in
     * lookups but reach the currencies only at the next notifyCurrenciesChanged.
     */
    static void setRates(HashMap<String, Amount> rates) {
        CurrencyUtils.rates = rates;
        notifyCurrenciesChanged();
    }

    /**
     * Called by the observer on PARAMS_CURRENCY_FORMAT.
     */
    static void resetFormatting() {
        clearFormatCache();
    }

    /**
     * Called by the observer for added or changed accounts and categories.
     */
    static void onCurrencyChanged(Currency2 currency) {
        registerCurrency(currency);
    }

    /**
     * Multiplies the rate by a plain double; a rate of 2 scaled by 0.5 gives 1.
     */
    public static Amount scaleRate(Amount rate, double scale) {
        return rate.multiply(scale);
    }

    /**
     * Multiplies the amount by getRate(dest, src). With the initRates values, 100 EUR converted to
     * GBP gives 100 × (0.800747 / 0.965714) ≈ 82.92. Passing the same instance for both currencies
     * multiplies the amount by 1.
     */
    public static Amount convertAmount(Amount amount, Currency2 srcCurrency, Currency2 destCurrency, long date) {
        Amount rate = getRate(destCurrency, srcCurrency, date);
        return amount.multiply(rate.doubleValue());
    }

    /**
     * For an unknown id, the given instance itself is stored in both maps and sized from the
     * current rates, and the call always reports a change. For a known id, only symbol and
     * rounding are copied onto the stored instance. The event then carries the stored instance and
     * fires only if one of the two changed. In both paths setEventsEnabled(false) comes before the
     * maps change, and setEventsEnabled(true) comes before CURRENCY_CHANGED fires.
     */
    static boolean addCurrency(Currency2 currency, Long tranId) {
        // The instance already stored under this id, if any.
        Currency2 copy = currencies.get(currency.getId());
        boolean changed = false;
        TypefaceManager.setEventsEnabled(false);
        if (copy == null) {
            currencies.put(currency.getId(), currency);
            pendingCurrencies.put(currency.getId(), currency);
            // The return value is not needed here because a new currency always counts as changed.
            updatePrecision(currency);
            TypefaceManager.setEventsEnabled(true);
            changed = true;
            AppSettings.fireEventWithData(AppSettings.Event.CURRENCY_CHANGED, currency, tranId);
        } else {
            // The |= operator evaluates both setters even when the first one already returned
            // true, so symbol and rounding are always both copied.
            changed |= copy.setSymbol(currency.getSymbol());
            changed |= copy.setRounding(currency.getRounding());
            TypefaceManager.setEventsEnabled(true);
            if (changed) {
                AppSettings.fireEventWithData(AppSettings.Event.CURRENCY_CHANGED, copy, tranId);
            }
        }
        return changed;
    }

    /**
     * Scans the registry in HashMap order. If several entries share ISO code, symbol and rounding,
     * which one comes back is unspecified. Returns null when nothing matches.
     */
    static Currency2 findEquivalent(Currency2 currency) {
        for (Currency2 pair : currencies.values()) {
            if (isSameCurrency(currency, pair)) {
                return pair;
            }
        }
        return null;
    }

    /**
     * Formats with the currency's plain format. Shortening, meaning whole-number output, applies
     * only when requested and the mode is MEDIUM, MAXIMUM or UNKNOWN. Currencies in NEVER or
     * MINIMUM keep their fraction digits for fractional values.
     */
    public static String formatSymbolAmount(Currency2 currency, Amount amount, boolean shortened) {
        Currency2.ShortenMode shortenMode = currency.getShortenMode();
        return formatNumber(currency.getPlainFormat(), amount, shortened && shortenMode != Currency2.ShortenMode.NEVER && shortenMode != Currency2.ShortenMode.MINIMUM, true);
    }

    /**
     * Follows the same shortening rule as formatSymbolAmount, but uses the currency's negative
     * format.
     */
    public static String formatCodeAmount(Currency2 currency, Amount amount, boolean shortened) {
        Currency2.ShortenMode shortenMode = currency.getShortenMode();
        return formatNumber(currency.getNegativeFormat(), amount, shortened && shortenMode != Currency2.ShortenMode.NEVER && shortenMode != Currency2.ShortenMode.MINIMUM, true);
    }

    /**
     * Follows the same shortening rule, with the format the currency supplies for the given
     * pattern.
     */
    public static String formatWithPattern(CurrencyPattern pattern, Currency2 currency, Amount amount, boolean shortened) {
        Currency2.ShortenMode shortenMode = currency.getShortenMode();
        return formatNumber(currency.getFormat(pattern, true), amount, shortened && shortenMode != Currency2.ShortenMode.NEVER && shortenMode != Currency2.ShortenMode.MINIMUM, true);
    }

    /**
     * Formats through one cached format shared by all currencies. The session pattern's BETWEEN
     * and PARENTHESES variants map to the AFTER pattern with the same separators; BEFORE and AFTER
     * patterns, and other values the switch does not list, are used as they are. The minimum
     * fraction digits is 0, so trailing zeros drop out: with 2 rounding digits, 12.5 gives "12.5"
     * and 12.0 gives "12".
     */
    public static String formatPlain(Currency2 currency, Amount amount) {
        if (cachedFormat == null) {
            CurrencyPattern pattern = AppFlow.getSession().getCurrencyPattern();
            switch (pattern) {
                case BETWEEN_COMMA_PERIOD:
                case PARENTHESES_COMMA_PERIOD: {
                    pattern = CurrencyPattern.AFTER_COMMA_PERIOD;
                    break;
                }
                case BETWEEN_COMMA_PERIOD_2: {
                    pattern = CurrencyPattern.AFTER_COMMA_PERIOD_2;
                    break;
                }
                case BETWEEN_SPACE_PERIOD:
                case PARENTHESES_SPACE_PERIOD: {
                    pattern = CurrencyPattern.AFTER_SPACE_PERIOD;
                    break;
                }
                case BETWEEN_PERIOD_COMMA:
                case PARENTHESES_PERIOD_COMMA: {
                    pattern = CurrencyPattern.AFTER_PERIOD_COMMA;
                    break;
                }
                case BETWEEN_SPACE_COMMA:
                case PARENTHESES_SPACE_COMMA: {
                    pattern = CurrencyPattern.AFTER_SPACE_COMMA;
                    break;
                }
            }
            cachedFormat = Currency2.createFormat(pattern, true, false, null, null);
            cachedFormat.setMinimumFractionDigits(0);
        }
        // A null amount prints as 0.
        double value = amount == null ? 0 : amount.doubleValue();
        if (currency != null) {
            // The currency's rounding digits cap the fraction for this call only. The previous
            // maximum is restored afterwards, so a later call with a null currency still sees the
            // format's own value.
            int fractionDigits = currency.getRoundingDigits();
            int backup = cachedFormat.getMaximumFractionDigits();
            cachedFormat.setMaximumFractionDigits(fractionDigits);
            String result = cachedFormat.format(value);
            cachedFormat.setMaximumFractionDigits(backup);
            return result;
        } else {
            return cachedFormat.format(value);
        }
    }

    /**
     * Formats directly only when not shortening and the value has a fractional part. In every
     * other case, fraction digits are set to 0 for the call: 12.0 prints without decimals even
     * when not shortening, and a shortened 1234.56 prints as a whole number rounded by the format.
     * Afterwards both minimum and maximum are set to the earlier maximum. The format is a cached
     * instance changed in place, so nothing else may use it between these steps.
     */
    private static String formatNumber(NumberFormat format, Amount number, boolean shorten, boolean useGrouping) {
        double value = number == null ? 0 : number.doubleValue();
        // Math.rint returns the value unchanged only for whole numbers, so this condition singles
        // out fractional values.
        if (!shorten && value != Math.rint(value)) {
            return format.format(value);
        }
        int backup = format.getMaximumFractionDigits();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        String result = format.format(value);
        format.setMinimumFractionDigits(backup);
        format.setMaximumFractionDigits(backup);
        return result;
    }

    /**
     * Uses the currency's compact format, or its alt format for a zero amount when the mode is
     * MEDIUM or MAXIMUM. Shortening happens only for those two modes; for NEVER, MINIMUM and
     * UNKNOWN the shorten flag has no effect here, unlike formatSymbolAmount, which also shortens
     * UNKNOWN. Example: with shorten set, 1234.56 in MAXIMUM prints without a fraction, while
     * MINIMUM keeps it.
     */
    public static String formatPrimary(Currency2 currency, Amount number, boolean shorten) {
        Currency2.ShortenMode shortenMode = currency.getShortenMode();
        boolean short2 = shortenMode == Currency2.ShortenMode.MAXIMUM || shortenMode == Currency2.ShortenMode.MEDIUM;
        NumberFormat format = null;
        if (short2 && CommonUtils.isZero(number)) {
            format = currency.getAltFormat();
        } else {
            format = currency.getCompactFormat();
        }
        return formatNumber(format, number, shorten && short2, short2);
    }

    /**
     * Chooses formats like formatPrimary, except that non-zero amounts use the currency's
     * parentheses format.
     */
    public static String formatSecondary(Currency2 currency, Amount number, boolean shorten) {
        Currency2.ShortenMode shortenMode = currency.getShortenMode();
        boolean short2 = shortenMode == Currency2.ShortenMode.MAXIMUM || shortenMode == Currency2.ShortenMode.MEDIUM;
        NumberFormat format = null;
        if (short2 && CommonUtils.isZero(number)) {
            format = currency.getAltFormat();
        } else {
            format = currency.getParenthesesFormat();
        }
        return formatNumber(format, number, shorten && short2, short2);
    }

    /**
     * Returns a new list each call holding every registered currency with exactly this ISO code,
     * sorted by CURRENCY_ORDER so the shortest symbol comes first. The list is empty when nothing
     * matches.
     */
    public static ArrayList<Currency2> getCurrenciesByCode(String code) {
        ArrayList<Currency2> result = new ArrayList<>();
        for (Currency2 currency : currencies.values()) {
            if (TextUtils.equals(code, currency.getIso())) {
                result.add(currency);
            }
        }

        Collections.sort(result, CURRENCY_ORDER);
        return result;
    }

    /**
     * Returns the live map rather than a copy, so a caller's additions or removals change the
     * registry's pending set directly.
     */
    static HashMap<Long, Currency2> getPendingCurrencies() {
        return pendingCurrencies;
    }

    /**
     * Builds display groups keyed 0 (major codes plus the device's default code), 1 (other), 2
     * (crypto), 3 (precious metals) and, only when includeAll is true, 4 (currencies in use). Each
     * group is a TreeSet on CURRENCY_ORDER, so it comes out sorted and collapses currencies that
     * tie on name and symbol. Group 4 takes the currencies of accounts and categories, then those
     * of recent transactions whose codes were not yet present.
     */
    public static HashMap<Integer, Set<Currency2>> getCurrencyGroups(boolean includeAll) {
        Set<Currency2> allGroup = new TreeSet<>(CURRENCY_ORDER);
        Set<Currency2> additionalGroup = new TreeSet<>(CURRENCY_ORDER);
        String defaultIso = defaultCurrencyCode();
        HashMap<Integer, Set<Currency2>> result = new HashMap<>();
        if (includeAll) {
            for (Account2 account : AccountManager.getAccounts()) {
                allGroup.add(account.getCurrency());
            }
            for (Account2 category : CategoryRegistry.getAllValues()) {
                allGroup.add(category.getCurrency());
            }

            // Forty days in milliseconds. The l suffixes keep the product in long, because
            // 86,400,000 × 40 = 3,456,000,000 is larger than the int maximum of 2,147,483,647. A
            // transaction dated exactly at the limit is excluded by the strict comparison below.
            long limit = DateUtils.now() - 86400000l * 40l;
            // TransactionEditor.timeOrder fixes the order of visits, which decides which of two
            // same-code currencies from transactions enters group 4 first. Transactions that
            // compare equal under it are kept only once.
            TreeSet<Transaction> transactions = new TreeSet<>(TransactionEditor.timeOrder);
            for (Transaction tran : TransactionEditor.getAllTransactions()) {
                if (!tran.isTemplate() && tran.getDate() > limit) {
                    transactions.add(tran);
                }
            }
            for (Transaction tran : transactions) {
                // Two passes per transaction: i == 0 reads the source currency and i == 1 the
                // transaction currency.
                for (int i = 0; i < 2; i++) {
                    Currency2 currency = null;
                    if (i == 0) {
                        currency = TransactionEditor.getSourceCurrency(tran);
                    } else {
                        currency = TransactionEditor.getTransactionCurrency(tran);
                    }
                    // contains goes through CURRENCY_ORDER, so this matches on name and symbol.
                    // The loop below then also rejects a currency whose ISO code is already
                    // present under another symbol.
                    if (!allGroup.contains(currency)) {
                        boolean exists = false;
                        for (Currency2 expensive : allGroup) {
                            if (TextUtils.equals(expensive.getIso(), currency.getIso())) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            allGroup.add(currency);
                            // additionalGroup records the codes that came only from transactions,
                            // which the filter below lets back into groups 0 to 3.
                            additionalGroup.add(currency);
                        }
                    }
                }
            }
            // Key 4 exists only when includeAll is true.
            result.put(4, allGroup);
        }

        Set<Currency2> cheapGroup = new TreeSet<>(CURRENCY_ORDER);
        Set<Currency2> cryptoGroup = new TreeSet<>(CURRENCY_ORDER);
        Set<Currency2> preciousGroup = new TreeSet<>(CURRENCY_ORDER);
        Set<Currency2> otherGroup = new TreeSet<>(CURRENCY_ORDER);

        // Each registered currency goes to at most one of groups 0 to 3. With includeAll false, no
        // currency is filtered out.
        for (Currency2 currency : currencies.values()) {
            boolean allow = true;

            // Codes already listed in group 4 are skipped, unless they were added there from recent transactions.
            if (includeAll) {
                for (Currency2 selected : allGroup) {
                    if (TextUtils.equals(selected.getIso(), currency.getIso())) {
                        allow = false;
                        break;
                    }
                }
                // Example: with an account in EUR and a recent transaction in JPY, EUR is absent
                // from group 0 while JPY appears in both group 4 and group 0.
                if (!allow) {
                    for (Currency2 selected : additionalGroup) {
                        if (TextUtils.equals(selected.getIso(), currency.getIso())) {
                            allow = true;
                            break;
                        }
                    }
                }
            }
            if (!allow) {
                continue;
            }

            // Tests run in order: major list or default code, then crypto, then metals, and
            // anything else goes to group 1. The default code joins group 0 even when it is in
            // none of the lists.
            if (ViewStyles.indexOfString(MAJOR_CODES, currency.getIso()) != -1 || TextUtils.equals(defaultIso, currency.getIso())) {
                cheapGroup.add(currency);
            } else if (ViewStyles.indexOfString(CRYPTO_CODES, currency.getIso()) != -1) {
                cryptoGroup.add(currency);
            } else if (ViewStyles.indexOfString(PRECIOUS_METAL_CODES, currency.getIso()) != -1) {
                preciousGroup.add(currency);
            } else {
                otherGroup.add(currency);
            }
        }
        // Keys 0 to 3 are always present, possibly with empty sets.
        result.put(0, cheapGroup);
        result.put(1, otherGroup);
        result.put(2, cryptoGroup);
        result.put(3, preciousGroup);
        return result;
    }

    /**
     * A null id gives null; an unknown id also gives null from HashMap.get.
     */
    public static Currency2 getCurrencyById(Long id) {
        if (id == null) {
            return null;
        } else {
            return currencies.get(id);
        }
    }

    /**
     * Looks up the string resource named "currency_iso_" plus the lowercased code (for "EUR",
     * currency_iso_eur) through Resources.getIdentifier, and caches the result by currency id. The
     * resource depends only on the code, so every symbol variant of a code gets the same name.
     */
    public static String getLocalizedName(Currency2 currency) {
        String result = localizedNames.get(currency.getId());
        if (result != null) {
            return result;
        }

        Context context = AppUtils.getContext();
        String resName = "currency_iso_" + currency.getIso().toLowerCase();

        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(resName, "string", context.getPackageName());
        result = AppUtils.getStringOrNull(resourceId);
        localizedNames.put(currency.getId(), result);
        return result;
    }

    /**
     * Returns the ALL account's currency when that account exists, otherwise defaultCurrency(),
     * which can itself be null.
     */
    public static Currency2 getSelectedCurrency() {
        Account2 account = AccountManager.getAllAccount();
        if (account != null) {
            return account.getCurrency();
        }
        return CurrencyUtils.defaultCurrency();
    }

    /**
     * The result is the destination factor divided by the source factor: destination GBP 0.800747
     * and source EUR 0.965714 give ≈ 0.8292. Only the very same instance short-circuits to ONE.
     * Two different instances of one code, such as USD "$" and USD "USD", both hold 1.0 and divide
     * to 1.
     */
    public static Amount getRate(Currency2 dstCurrency, Currency2 srcCurrency, long date) {
        if (srcCurrency == dstCurrency) {
            return CommonUtils.ONE;
        }
        Amount srcRate = srcCurrency.getRate(),
                dstRate = dstCurrency.getRate();
        return divideRates(dstRate, srcRate);
    }

    /**
     * A zero denominator returns ZERO instead of dividing, so a source currency whose factor is
     * zero converts every amount to 0.
     */
    public static Amount divideRates(Amount numerator, Amount denominator) {
        return CommonUtils.isZero(denominator) ? CommonUtils.ZERO : numerator.divide(denominator.doubleValue(), 8);
    }

    /**
     * Returns the first account currency with the same ISO code, then the first category currency
     * with it, and otherwise the argument itself. The match is by code only, so the result's
     * symbol may differ from the argument's.
     */
    static Currency2 getPreferredCurrency(Currency2 currency) {
        for (Account2 account : AccountManager.getAccounts()) {
            Currency2 pair = account.getCurrency();
            if (TextUtils.equals(pair.getIso(), currency.getIso())) {
                return pair;
            }
        }
        for (Account2 category : CategoryRegistry.getAllValues()) {
            Currency2 pair = category.getCurrency();
            if (TextUtils.equals(pair.getIso(), currency.getIso())) {
                return pair;
            }
        }
        return currency;
    }

    /**
     * Every value other than COMMA, including PERIOD, maps to ".".
     */
    static String separatorToString(DecimalSeparator decimalSymbol) {
        switch (decimalSymbol) {
            case COMMA:
                return ",";
            default:
                return ".";
        }
    }

    /**
     * The last word of the session pattern's name is its decimal separator: BEFORE_SPACE_COMMA
     * gives "," and AFTER_COMMA_PERIOD_2 gives ".". All 19 patterns are listed, 11 going to period
     * and 8 to comma.
     */
    public static String getDecimalSeparator() {
        DecimalSeparator decimalSymbol = null;
        switch (AppFlow.getSession().getCurrencyPattern()) {
            case AFTER_COMMA_PERIOD:
            case AFTER_COMMA_PERIOD_2:
            case AFTER_SPACE_PERIOD:
            case BEFORE_COMMA_PERIOD:
            case BEFORE_COMMA_PERIOD_2:
            case BEFORE_SPACE_PERIOD:
            case BETWEEN_COMMA_PERIOD:
            case BETWEEN_COMMA_PERIOD_2:
            case BETWEEN_SPACE_PERIOD:
            case PARENTHESES_COMMA_PERIOD:
            case PARENTHESES_SPACE_PERIOD:
                decimalSymbol = DecimalSeparator.PERIOD;
                break;
            case AFTER_PERIOD_COMMA:
            case AFTER_SPACE_COMMA:
            case BEFORE_PERIOD_COMMA:
            case BEFORE_SPACE_COMMA:
            case BETWEEN_PERIOD_COMMA:
            case BETWEEN_SPACE_COMMA:
            case PARENTHESES_PERIOD_COMMA:
            case PARENTHESES_SPACE_COMMA:
                decimalSymbol = DecimalSeparator.COMMA;
                break;
        }
        return separatorToString(decimalSymbol);
    }

    /**
     * Builds a new list of built-in currencies, often several per code with different symbols,
     * each taking the next id from nextId. Ids follow list order, so inserting or removing an
     * entry shifts the ids of every later entry and changes which stored ids reloadCurrencies
     * overwrites. Entries for one code need not be next to each other. Rounding is BASIC_10 for
     * VND; BASIC_1000 for BHD, KWD, OMR, IQD, LYD and TND; BASIC_100000000 for BTC; BASIC_1000000
     * for the metals and every other built-in crypto code; BASIC_NONE for VUV; and BASIC_100 for
     * the rest.
     */
    private static ArrayList<Currency2> createDefaultCurrencies() {
        // This local list hides the static currencies map of the same name. It is returned to
        // reloadCurrencies, which puts each entry into that map.
        ArrayList<Currency2> currencies = new ArrayList<>();
        // AUD has two symbols here plus "AUD" later. CURRENCY_ORDER ranks "$" before "A$", so
        // getCurrenciesByCode("AUD") lists this entry first.
        currencies.add(createCurrency("AUD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AUD", "A$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("EUR", "\u20ac", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BGN", "\u043b\u0432", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BOB", "Bs", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BOB", "Bs.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BRL", "R$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GBP", "\u00a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("HUF", "Ft", Currency2.BasicRounding.BASIC_100));
        // VND is the only code here with BASIC_10; its code-as-symbol entry further down uses it
        // too.
        currencies.add(createCurrency("VND", "\u20ab", Currency2.BasicRounding.BASIC_10));
        currencies.add(createCurrency("HKD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("HKD", "HK$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("DKK", "kr.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("EGP", "\u062c.\u0645", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("EGP", "E\u00a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ILS", "\u20aa", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("INR", "\u20b9", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("IDR", "Rp", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KZT", "\u20b8", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CAD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CAD", "C$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("QAR", "\u0631.\u0642", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("QAR", "QR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("COP", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("COP", "COL$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CRC", "\u20a1", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LBP", "\u0644.\u0644", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CHF", "\u20a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CHF", "Fr", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CHF", "SFr", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MYR", "RM", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MAD", "\u062f.\u0645.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MXN", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MXN", "Mex$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NGN", "\u20a6", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NZD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NZD", "NZ$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NOK", "kr", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AED", "\u062f.\u0625", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PKR", "\u20a8", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PEN", "S/.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PLN", "z\u0142", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KRW", "\u20a9", Currency2.BasicRounding.BASIC_100));
        // RUB has three symbols here and "RUB" further down. The single-character one sorts first
        // because CURRENCY_ORDER compares length before text.
        currencies.add(createCurrency("RUB", "\u20bd", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("RUB", "\u0440.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("RUB", "\u0440\u0443\u0431.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("RON", "lei", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SAR", "\u0631.\u0633", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SAR", "SR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SGD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SGD", "S$", Currency2.BasicRounding.BASIC_100));
        // For USD, "$" sorts first, then "US$", then "USD", so this entry is what defaultCurrency
        // returns for a US locale.
        currencies.add(createCurrency("USD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("USD", "US$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("THB", "\u0e3f", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TWD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TWD", "NT$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TRY", "\u20ba", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("UAH", "\u20b4", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PHP", "\u20b1", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("HRK", "kn", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CZK", "K\u010d", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CLP", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CLP", "CLP$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SEK", "kr", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ZAR", "R", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("JPY", "\u00a5", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CNY", "\u00a5", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CNY", "\u5143", Currency2.BasicRounding.BASIC_100));
        // The codes given BASIC_1000 here and below keep that rounding in both their symbol and
        // code-as-symbol entries.
        currencies.add(createCurrency("BHD", ".\u062f.\u0628", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("BHD", "BD", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("KWD", "\u062f.\u0643", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("KWD", "K.D.", Currency2.BasicRounding.BASIC_1000));
        // BTC has the finest rounding in the list. Its factor in initRates is below 0.10, so its
        // mode becomes NEVER.
        currencies.add(createCurrency("BTC", "\u0243", Currency2.BasicRounding.BASIC_100000000));
        currencies.add(createCurrency("BYN", "\u0440.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BYN", "\u0440\u0443\u0431.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BYN", "Br", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BYN", "BYN", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ARS", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ARS", "ARS", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AMD", "\u058f", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AMD", "\u0564\u0580.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AMD", "AMD", Currency2.BasicRounding.BASIC_100));
        // From here on, code-as-symbol entries follow for codes already listed with other symbols.
        // A three-letter code sorts after that code's one- and two-character symbols, but before
        // longer ones such as "Mex$".
        currencies.add(createCurrency("AUD", "AUD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("EUR", "EUR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BGN", "BGN", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BOB", "BOB", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BRL", "BRL", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GBP", "GBP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("HUF", "HUF", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("VND", "VND", Currency2.BasicRounding.BASIC_10));
        currencies.add(createCurrency("HKD", "HKD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("DKK", "DKK", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("EGP", "EGP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ILS", "ILS", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("INR", "INR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("IDR", "IDR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KZT", "KZT", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CAD", "CAD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("QAR", "QAR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("COP", "COP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CRC", "CRC", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LBP", "LBP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CHF", "CHF", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MYR", "MYR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MAD", "MAD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MXN", "MXN", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NGN", "NGN", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NZD", "NZD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NOK", "NOK", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AED", "AED", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PKR", "PKR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PEN", "PEN", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PLN", "PLN", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KRW", "KRW", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("RUB", "RUB", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("RON", "RON", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SAR", "SAR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SGD", "SGD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("USD", "USD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("THB", "THB", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TWD", "TWD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TRY", "TRY", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("UAH", "UAH", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PHP", "PHP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("HRK", "HRK", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CZK", "CZK", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CLP", "CLP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SEK", "SEK", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ZAR", "ZAR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("JPY", "JPY", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CNY", "CNY", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BHD", "BHD", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("KWD", "KWD", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("BTC", "BTC", Currency2.BasicRounding.BASIC_100000000));
        currencies.add(createCurrency("ETH", "\u039e", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("ETH", "ETH", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("LTC", "\u0141", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("LTC", "LTC", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("XRP", "XRP", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("NXT", "NXT", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("XMR", "\u0271", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("XMR", "XMR", Currency2.BasicRounding.BASIC_1000000));
        // From here each code's entries are grouped together, often with the code itself first.
        // Listing order affects only the ids; display order still comes from CURRENCY_ORDER.
        currencies.add(createCurrency("KGS", "\u0441", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KGS", "\u0441\u043e\u043c", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KGS", "KGS", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SYP", "SYP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SYP", "\u00a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SYP", "\u00a3S", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SYP", "LS", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AZN", "AZN", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AZN", "\u20bc", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MDL", "MDL", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MDL", "L", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MDL", "lei", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("VEF", "VEF", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("VEF", "Bs.F.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("VEF", "Bs.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GHS", "GHS", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GHS", "\u20b5", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GHS", "GH\u20b5", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GHS", "GH\u00a2", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NIO", "NIO", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NIO", "C$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("DZD", "DZD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("DZD", "\u062f.\u062c", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("DZD", "DA", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CDF", "CDF", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CDF", "Fr", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CDF", "FC", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("RSD", "RSD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("RSD", "\u0434\u0438\u043d.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("RSD", "din.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KYD", "KYD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KYD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KYD", "CI$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BZD", "BZD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BZD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BZD", "BZ$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GMD", "GMD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GMD", "D", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MKD", "MKD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MKD", "\u0434\u0435\u043d", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("STD", "STD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("STD", "Db", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("XCD", "XCD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("XCD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("XCD", "EC$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("FJD", "FJD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("FJD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("FJD", "FJ$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GYD", "GYD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GYD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GYD", "G$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GYD", "GY$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("JMD", "JMD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("JMD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("JMD", "J$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LRD", "LRD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LRD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LRD", "L$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LRD", "LD$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NAD", "NAD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NAD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NAD", "N$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SBD", "SBD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SBD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SBD", "SI$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TTD", "TTD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TTD", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TTD", "TT$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CVE", "CVE", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CVE", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CVE", "Esc", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AWG", "AWG", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AWG", "\u0192", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AWG", "Afl.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BIF", "BIF", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BIF", "Fr", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BIF", "FBu", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("XPF", "XPF", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("XPF", "\u20a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("XPF", "Fr", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("DJF", "DJF", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("DJF", "Fr", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("DJF", "Fdj", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GNF", "GNF", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GNF", "Fr", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GNF", "FG", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GNF", "GFr", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("RWF", "RWF", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("RWF", "RF", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("RWF", "R\u20a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("HTG", "HTG", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("HTG", "G", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PYG", "PYG", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PYG", "\u20b2", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ANG", "ANG", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ANG", "\u0192", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ANG", "NA\u0192", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ANG", "NAf", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PGK", "PGK", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PGK", "K", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LAK", "LAK", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LAK", "\u20ad", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LAK", "\u20adN", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ISK", "ISK", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ISK", "kr", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ISK", "\u00cdkr", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MWK", "MWK", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MWK", "MK", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ZMW", "ZMW", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ZMW", "ZK", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AOA", "AOA", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AOA", "Kz", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MMK", "MMK", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MMK", "K", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MMK", "Ks", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ALL", "ALL", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ALL", "L", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("HNL", "HNL", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("HNL", "L", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SLL", "SLL", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SLL", "Le", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SZL", "SZL", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SZL", "L", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SZL", "E", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LSL", "LSL", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LSL", "L", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LSL", "M", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TMT", "TMT", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TMT", "m", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TMT", "T", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BAM", "BAM", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BAM", "KM", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BAM", "pf", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MZN", "MZN", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MZN", "MT", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ERN", "ERN", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ERN", "Nfk", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ERN", "\u1293\u1255\u134b", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ERN", "\u0646\u0627\u0641\u0643\u0627", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BTN", "BTN", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BTN", "Nu.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TOP", "TOP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TOP", "T$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TOP", "PT", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MOP", "MOP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MOP", "P", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CUP", "CUP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CUP", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CUP", "$MN", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("CUP", "\u20b1", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("DOP", "DOP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("DOP", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("DOP", "RD$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("UYU", "UYU", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("UYU", "$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("UYU", "$U", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("FKP", "FKP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("FKP", "\u00a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("FKP", "FK\u00a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GIP", "GIP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GIP", "\u00a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GGP", "GGP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GGP", "\u00a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("JEP", "JEP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("JEP", "\u00a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("IMP", "IMP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("IMP", "\u00a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SHP", "SHP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SHP", "\u00a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SSP", "SSP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SSP", "\u00a3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BWP", "BWP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BWP", "P", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GTQ", "GTQ", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GTQ", "Q", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("IRR", "IRR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("IRR", "\ufdfc", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("OMR", "OMR", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("OMR", "\u0631.\u0639.", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("YER", "YER", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("YER", "\ufdfc", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KHR", "KHR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KHR", "\u17db", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MVR", "MVR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MVR", "Rf", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MVR", "MRf", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MVR", ".\u0783", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MUR", "MUR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MUR", "\u20a8", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NPR", "NPR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NPR", "\u0930\u0942", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("NPR", "Rs.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LKR", "LKR", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LKR", "\u0dbb\u0dd4", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LKR", "Rs", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KES", "KES", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KES", "KSh", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TZS", "TZS", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TZS", "TSh", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("UGX", "UGX", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("UGX", "USh", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AFN", "AFN", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AFN", "\u060b", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AFN", "Af", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("AFN", "Afs", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ETB", "ETB", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ETB", "Br", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("ETB", "\u1265\u122d", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("IQD", "IQD", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("IQD", "\u0639.\u062f", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("JOD", "JOD", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("JOD", "\u062f.\u0627", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("LYD", "LYD", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("LYD", "\u0644.\u062f", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("LYD", "LD", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("TND", "TND", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("TND", "\u062f.\u062a", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("TND", "DT", Currency2.BasicRounding.BASIC_1000));
        currencies.add(createCurrency("GEL", "GEL", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("GEL", "\u10da", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SDG", "SDG", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("SDG", "\u062c.\u0633.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("UZS", "UZS", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("UZS", "so\u2018m", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TJS", "TJS", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("TJS", "\u0405\u041c", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BDT", "BDT", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("BDT", "\u09f3", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("WST", "WST", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("WST", "T", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("WST", "WS$", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MNT", "MNT", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MNT", "\u20ae", Currency2.BasicRounding.BASIC_100));
        // VUV is the only code with BASIC_NONE.
        currencies.add(createCurrency("VUV", "VUV", Currency2.BasicRounding.BASIC_NONE));
        currencies.add(createCurrency("VUV", "Vt", Currency2.BasicRounding.BASIC_NONE));
        currencies.add(createCurrency("KPW", "KPW", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("KPW", "\u20a9", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("XOF", "XOF", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("XOF", "CFA", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("XOF", "Fr", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("XAF", "XAF", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("XAF", "FCFA", Currency2.BasicRounding.BASIC_100));
        // The metal codes land in group 3 of getCurrencyGroups. With initRates factors below 0.10
        // they also get ShortenMode.NEVER.
        currencies.add(createCurrency("XAG", "XAG", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("XAU", "XAU", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("XPT", "XPT", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("XPD", "XPD", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("BTS", "BTS", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("DASH", "DASH", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("DOGE", "DOGE", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("EAC", "EAC", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("EMC", "EMC", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("FCT", "FCT", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("FTC", "FTC", Currency2.BasicRounding.BASIC_1000000));
        // "LD" is in CRYPTO_CODES, so both LD entries go to group 2. The symbol "L$" is also used
        // by LRD, but its different localized name keeps the two apart in sorted sets.
        currencies.add(createCurrency("LD", "LD", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("LD", "L$", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("NMC", "NMC", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("NVC", "NVC", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("PPC", "PPC", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("STR", "STR", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("VTC", "VTC", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("XPM", "XPM", Currency2.BasicRounding.BASIC_1000000));
        currencies.add(createCurrency("VES", "VES", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("VES", "Bs.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("VES", "Bs.S.", Currency2.BasicRounding.BASIC_100));
        // A second BGN symbol added far from the first. It simply takes the next id, and
        // CURRENCY_ORDER ranks the two-character symbol ahead of this three-character one.
        currencies.add(createCurrency("BGN", "\u043b\u0432.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MGA", "MGA", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("MGA", "Ar", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PRB", "PRB", Currency2.BasicRounding.BASIC_100));
        // PRB has a factor of 16.3 in initRates, which falls in the MEDIUM band, so PRB amounts
        // can be shortened by formatPrimary and formatSecondary.
        currencies.add(createCurrency("PRB", "RUP", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PRB", "\u0440\u0443\u0431.", Currency2.BasicRounding.BASIC_100));
        currencies.add(createCurrency("PRB", "\u0440.", Currency2.BasicRounding.BASIC_100));
        // The list order returned here is the id order that reloadCurrencies relies on, so new
        // entries belong at the end to keep earlier ids stable.
        return currencies;
    }

}
