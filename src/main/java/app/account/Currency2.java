/*
 * Describes one currency: its id, ISO code, symbol, rate, rounding and shorten mode. It builds
 * java.text DecimalFormat instances that print amounts in that currency. createFormat maps a
 * CurrencyPattern to a symbol position, a negative style, a group size and separators.
 * buildPattern turns those choices into a "positive;negative" pattern string, and digitsOf sets
 * the fraction digits from the rounding. The getter formats are built once from the session's
 * current pattern and cached on the instance until clearFormats is called. Equality and hash use
 * the id only.
 */
package app.account;

import android.text.TextUtils;

import app.ui.HashUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class Currency2 {

	/**
	 * digitsOf maps each value to a count of decimal places; BASIC_10000 and null both fall
	 * through to its default of 4.
	 */
	enum BasicRounding {
		BASIC_NONE,
		BASIC_10,
		BASIC_100,
		BASIC_1000,
		BASIC_10000,
		BASIC_100000,
		BASIC_1000000,
		BASIC_100000000
	}

	enum ShortenMode {
		UNKNOWN,
		NEVER,
		MINIMUM,
		MEDIUM,
		MAXIMUM
	}

	/**
	 * Each cached format is null until its getter first runs, and again after clearFormats.
	 */
	private NumberFormat plainFormat;
	private NumberFormat negativeFormat;
	private NumberFormat compactFormat;
	private NumberFormat parenthesesFormat;
	private NumberFormat altFormat;

	private Long id;
	private String iso;
	private String symbol;
	/**
	 * Starts at CommonUtils.ONE and changes only through setRate.
	 */
	private Amount rate;
	private BasicRounding rounding;
	private ShortenMode shortenMode;

	Currency2 (Long currencyId, String currencyIso, String currencySymbol, BasicRounding currencyRounding, ShortenMode shortenMode) {
		id = currencyId;
		iso = currencyIso;
		symbol = currencySymbol;
		rounding = currencyRounding;
		this.shortenMode = shortenMode;
		rate = CommonUtils.ONE;
	}

	/**
	 * isNegative decides whether negative values get a dash or parentheses; when it is false the
	 * negative subpattern carries no sign. isFull adds a plus sign to positive values. Each case
	 * picks a negative style, a group size and a pair of separators; the symbol always goes before
	 * the digits except in the AFTER cases.
	 */
	static NumberFormat createFormat (CurrencyUtils.CurrencyPattern pattern, boolean isNegative, boolean isFull, String symbol, BasicRounding currencyRounding) {
		String patternString = null;
		CurrencyUtils.DecimalSeparator decimalSeparator = null;
		CurrencyUtils.GroupingSeparator groupingSeparator = null;
		switch (pattern) {
			case PARENTHESES_COMMA_PERIOD:
				// The four PARENTHESES cases wrap negatives in parentheses and differ only in
				// their separators.
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.PARENTHESES, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.PERIOD;
				groupingSeparator = CurrencyUtils.GroupingSeparator.COMMA;
				break;

			case PARENTHESES_SPACE_COMMA:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.PARENTHESES, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.COMMA;
				groupingSeparator = CurrencyUtils.GroupingSeparator.SPACE;
				break;

			case PARENTHESES_SPACE_PERIOD:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.PARENTHESES, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.PERIOD;
				groupingSeparator = CurrencyUtils.GroupingSeparator.SPACE;
				break;

			case PARENTHESES_PERIOD_COMMA:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.PARENTHESES, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.COMMA;
				groupingSeparator = CurrencyUtils.GroupingSeparator.PERIOD;
				break;

			case BEFORE_COMMA_PERIOD:
				// MINES_BEFORE_DIGITS puts the dash between the symbol and the digits, and only
				// when isNegative is true.
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES_BEFORE_DIGITS, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.PERIOD;
				groupingSeparator = CurrencyUtils.GroupingSeparator.COMMA;
				break;

			case BEFORE_SPACE_COMMA:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES_BEFORE_DIGITS, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.COMMA;
				groupingSeparator = CurrencyUtils.GroupingSeparator.SPACE;
				break;

			case BEFORE_SPACE_PERIOD:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES_BEFORE_DIGITS, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.PERIOD;
				groupingSeparator = CurrencyUtils.GroupingSeparator.SPACE;
				break;

			case BEFORE_PERIOD_COMMA:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES_BEFORE_DIGITS, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.COMMA;
				groupingSeparator = CurrencyUtils.GroupingSeparator.PERIOD;
				break;

			case BEFORE_COMMA_PERIOD_2:
				// The _2 cases pass group size 2, which switches the integer part to "##,##,##0".
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES_BEFORE_DIGITS, 2);
				decimalSeparator = CurrencyUtils.DecimalSeparator.PERIOD;
				groupingSeparator = CurrencyUtils.GroupingSeparator.COMMA;
				break;

			case BETWEEN_COMMA_PERIOD:
				// MINES puts the dash at the very front of the negative pattern, ahead of the
				// symbol.
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.PERIOD;
				groupingSeparator = CurrencyUtils.GroupingSeparator.COMMA;
				break;

			case BETWEEN_SPACE_COMMA:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.COMMA;
				groupingSeparator = CurrencyUtils.GroupingSeparator.SPACE;
				break;

			case BETWEEN_SPACE_PERIOD:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.PERIOD;
				groupingSeparator = CurrencyUtils.GroupingSeparator.SPACE;
				break;

			case BETWEEN_PERIOD_COMMA:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.COMMA;
				groupingSeparator = CurrencyUtils.GroupingSeparator.PERIOD;
				break;

			case BETWEEN_COMMA_PERIOD_2:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.BEFORE_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES, 2);
				decimalSeparator = CurrencyUtils.DecimalSeparator.PERIOD;
				groupingSeparator = CurrencyUtils.GroupingSeparator.COMMA;
				break;

			case AFTER_COMMA_PERIOD:
				// The symbol follows the digits after a space, and the MINES dash still leads.
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.AFTER_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.PERIOD;
				groupingSeparator = CurrencyUtils.GroupingSeparator.COMMA;
				break;

			case AFTER_SPACE_COMMA:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.AFTER_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.COMMA;
				groupingSeparator = CurrencyUtils.GroupingSeparator.SPACE;
				break;

			case AFTER_SPACE_PERIOD:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.AFTER_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.PERIOD;
				groupingSeparator = CurrencyUtils.GroupingSeparator.SPACE;
				break;

			case AFTER_PERIOD_COMMA:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.AFTER_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES, 3);
				decimalSeparator = CurrencyUtils.DecimalSeparator.COMMA;
				groupingSeparator = CurrencyUtils.GroupingSeparator.PERIOD;
				break;

			case AFTER_COMMA_PERIOD_2:
				patternString = buildPattern (isNegative, isFull, symbol, currencyRounding, CurrencyUtils.NegativePosition.AFTER_DIGITS_WITH_SPACE, CurrencyUtils.NegativeStyle.MINES, 2);
				decimalSeparator = CurrencyUtils.DecimalSeparator.PERIOD;
				groupingSeparator = CurrencyUtils.GroupingSeparator.COMMA;
				break;
		}

		final int digits = digitsOf (currencyRounding);

		DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols ();
		formatSymbols.setDecimalSeparator (CurrencyUtils.separatorToString (decimalSeparator).charAt (0));
		// AppFlow.EN_DASH when negatives should show a sign, otherwise AppFlow.THIN_SPACE, the
		// same characters buildPattern puts in front of the negative subpattern.
		formatSymbols.setMinusSign (isNegative ? AppFlow.EN_DASH : AppFlow.THIN_SPACE);
		String groupingSymbol = CurrencyUtils.groupingSymbol (groupingSeparator);
		// An empty grouping symbol becomes char 0 instead of calling charAt on an empty string.
		formatSymbols.setGroupingSeparator (TextUtils.isEmpty (groupingSymbol) ? 0 : groupingSymbol.charAt (0));
		final DecimalFormat format = new DecimalFormat (patternString, formatSymbols);
		// These calls override the "0.0000" or "0.####" fraction in the pattern. For example,
		// BASIC_100 sets both limits to 2, so 1234.5 prints with fraction .50. A null rounding
		// gives a maximum of 4 and a minimum of 0, so 1.5 prints as 1.5 with no padding zeros.
		format.setMaximumFractionDigits (digits);
		format.setMinimumFractionDigits (currencyRounding == null ? 0 : digits);
		format.setGroupingUsed (true);
		format.setRoundingMode (RoundingMode.HALF_UP);

		return format;
	}

	/**
	 * Returns "positive;negative". DecimalFormat takes only the prefix and suffix from the
	 * negative part, and text inside single quotes, such as the symbol, is printed literally.
	 */
	private static String buildPattern (boolean isNegative, boolean isFull, String symbol, BasicRounding currencyRounding, CurrencyUtils.NegativePosition position, CurrencyUtils.NegativeStyle style, int digitsGroupSize) {
		final StringBuilder pos = new StringBuilder ();
		final StringBuilder neg = new StringBuilder ();

		String absPattern;
		if (digitsGroupSize == 2) {
			// With a rounding set, the fraction is four fixed zeros; otherwise the digits are
			// optional. createFormat then replaces both with digitsOf limits.
			absPattern = (currencyRounding != null) ? "##,##,##0.0000" : "##,##,##0.####";
		} else {
			// 123 456 789
			absPattern = (currencyRounding != null) ? "###,##0.0000" : "###,##0.####";
		}

		// Position of symbol:
		switch (position) {
			case BEFORE_DIGITS_WITH_SPACE:
				if (symbol != null) {
					// Only this branch puts a sign between the symbol and the digits. With symbol
					// "$", the negative side is "'$'", a no-break space, AppFlow.EN_DASH and then
					// the digits. With isFull, the positive side becomes "'$' +" followed by the
					// digits.
					if (style == CurrencyUtils.NegativeStyle.MINES_BEFORE_DIGITS && isNegative) {
						//  $ -1 2 3 4
						pos.append ("'").append (symbol).append (isFull ? "' +" : "'\u00A0").append (absPattern);
						neg.append ("'").append (symbol).append ("'\u00A0").append (AppFlow.EN_DASH).append (absPattern);
					} else {
						//  $ 1 2 3 4
						pos.append ("'").append (symbol).append ("'\u00A0").append (absPattern);
						neg.append ("'").append (symbol).append ("'\u00A0").append (absPattern);
					}
				} else {
					// Without a symbol, the parentheses style gets no prefix and the other styles
					// get one literal leading space.
					if (style == CurrencyUtils.NegativeStyle.PARENTHESES) {
						pos.append (absPattern);
						neg.append (absPattern);
					} else {
						pos.append (' ').append (absPattern);
						neg.append (' ').append (absPattern);
					}
				}
				break;

			case AFTER_DIGITS_WITH_SPACE:
				if (symbol != null) {
					//  1 2 3 4 $
					pos.append (absPattern).append (" '").append (symbol).append ('\'');
					neg.append (absPattern).append (" '").append (symbol).append ('\'');
				} else {
					pos.append (absPattern);
					neg.append (absPattern);
				}
				break;

			case BEFORE_DIGITS:
				if (symbol != null) {
					//  $1 2 3 4
					pos.append ('\'').append (symbol).append ('\'').append (absPattern);
					neg.append ('\'').append (symbol).append ('\'').append (absPattern);
				} else {
					pos.append (absPattern);
					neg.append (absPattern);
				}
				break;

			case AFTER_DIGITS:
				if (symbol != null) {
					//  1 2 3 4$
					pos.append (absPattern).append ('\'').append (symbol).append ('\'');
					neg.append (absPattern).append ('\'').append (symbol).append ('\'');
				} else {
					pos.append (absPattern);
					neg.append (absPattern);
				}
				break;
		}

		// Styles of negative value:
		switch (style) {
			case PARENTHESES:
				if (isFull) {
					pos.insert (0, '+');
				}
				if (isNegative) {
					// Without isNegative the parentheses are left out, and negative values print
					// exactly like positive ones.
					neg.insert (0, '(').append (')');
				}
				break;

			case MINES:
				if (isFull) {
					pos.insert (0, '+');
				}
				// With isNegative false, AppFlow.THIN_SPACE takes the dash's place, so a negative
				// value prints with no minus sign.
				neg.insert (0, isNegative ? AppFlow.EN_DASH : AppFlow.THIN_SPACE);
				break;

			case MINES_SPACE:
				if (isFull) {
					pos.insert (0, "+\u00A0");
				}
				// Each insert goes at index 0, so the sign ends up first, followed by the no-break
				// space.
				neg.insert (0, '\u00A0').insert (0, isNegative ? AppFlow.EN_DASH : AppFlow.THIN_SPACE);
				break;

			case MINES_BEFORE_DIGITS:
				// Nothing to add at start of the patterns
				break;
		}

		// These patterns will be assigned to decimal format:
		return pos.append (';').append (neg).toString ();
	}

	/**
	 * Returns the number of decimal places. For example, BASIC_1000 gives 3 and BASIC_NONE gives
	 * 0; null and any unlisted value give 4.
	 */
	static int digitsOf (BasicRounding value) {
		if (value != null) {
			switch (value) {
				case BASIC_NONE:
					return 0;
				case BASIC_10:
					return 1;
				case BASIC_100:
					return 2;
				case BASIC_1000:
					return 3;
				case BASIC_100000:
					return 5;
				case BASIC_1000000:
					return 6;
				case BASIC_100000000:
					return 8;
			}
		}
		return 4;
	}
	/**
	 * Cached formats reflect the session pattern at their first call, and later pattern changes
	 * show only after clearFormats.
	 */
	NumberFormat getPlainFormat () {
		if (plainFormat == null) {
			// isNegative is false, so this format prints negative values without a dash or
			// parentheses.
			plainFormat = createFormat (AppFlow.getSession ().getCurrencyPattern (), false, false, getSymbol (), getRounding ());
		}
		return plainFormat;
	}
	NumberFormat getNegativeFormat () {
		if (negativeFormat == null) {
			// The same pattern as the plain format, but negative values keep their dash or
			// parentheses.
			negativeFormat = createFormat (AppFlow.getSession ().getCurrencyPattern (), true, false, getSymbol (), getRounding ());
		}
		return negativeFormat;
	}
	NumberFormat getFormat (CurrencyUtils.CurrencyPattern pattern, boolean isNegative) {
		// Built fresh on every call, never cached.
		return createFormat (pattern, isNegative, false, getSymbol (), getRounding ());
	}

	@Override
	public boolean equals (Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Currency2)) {
			return false;
		}
		Currency2 that = (Currency2)obj;
		return CommonUtils.equalsLong (this.id, that.id);
	}
	NumberFormat getCompactFormat() {
		if (compactFormat == null) {
			compactFormat = createFormat (AppFlow.getSession ().getCurrencyPattern(), false, false, getSymbol(), getRounding());
		}
		return compactFormat;
	}
	NumberFormat getParenthesesFormat() {
		if (parenthesesFormat == null) {
			// isNegative and isFull are both true, so positive values get a plus sign and negative
			// values keep their sign.
			parenthesesFormat = createFormat (AppFlow.getSession ().getCurrencyPattern(), true, true, getSymbol(), getRounding());
		}
		return parenthesesFormat;
	}
	NumberFormat getAltFormat() {
		if (altFormat == null) {
			altFormat = createFormat(AppFlow.getSession ().getCurrencyPattern(), false, false, getSymbol(), getRounding());
		}
		return altFormat;
	}
	@Override
	public int hashCode () { return HashUtils.hashLong (id); }
	public BasicRounding getRounding () { return rounding; }
	public int getRoundingDigits () { return digitsOf (getRounding ()); }
	public Long getId () { return id; }
	public String getIso () { return iso; }
	Amount getRate () { return rate; }
	ShortenMode getShortenMode() { return shortenMode; }
	public String getSymbol () { return symbol; }

	/**
	 * setSymbol and setRounding do not drop the cached formats, so this must be called after them
	 * for new values to appear.
	 */
	void clearFormats () {
		plainFormat = null;
		negativeFormat = null;
		compactFormat = null;
		parenthesesFormat = null;
		altFormat = null;
	}

	/**
	 * Returns true if value was changed
	 */
	boolean setRounding (BasicRounding value) {
		if (rounding != value) {
			rounding = value;
			return true;
		}
		return false;
	}

	/**
	 * Returns true if value was changed
	 */
	boolean setRate (Amount value) {
		// Compares with CommonUtils.equalsAmount rather than reference identity.
		if (!CommonUtils.equalsAmount (value, rate)) {
			rate = value;
			return true;
		}
		return false;
	}

	/**
	 * Returns true if value was changed
	 */
	boolean setShortenMode (ShortenMode value) {
		if (shortenMode != value) {
			shortenMode = value;
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "Currency [id=" + getId () + ", iso=" + iso + ", symbol=" + symbol + "]";
	}

	/**
	 * Returns true if value was changed
	 */
	public boolean setSymbol (String value) {
		if (!TextUtils.equals (symbol, value)) {
			symbol = value;
			return true;
		}
		return false;
	}
}
