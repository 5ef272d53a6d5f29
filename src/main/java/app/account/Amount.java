/*
 * Wraps a BigDecimal as an immutable money value, and every operation on it returns a fresh
 * instance. Equality goes by value, so amounts that differ only in scale compare and hash alike.
 * Values enter through valueOf or parse and are combined with add, subtract, negate, multiply and
 * divide. They are then rounded to a currency's digits with round, and toString and parse
 * round-trip through the plain decimal text.
 */
package app.account;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * One immutable money value, backed by a BigDecimal. Every operation returns a new Amount.
 *
 * Amounts compare by value: 1.50 equals 1.5 (equals uses compareTo, hashCode ignores trailing
 * zeros), as CommonUtils.equalsAmount and the setters of Transaction expect.
 *
 * The text form (toString) is the plain decimal without exponent and without trailing zeros,
 * e.g. "-12.5", "1250", "0". BackupStore stores it and reads it back with parse, which gives an
 * equal Amount; CalcEntry loads it as the typed entry of the calculator.
 */
public final class Amount implements Comparable<Amount> {
    /**
     * The scale depends on how the value was made: parse("1.50") keeps scale 2, add keeps the
     * larger scale and multiply sums the scales. That is why equals and hashCode must not depend
     * on it.
     */
    private final BigDecimal value;

    private Amount(BigDecimal value) {
        this.value = value;
    }

    /**
     * From a double through its shortest decimal text, so valueOf(0.965714) is exactly 0.965714.
     */
    public static Amount valueOf(double value) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than
        // the long binary expansion that new BigDecimal(0.1) would hold.
        return new Amount(BigDecimal.valueOf(value));
    }

    /**
     * Reads a plain decimal with '.' as separator and an optional leading sign, such as
     * toString writes, "-1234567.8976543" or the calculator's "12." . An empty text or a lone
     * sign (the calculator's entry while only the sign is set) is zero. Any other text throws
     * NumberFormatException.
     */
    public static Amount parse(String text) {
        String clean = text.trim();
        // Trimming comes first, so " - " also counts as a lone sign and gives zero. A null text
        // throws NullPointerException at trim.
        if (clean.isEmpty() || clean.equals("-") || clean.equals("+")) {
            return new Amount(BigDecimal.ZERO);
        }
        return new Amount(new BigDecimal(clean));
    }

    public Amount add(Amount other) {
        return new Amount(value.add(other.value));
    }

    public Amount subtract(Amount other) {
        return new Amount(value.subtract(other.value));
    }

    public Amount negate() {
        return new Amount(value.negate());
    }

    /**
     * Scales by a factor such as a currency rate or a ratio of days; unrounded, callers round to
     * the currency's digits afterwards.
     */
    public Amount multiply(double factor) {
        return new Amount(value.multiply(BigDecimal.valueOf(factor)));
    }

    /**
     * Divides by the divisor, keeping the given number of fraction digits (half up). The caller
     * checks for a zero divisor.
     */
    public Amount divide(double divisor, int digits) {
        // Example: 10 divided by 3.0 with 2 digits gives 3.33, and 2 divided by 3.0 gives 0.67
        // through half up. A zero divisor makes BigDecimal.divide throw ArithmeticException.
        return new Amount(value.divide(BigDecimal.valueOf(divisor), digits, RoundingMode.HALF_UP));
    }

    /**
     * Rounds half up to the given number of fraction digits, a currency's rounding digits.
     */
    public Amount round(int digits) {
        // Example: 2.345 with 2 digits becomes 2.35 and -2.345 becomes -2.35, because half up
        // rounds away from zero at the half. Asking for more digits than the value has only pads
        // zeros, which equals ignores.
        return new Amount(value.setScale(digits, RoundingMode.HALF_UP));
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    /**
     * The exact value, for NumberFormat.format without going through a double.
     */
    public BigDecimal toNumber() {
        return value;
    }

    @Override
    public int compareTo(Amount other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof Amount && value.compareTo(((Amount) other).value) == 0;
    }

    @Override
    public int hashCode() {
        // stripTrailingZeros makes 1.50 and 1.5 hash alike. Every zero, whatever its scale, is
        // mapped straight to 0, so 0 and 0.00 always share one hash whatever stripTrailingZeros
        // does with zero.
        return value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
    }

    @Override
    public String toString() {
        // toPlainString avoids exponent form, so 1.25E+3 prints as "1250". Zero prints "0" at any
        // scale, e.g. 0.00.
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
