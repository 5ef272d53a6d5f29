/*
 * Holds one currency's id, ISO code, symbol, fraction and rounding settings, and turns them into
 * java.text.DecimalFormat instances. createFormat maps a FormatStyle to a symbol placement, a
 * negative-number style and decimal and group separators. It asks buildPattern for a
 * "positive;negative" pattern string, then sets the format's symbols, fraction digits and HALF_UP
 * rounding. digitsOf converts a Fraction into the digit count used both for formatting and for
 * getFractionDigits. Five fields cache formats built from the style returned by IQ.getSettings();
 * they persist until clearCachedFormats is called, and the setters, which report whether a value
 * changed, do not reset them.
 */
package org.bravidor.moneyiq.data;

import android.text.TextUtils;

import b.a.a.b_2;

import org.bravidor.moneyiq.data.IQCurrencies.FormatCurrencySymbolStyle;
import org.bravidor.moneyiq.data.IQCurrencies.FormatDecimalSeparator;
import org.bravidor.moneyiq.data.IQCurrencies.FormatGroupSeparator;
import org.bravidor.moneyiq.data.IQCurrencies.FormatNegativeNumbers;
import org.bravidor.moneyiq.data.IQCurrencies.FormatStyle;
import org.bravidor.moneyiq.helpers.HashUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * Identity is the id alone: two instances with the same id but different symbols or fractions are
 * equal and hash alike.
 */
public class IQCurrency {

    /**
     * Rounding preference stored with the currency; in this file it is only held, compared and
     * returned, while formatting uses HALF_UP.
     */
    enum Round {
        UNKNOWN,
        NEVER,
        MINIMUM,
        MEDIUM,
        MAXIMUM
    }

    /**
     * Declaration order matches the digit counts in the comments, but digitsOf maps each constant
     * explicitly, so reordering constants would not change any digit count.
     */
    enum Fraction { // numbers are: [digits after point]
        BASIC_NONE,         // 0
        BASIC_10,           // 1
        BASIC_100,          // 2
        BASIC_1000,         // 3
        BASIC_10000,        // 4
        BASIC_100000,       // 5
        BASIC_1000000,      // 6
    }

// ================================================================================================
// ============================== >> Format configurations
// ================================================================================================

    private static String buildPattern(boolean negative, boolean forceSign, String sym,
                                       Fraction fraction, FormatCurrencySymbolStyle symStyle,
                                       FormatNegativeNumbers negStyle) {
        StringBuilder bPlain = new StringBuilder();
        StringBuilder bMinus = new StringBuilder();
        // createFormat overrides both fraction-digit limits afterwards, so the digit count written
        // here does not decide the final output.
        String numberPattern = fraction != null ? "###,##0.0000" : "###,##0.####";

        // Symbol and number position
        switch (symStyle) {
            case BEFORE_DIGITS:
                if (sym != null) {
                    bPlain.append('\'').append(sym).append('\'').append(numberPattern);
                    bMinus.append('\'').append(sym).append('\'').append(numberPattern);
                } else {
                    bPlain.append(numberPattern);
                    bMinus.append(numberPattern);
                }
                break;
            case BEFORE_DIGITS_WITH_SPACE:
                if (sym != null) {
                    // Only MINES_BEFORE_DIGITS on a negative format puts the minus between the
                    // symbol and the digits; the second switch has no case for this style, so
                    // nothing more is prepended. With forceSign, the positive prefix ends in a
                    // plain space and '+' instead of a no-break space.
                    if (negStyle == IQCurrencies.FormatNegativeNumbers.MINES_BEFORE_DIGITS && negative) {
                        bPlain.append('\'').append(sym).append(forceSign ?
                                "' +" : "'\u00a0").append(numberPattern);
                        bMinus.append('\'').append(sym).append("'\u00a0").append(IQ.minusSign).append(numberPattern);
                    } else {
                        bPlain.append('\'').append(sym).append("'\u00a0").append(numberPattern);
                        bMinus.append('\'').append(sym).append("'\u00a0").append(numberPattern);
                    }
                } else {
                    // Without a symbol, the parentheses style gets no leading space, so the '('
                    // added later sits directly before the digits; other styles keep a leading
                    // space.
                    if (negStyle == IQCurrencies.FormatNegativeNumbers.PARENTHESES) {
                        bPlain.append(numberPattern);
                        bMinus.append(numberPattern);
                    } else {
                        bPlain.append(' ').append(numberPattern);
                        bMinus.append(' ').append(numberPattern);
                    }
                }
                break;
            case AFTER_DIGITS:
                if (sym != null) {
                    bPlain.append(numberPattern).append('\'').append(sym).append('\'');
                    bMinus.append(numberPattern).append('\'').append(sym).append('\'');
                } else {
                    bPlain.append(numberPattern);
                    bMinus.append(numberPattern);
                }
                break;
            case AFTER_DIGITS_WITH_SPACE:
                if (sym != null) {
                    bPlain.append(numberPattern).append(" '").append(sym).append('\'');
                    bMinus.append(numberPattern).append(" '").append(sym).append('\'');
                } else {
                    bPlain.append(numberPattern);
                    bMinus.append(numberPattern);
                }
                break;
        }

        // Second pass adds sign decorations at the front; MINES_BEFORE_DIGITS is left as the first
        // switch built it.
        switch (negStyle) {
            case MINES:
                if (forceSign) {
                    bPlain.insert(0, '+');
                }
                // A non-negative format still gets a negative subpattern, using IQ.altMinusSign,
                // which is the same character createFormat sets as the minus sign in that case.
                bMinus.insert(0, negative ? IQ.minusSign : IQ.altMinusSign);
                break;
            case MINES_SPACE:
                if (forceSign) {
                    bPlain.insert(0, "+\u00a0");
                }
                // Inserting the space first and the sign second leaves the sign leftmost, followed
                // by a no-break space.
                bMinus.insert(0, '\u00a0').insert(0, negative ? IQ.minusSign : IQ.altMinusSign);
                break;
            case PARENTHESES:
                if (forceSign) {
                    bPlain.insert(0, '+');
                }
                // Parentheses wrap the negative subpattern only for negative formats; otherwise it
                // matches the positive one apart from the '+' that forceSign puts on bPlain.
                if (negative) {
                    bMinus.insert(0, '(').append(')');
                }
                break;
        }

        // DecimalFormat takes only the prefix and suffix from the part after ';' and reuses the
        // positive subpattern's digits and grouping.
        return bPlain.append(';').append(bMinus).toString();
    }

    /**
     * Each FormatStyle fixes three things. PARENTHESES_*, BEFORE_* and BETWEEN_* put the symbol
     * first with a space, and AFTER_* put it last with a space. Negatives use PARENTHESES,
     * MINES_BEFORE_DIGITS for BEFORE_*, and MINES for AFTER_* and BETWEEN_*. The last two words of
     * the name give the group separator, then the decimal separator; for example
     * BEFORE_SPACE_COMMA groups with SPACE and uses COMMA for decimals. sym may be null, leaving
     * only digits and sign decoration.
     */
    static NumberFormat createFormat(FormatStyle style, boolean negative, boolean forceSign, String sym, Fraction fraction) {
        FormatDecimalSeparator ds;
        FormatGroupSeparator gs;
        String pattern;
        switch (style) {
            case PARENTHESES_COMMA_PERIOD:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.BEFORE_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.PARENTHESES);
                ds = FormatDecimalSeparator.PERIOD;
                gs = FormatGroupSeparator.COMMA;
                break;
            case PARENTHESES_PERIOD_COMMA:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.BEFORE_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.PARENTHESES);
                ds = FormatDecimalSeparator.COMMA;
                gs = FormatGroupSeparator.PERIOD;
                break;
            case PARENTHESES_SPACE_PERIOD:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.BEFORE_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.PARENTHESES);
                ds = FormatDecimalSeparator.PERIOD;
                gs = FormatGroupSeparator.SPACE;
                break;
            case PARENTHESES_SPACE_COMMA:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.BEFORE_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.PARENTHESES);
                ds = FormatDecimalSeparator.COMMA;
                gs = FormatGroupSeparator.SPACE;
                break;
            case BEFORE_COMMA_PERIOD:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.BEFORE_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.MINES_BEFORE_DIGITS);
                ds = FormatDecimalSeparator.PERIOD;
                gs = FormatGroupSeparator.COMMA;
                break;
            case BEFORE_SPACE_COMMA:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.BEFORE_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.MINES_BEFORE_DIGITS);
                ds = FormatDecimalSeparator.COMMA;
                gs = FormatGroupSeparator.SPACE;
                break;
            case BEFORE_PERIOD_COMMA:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.BEFORE_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.MINES_BEFORE_DIGITS);
                ds = FormatDecimalSeparator.COMMA;
                gs = FormatGroupSeparator.PERIOD;
                break;
            case BEFORE_SPACE_PERIOD:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.BEFORE_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.MINES_BEFORE_DIGITS);
                ds = FormatDecimalSeparator.PERIOD;
                gs = FormatGroupSeparator.SPACE;
                break;
            case AFTER_COMMA_PERIOD:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.AFTER_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.MINES);
                ds = FormatDecimalSeparator.PERIOD;
                gs = FormatGroupSeparator.COMMA;
                break;
            case AFTER_SPACE_COMMA:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.AFTER_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.MINES);
                ds = FormatDecimalSeparator.COMMA;
                gs = FormatGroupSeparator.SPACE;
                break;
            case AFTER_PERIOD_COMMA:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.AFTER_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.MINES);
                ds = FormatDecimalSeparator.COMMA;
                gs = FormatGroupSeparator.PERIOD;
                break;
            case AFTER_SPACE_PERIOD:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.AFTER_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.MINES);
                ds = FormatDecimalSeparator.PERIOD;
                gs = FormatGroupSeparator.SPACE;
                break;
            case BETWEEN_COMMA_PERIOD:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.BEFORE_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.MINES);
                ds = FormatDecimalSeparator.PERIOD;
                gs = FormatGroupSeparator.COMMA;
                break;
            case BETWEEN_SPACE_COMMA:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.BEFORE_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.MINES);
                ds = FormatDecimalSeparator.COMMA;
                gs = FormatGroupSeparator.SPACE;
                break;
            case BETWEEN_PERIOD_COMMA:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.BEFORE_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.MINES);
                ds = FormatDecimalSeparator.COMMA;
                gs = FormatGroupSeparator.PERIOD;
                break;
            case BETWEEN_SPACE_PERIOD:
                pattern = buildPattern(negative, forceSign, sym, fraction,
                        FormatCurrencySymbolStyle.BEFORE_DIGITS_WITH_SPACE,
                        FormatNegativeNumbers.MINES);
                ds = FormatDecimalSeparator.PERIOD;
                gs = FormatGroupSeparator.SPACE;
                break;
            default:
                pattern = null;
                ds = null;
                gs = null;
                break;
        }

        // digitsOf(null) is 4, so a currency without a fraction shows up to four decimals, none of
        // them forced.
        int digits = digitsOf(fraction);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Only the first character of each looked-up separator is used, because
        // DecimalFormatSymbols holds single chars.
        symbols.setDecimalSeparator(IQCurrencies.getDecimalSeparator(ds).charAt(0));
        // Uses the same sign character that buildPattern chose, so the negative and non-negative
        // formats differ in which minus they show.
        symbols.setMinusSign(negative ? IQ.minusSign : IQ.altMinusSign);
        final String gSep = IQCurrencies.getGroupSeparator(gs);
        // An empty group separator string is stored as character 0; grouping stays switched on
        // below either way.
        symbols.setGroupingSeparator(TextUtils.isEmpty(gSep) ? 0 : gSep.charAt(0));

        DecimalFormat format = new DecimalFormat(pattern, symbols);
        // With fraction BASIC_100 both limits are 2, and HALF_UP turns 0.125 into 0.13 and 5 into
        // 5.00, using the style's separators. With a null fraction the limits are 0 and 4, so
        // 0.125 stays 0.125 and 5 prints as 5.
        format.setMaximumFractionDigits(digits);
        format.setMinimumFractionDigits(fraction == null ? 0 : digits);
        format.setGroupingUsed(true);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    /**
     * Maps each Fraction constant to its number of decimal places; null, and any value not matched
     * by the switch, gives 4.
     */
    static int digitsOf(IQCurrency.Fraction fraction) {
        if (fraction != null) {
            switch (fraction) {
                case BASIC_NONE: return 0;
                case BASIC_10: return 1;
                case BASIC_100: return 2;
                case BASIC_1000: return 3;
                case BASIC_10000: return 4;
                case BASIC_100000: return 5;
                case BASIC_1000000: return 6;
            }
        } else {
            return 4;   // by default
        }
        return 4;
    }

// ================================================================================================
// ============================== >> Variables
// ================================================================================================

    private Long id;        // currency id
    private String iso;     // ISO code
    private String symbol;  // currency symbol
    private Fraction fraction;     // currency fraction
    private Round rounding;
    /**
     * Starts as Amounts.defaultValue and changes only through setProfile; formatting in this file
     * does not read it.
     */
    private b_2 profile;

    /**
     * The cached formats start null and are built on first use by their getters.
     */
    IQCurrency(Long id, String iso, String symbol, Fraction fraction, Round rounding) {
        this.id = id;
        this.iso = iso;
        this.symbol = symbol;
        this.fraction = fraction;
        this.rounding = rounding;
        this.profile = Amounts.defaultValue;
    }

    public Long getId() {
        return id;
    }

    /**
     * Builds a new, uncached format for any given style from the current symbol and fraction, and
     * never forces a plus sign.
     */
    NumberFormat createNumberFormat(FormatStyle style, boolean negative) {
        return createFormat(style, negative, false, getSymbol(), getFraction());
    }

    /**
     * Returns true only when the stored value actually changed, so callers can decide whether to
     * call clearCachedFormats; no setter in this file clears the caches itself.
     */
    boolean setProfile(b_2 p) {
        if (!Amounts.equal(p, profile)) {
            profile = p;
            return true;
        }
        return false;
    }

    public boolean setSymbol(String newSymbol) {
        // TextUtils.equals treats two nulls, or two equal strings, as unchanged.
        if (!TextUtils.equals(symbol, newSymbol)) {
            symbol = newSymbol;
            return true;
        }
        return false;
    }

    boolean setFraction(Fraction newFraction) {
        if (fraction != newFraction) {
            fraction = newFraction;
            return true;
        }
        return false;
    }

    boolean setRounding(Round newRounding) {
        if (rounding != newRounding) {
            rounding = newRounding;
            return true;
        }
        return false;
    }

    public String getIso() {
        return iso;
    }

    Fraction getFraction() {
        return fraction;
    }

    Round getRounding() {
        return rounding;
    }

    b_2 getProfile() {
        return profile;
    }

    /**
     * Compares ids only; symbol, fraction, rounding and profile are ignored, matching hashCode,
     * which hashes the id alone.
     */
    @Override public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof IQCurrency) {
            final IQCurrency cur = (IQCurrency) obj;
            return Amounts.equal(id, cur.id);
        } else {
            return false;
        }
    }

    int getFractionDigits() {
        return digitsOf(fraction);
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Each getter below returns its cached instance while it is non-null, capturing the symbol,
     * fraction and format style in effect when it was first built. Resetting all five makes the
     * next call to each getter rebuild from current values.
     */
    void clearCachedFormats() {
        formatPlain = null;
        formatNegative = null;
        formatAlt = null;
        formatParens = null;
        formatAltPlain = null;
    }

    @Override public int hashCode() {
        return HashUtils.hash(id);
    }

// ================================================================================================
// ============================== >> Cache for Format
// ================================================================================================

    private NumberFormat formatPlain;
    /**
     * Each getter passes fixed negative and forceSign flags to createFormat. formatPlain,
     * formatAlt and formatAltPlain use false and false, formatNegative uses true and false, and
     * formatParens uses true and true. Each field holds its own separate instance.
     */
    private NumberFormat formatNegative;
    private NumberFormat formatAlt;
    private NumberFormat formatParens;
    private NumberFormat formatAltPlain;

    NumberFormat getFormatPlain() {
        if (formatPlain == null) formatPlain = createFormat(IQ.getSettings().getFormatStyle(), false, false, getSymbol(), getFraction());
        return formatPlain;
    }

    NumberFormat getFormatNegative() {
        if (formatNegative == null) formatNegative = createFormat(IQ.getSettings().getFormatStyle(), true, false, getSymbol(), getFraction());
        return formatNegative;
    }

    NumberFormat getFormatAlt() {
        if (formatAlt == null) formatAlt = createFormat(IQ.getSettings().getFormatStyle(), false, false, getSymbol(), getFraction());
        return formatAlt;
    }

    NumberFormat getFormatParens() {
        // forceSign adds a plus to the positive subpattern. MINES and PARENTHESES styles get a
        // leading '+'. BEFORE_* styles with a symbol get a space and '+' after the symbol, because
        // this format is negative.
        if (formatParens == null) formatParens = createFormat(IQ.getSettings().getFormatStyle(), true, true, getSymbol(), getFraction());
        return formatParens;
    }

    NumberFormat getFormatAltPlain() {
        if (formatAltPlain == null) formatAltPlain = createFormat(IQ.getSettings().getFormatStyle(), false, false, getSymbol(), getFraction());
        return formatAltPlain;
    }

    @Override
    public String toString() {
        // Lists the id, ISO code, symbol and fraction name; rounding and profile are left out.
        return "Currency [id=" + getId() + ", iso=" + iso + ", symbol=" + symbol + ", fraction=" + fraction.toString() + "]";
    }
}
