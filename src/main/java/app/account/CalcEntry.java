/*
 * Runs a calculator keypad for entering amounts. onKey turns each key press into edits of three
 * strings: the typed entry, the left operand held as accumulator while an operator is pending, and
 * that operator. refreshDisplay then rebuilds the display text and the parsed result and tells the
 * listener. load must run before any display work, because it supplies the currency settings that
 * formatEntry uses and sets the precision. The sign can live in the entry text or, after load with
 * a negative hint, in a separate flag.
 */
package app.account;

import android.text.TextUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import app.account.Amount;

public class CalcEntry {

    /**
     * In onKey only digit, point, operator, sign and clear keys change state; DATE, MAGIC, APPLY
     * and CURRENCY are ignored there.
     */
    public enum Key {
        MATH_0,
        MATH_1,
        MATH_2,
        MATH_3,
        MATH_4,
        MATH_5,
        MATH_6,
        MATH_7,
        MATH_8,
        MATH_9,
        MATH_POINT,
        MATH_ADD,
        MATH_SUB,
        MATH_DIV,
        MATH_MUL,
        MATH_RES,
        MATH_SIGN,
        CLEAR,
        DATE,
        MAGIC,
        APPLY,
        CURRENCY;

        public String describe() {
            switch (this) {
                case MATH_0:
                    return "Digit 0";
                case MATH_1:
                    return "Digit 1";
                case MATH_2:
                    return "Digit 2";
                case MATH_3:
                    return "Digit 3";
                case MATH_4:
                    return "Digit 4";
                case MATH_5:
                    return "Digit 5";
                case MATH_6:
                    return "Digit 6";
                case MATH_7:
                    return "Digit 7";
                case MATH_8:
                    return "Digit 8";
                case MATH_9:
                    return "Digit 9";
                case MATH_POINT:
                    return "Comma";
                case MATH_SUB:
                    return "Subtract";
                case MATH_ADD:
                    return "Add";
                case MATH_DIV:
                    return "Divide";
                case MATH_MUL:
                    return "Multiply";
                case MATH_RES:
                    return "Result";
                case CLEAR:
                    return "Clear";
                case DATE:
                    return "Date";
                case MAGIC:
                    return "Assistant";
                case APPLY:
                    return "Apply";
                case MATH_SIGN:
                    return "Sign";
                case CURRENCY:
                    return "Currency";
            }
            // Every constant returns inside the switch, so this throw is reached only if a
            // constant has no case.
            throw new IncompatibleClassChangeError();
        }
    }

    interface Listener {
        void onChanged();
    }

    private Currency2 settings;
    private Listener listener;

    /**
     * Fraction digits used by the entry-length check and by computed results: the currency's
     * rounding digits plus two, set by load.
     */
    private int precision;
    /**
     * Null means the sign is written in the entry text; non-null means the entry holds a magnitude
     * and this flag holds the sign.
     */
    private Boolean negative;
    /**
     * Left operand as text while pendingOp is set; an empty string is read as zero when computing.
     */
    private String accumulator = "";
    private String entry = "";
    private String display = "";

    /**
     * Only ever add, subtract, divide or multiply, because equals either computes or is ignored
     * and never becomes pending.
     */
    private Key pendingOp = null;
    private Amount result = CommonUtils.ZERO;

    CalcEntry(Listener listener) {
        this.listener = listener;
    }

    private static String keyToSymbol(Key key) {
        switch (key) {
            case MATH_0:
                return "0";
            case MATH_1:
                return "1";
            case MATH_2:
                return "2";
            case MATH_3:
                return "3";
            case MATH_4:
                return "4";
            case MATH_5:
                return "5";
            case MATH_6:
                return "6";
            case MATH_7:
                return "7";
            case MATH_8:
                return "8";
            case MATH_9:
                return "9";
            case MATH_POINT:
                return ".";
            case MATH_ADD:
                return "+";
            case MATH_SUB:
                return AppFlow.EN_DASH.toString();
            case MATH_DIV:
                return "\u00F7";
            case MATH_MUL:
                return "\u00D7";
            case MATH_RES:
                return "=";
            case MATH_SIGN:
                return "\u00B1";
        }
        // Clear and the non-math keys have no symbol; callers pass only digit and operator keys
        // here.
        return null;
    }

    private static NumberFormat cachedFormat;

    private static NumberFormat buildFormat(int precision) {
        // Built once and shared by all instances, so the precision argument matters only on the
        // first build until load or refresh clears the cache. With precision 4 the pattern is
        // "#0.####;-#", and DOWN truncates 1.23456 to "1.2345".
        if (cachedFormat == null) {
            DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(new Locale("en", "US"));
            formatSymbols.setDecimalSeparator('.');
            formatSymbols.setGroupingSeparator('\0');
            String zero = "";
            for (int i = 0; i < precision; i++)
                zero += "#";
            cachedFormat = new DecimalFormat("#0." + zero + ";-#", formatSymbols);
            cachedFormat.setRoundingMode(RoundingMode.DOWN);
        }
        return cachedFormat;
    }

    private static String formatPlain(Amount value, int precision) {
        return buildFormat(precision).format(value.toNumber());
    }

    private static String formatRounded(Amount value, int precision) {
        NumberFormat formatter = buildFormat(precision);
        int currentPrecision = formatter.getMaximumFractionDigits();
        RoundingMode currentMode = formatter.getRoundingMode();
        // Switches the shared format to HALF_UP for this call and then restores it, so formatPlain
        // keeps truncating; 2.34567 at precision 4 gives "2.3457".
        formatter.setMaximumFractionDigits(precision);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        String result = formatter.format(value.toNumber());
        formatter.setMaximumFractionDigits(currentPrecision);
        formatter.setRoundingMode(currentMode);
        return result;
    }

    private static boolean isOperatorKey(Key key) {
        switch (key) {
            case MATH_ADD:
            case MATH_SUB:
            case MATH_DIV:
            case MATH_MUL:
            case MATH_RES:
                return true;
        }
        return false;
    }

    private static boolean isDigitKey(Key key) {
        switch (key) {
            case MATH_0:
            case MATH_1:
            case MATH_2:
            case MATH_3:
            case MATH_4:
            case MATH_5:
            case MATH_6:
            case MATH_7:
            case MATH_8:
            case MATH_9:
            case MATH_POINT:
                return true;
        }
        return false;
    }

    // Keeps only digits, the point and a plain minus sign
    private String sanitize(String str) {
        String cleanDigit = "01234567890.-";
        if (TextUtils.isEmpty(str))
            return "";
        int length = str.length();
        StringBuilder semiClean = new StringBuilder("");
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            // The en dash used for subtraction on screen becomes '-' so that Amount.parse sees a
            // minus, e.g. "–5" gives "-5".
            if (c == AppFlow.EN_DASH)
                c = '-';
            else if (c == '.') {
                semiClean.append('.');
                continue;
            }
            if (cleanDigit.indexOf(c) == -1)
                continue;
            semiClean.append(c);
        }
        return semiClean.toString();
    }

    public Key getPendingOp() {
        return pendingOp;
    }

    public String getDisplayText() {
        // With nothing to show, a zero formatted through the currency settings stands in.
        return (isDisplayEmpty()) ? formatEntry("0") : display;
    }

    public Amount getValue() {
        return result;
    }

    public boolean isDisplayEmpty() {
        return TextUtils.isEmpty(display);
    }

    public boolean isNegative() {
        // Without the flag, the sign comes from the parsed result.
        if (negative != null)
            return negative;
        return CommonUtils.isNegative(getValue());
    }

    private void refreshDisplay(boolean notify) {
        // While an operator waits, result holds only the accumulator; the entry is shown after the
        // symbol but counts only once computed. Accumulator "12", add and entry "3" display as the
        // formatted "12", "+" and "3", with result 12.
        if (pendingOp != null) {
            result = parseValue(accumulator);
            display = formatEntry(accumulator) + " " + keyToSymbol(pendingOp);
            if (!TextUtils.isEmpty(entry))
                display += " " + formatEntry(entry);
        } else {
            // Denormalize to regular sign
            if (negative != null && !TextUtils.isEmpty(entry) && entry.charAt(0) == '-') {
                // In flag mode a leading minus, such as a negative computed result, moves into the
                // flag: flag false with entry "-3" becomes flag true with entry "3".
                entry = entry.substring(1, entry.length());
                negative = !negative;
            }

            // Reformat display
            display = formatEntry(entry);

            result = parseValue(((negative != null) && negative) ? "-" + entry : entry);
        }

        if (notify)
            notifyListener();
    }

    void notifyListener() {
        if (listener != null)
            listener.onChanged();
    }

    public void onKey(Key key) {
        String clean;
        if (key == Key.MATH_SIGN) {

            // In flag mode the sign key only flips the flag, whatever else is pending.
            if (negative != null) {
                negative = !negative;
            } else if (pendingOp == null) {

                // An empty or "0" entry has no sign to toggle, so the press is ignored without a
                // refresh.
                if (TextUtils.isEmpty(entry) || TextUtils.equals(entry, "0"))
                    return;

                if (entry.charAt(0) == '-')
                    entry = entry.substring(1, entry.length());
                else
                    entry = "-" + entry;

            } else {

                // With an operator pending the sign applies to the operation: add and subtract
                // swap, so "5 +" then sign becomes "5 –".
                switch (pendingOp) {

                    case MATH_ADD:
                        pendingOp = Key.MATH_SUB;
                        break;

                    case MATH_SUB:
                        pendingOp = Key.MATH_ADD;
                        break;

                    case MATH_MUL:
                    case MATH_DIV:

                        // For multiply and divide, the accumulator's sign is toggled instead,
                        // unless it is empty or "0".
                        if (TextUtils.isEmpty(accumulator) || TextUtils.equals(accumulator, "0"))
                            return;

                        // Toggle sign on the accumulator
                        if (accumulator.charAt(0) == '-')
                            accumulator = accumulator.substring(1, accumulator.length());
                        else
                            accumulator = "-" + accumulator;

                        break;

                    default:
                        return;
                }
            }

        } else if (isOperatorKey(key)) {

            // Equals always goes on; other operators need a typed entry, otherwise they only
            // replace the pending operator below. When a first operator moves the entry into the
            // accumulator, an entry of "0" followed by subtract leaves the accumulator empty, so
            // the next number is read as negative.
            if ((key == Key.MATH_RES) || !TextUtils.isEmpty(entry)) {

                // Start a new operation if none is pending
                if ((key != Key.MATH_RES) && (pendingOp == null)) {

                    // Move the entry into the accumulator
                    accumulator = TextUtils.equals(entry, "0") && (key == Key.MATH_SUB) ? "" : entry;
                    entry = "";

                    // This is our new pending op
                    pendingOp = key;

                } else if (pendingOp != null) {

                    // We can calculate
                    Amount fval = Amount.parse(!TextUtils.isEmpty(accumulator) ? sanitize(accumulator) : "0");
                    // An empty right operand repeats the left one: "5 +" then equals gives 10, and
                    // "4 ×" then equals gives 16.
                    Amount sval = TextUtils.isEmpty(entry) ? fval : Amount.parse(sanitize(entry));

                    // Calculate!
                    Amount res = null;

                    switch (pendingOp) {

                        case MATH_ADD:
                            // With the flag set and a nonzero left operand, add and subtract swap
                            // so the flag negates the right operand: 10 + 3 with the flag set
                            // gives 7.
                            res = negative != null && negative && !CommonUtils.isZero(fval) ?
                                    fval.subtract(sval) :
                                    fval.add(sval);
                            break;

                        case MATH_SUB:
                            res = negative != null && negative && !CommonUtils.isZero(fval) ?
                                    fval.add(sval) :
                                    fval.subtract(sval);
                            break;

                        case MATH_DIV:
                            // Division by zero leaves all state unchanged and skips the refresh.
                            if (sval.doubleValue() == 0)
                                return;
                            res = fval.divide(sval.doubleValue(), precision);
                            break;

                        case MATH_MUL:
                            res = fval.multiply(sval.doubleValue());
                            break;
                    }

                    // "2 + 3 =" leaves "5" as the entry with nothing pending, while "2 + 3 ×"
                    // makes "5" the accumulator with multiply pending.
                    if (key == Key.MATH_RES) {

                        pendingOp = null;
                        accumulator = "";

                        // Show final result
                        entry = formatRounded(res, precision);

                    } else {

                        // Use result as new accumulator
                        pendingOp = key;
                        // Stored results are rounded half-up to precision digits, unlike the
                        // truncating check on typed digits.
                        accumulator = formatRounded(res, precision);
                        entry = "";
                    }

                } else
                    return;

            } else {

                // No entry yet: only the pending op changes
                if (pendingOp == null && key != Key.MATH_SUB)
                    accumulator = "0";
                // An operator with no entry sets the accumulator to "0", except subtract, which
                // leaves it empty so it acts as a leading minus.
                pendingOp = key;
            }

        } else if (isDigitKey(key)) {

            String symbol = keyToSymbol(key);

            // Manage decimal part
            clean = sanitize(entry);
            // A point on an empty entry gives "0.", and a second point is ignored.
            if (key == Key.MATH_POINT) {

                if (TextUtils.isEmpty(clean))
                    entry = "0" + symbol;
                else if (clean.contains("."))
                    return;
                else
                    entry += symbol;

            } else if (key == Key.MATH_0 && TextUtils.isEmpty(entry)) {

                // A first zero is taken without the length check, since no digit limit applies
                // yet.
                entry += symbol;
                refreshDisplay(true);
                return;

            } else {

                // Check digit count
                String next = clean + ((key == Key.MATH_0) ?
                        "1" :
                        symbol);

                // Rejects a digit that truncation at precision would hide. Zero is tested as "1",
                // because a trailing zero never changes the value. At precision 4, entry "1.2345"
                // rejects any digit, while "1.2" accepts 0, since "1.21" differs from "1.2".
                Amount lval = Amount.parse(TextUtils.isEmpty(entry) ? "0" : clean);
                Amount sval = Amount.parse(sanitize(next));
                if (TextUtils.equals(formatPlain(lval, precision), formatPlain(sval, precision)))
                    return;

                // A lone "0" is replaced, so pressing 5 gives "5" rather than "05".
                if (TextUtils.equals(entry, "0"))
                    entry = symbol;
                else
                    entry += symbol;
            }

        } else if (key == Key.CLEAR) {

            // Clear acts as backspace. With text in the entry it drops the last character and
            // turns a leftover lone "-" into an empty entry. With an empty entry it cancels the
            // pending operator and brings the accumulator back for editing, with "0" coming back
            // as empty.
            if (TextUtils.isEmpty(entry)) {

                if (pendingOp == null)
                    return;

                pendingOp = null;

                // Bring back accumulator
                entry = TextUtils.equals(accumulator, "0") ? "" : accumulator;
                accumulator = "";

            } else {

                // Delete last char in entry
                entry = entry.substring(0, entry.length() - 1);

                // Check for "-" char
                if (TextUtils.equals(entry, "-"))
                    entry = "";
            }

        } else
            return;

        // Early returns above skip this, so ignored keys change nothing and do not notify.
        refreshDisplay(true);
    }

    /**
     * Resets operands and operator but keeps the sign flag. It reports clear as handled even when
     * nothing was cleared, and returns false for every other key.
     */
    public boolean onClear(Key key) {
        if (key == Key.CLEAR) {
            if (!TextUtils.isEmpty(entry) || (pendingOp != null) || !TextUtils.isEmpty(accumulator)) {
                accumulator = "";
                entry = "";
                pendingOp = null;
                refreshDisplay(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Redraws the display with a rebuilt format, for when the currency settings changed; the value
     * is kept and the listener is not told.
     */
    public void refresh() {
        cachedFormat = null;
        refreshDisplay(false);
    }

    void load(Currency2 settings, Amount value, boolean hintNegative, boolean notify) {

        cachedFormat = null;
        this.settings = settings;
        // Two extra digits beyond the currency's rounding let intermediate results keep more
        // detail than the final amount.
        this.precision = this.settings.getRoundingDigits() + 2;
        // With the hint, the flag starts from the value's sign; without it, the flag stays null
        // and the sign stays in the text.
        this.negative = hintNegative ? CommonUtils.isNegative(value) : null;

        pendingOp = null;
        accumulator = "";
        // A zero value gives an empty entry, so the display shows its zero placeholder. With the
        // hint, -12.5 loads as flag true and entry "12.5"; without it, as "-12.5".
        entry = CommonUtils.isZero(value) ?
                "" :
                hintNegative ? (negative ? value.negate().toString() : value.toString()) : value.toString();

        refreshDisplay(notify);
    }

    // On fetch amount
    private Amount parseValue(String value) {
        String clean = sanitize(value);
        // Empty input gives zero directly instead of parsing an empty string.
        return TextUtils.isEmpty(value) ? CommonUtils.ZERO : Amount.parse(clean);
    }

    // On display entry
    private String formatEntry(String entry) {
        if (TextUtils.isEmpty(entry)) return "";
        entry = sanitize(entry);
        Amount value = Amount.parse(entry);
        String formattedValue = CurrencyUtils.formatPlain(settings, value);
        // Walking back from the end over zeros, the raw entry's trailing part is appended after
        // the formatted value, so a trailing point and typed trailing zeros stay visible. "1."
        // appends the decimal separator, "1.00" appends the separator and "00", and "1.50" appends
        // "0" after the last nonzero digit.
        if (entry.contains(".")) {
            int entryIndex = entry.length();
            int lastValuableDigits;
            while ((--entryIndex) >= 0) {
                if (entry.charAt(entryIndex) == '.') {
                    formattedValue += CurrencyUtils.getDecimalSeparator();
                    break;
                } else if (entry.charAt(entryIndex) != '0')
                    break;
            }
            lastValuableDigits = entryIndex + 1;
            formattedValue += entry.substring(lastValuableDigits, entry.length());
        }
        return formattedValue;
    }
}
