/*
 * Runs a keypad calculator for entering amounts. press() edits three text fields (operand,
 * currentInput and pendingOperator), and refresh() then rebuilds the display string and the parsed
 * result and notifies the listener. While an operator is pending, the result is the operand alone;
 * otherwise it is currentInput, negated when the separate sign flag is set. setValue seeds the
 * input, and a shared, lazily built DecimalFormat that uses '.' limits values to four fraction
 * digits.
 */
package org.bravidor.moneyiq.data;

import android.text.TextUtils;

import lib.money.core.Amount;
import lib.money.core.AmountParser;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class IQCalculator {

	/* Stores button type */
	public enum ButtonType {
		/* Digits */
		SIMPLE_0,
		SIMPLE_1,
		SIMPLE_2,
		SIMPLE_3,
		SIMPLE_4,
		SIMPLE_5,
		SIMPLE_6,
		SIMPLE_7,
		SIMPLE_8,
		SIMPLE_9,
		SIMPLE_COMMA,
		SIMPLE_SIGN,
		/* Operations */
		MATH_ADD,
		MATH_SUB,
		MATH_DIV,
		MATH_MULT,
		MATH_RESULT,
		/* Special buttons */
		CLEAR,
		DATE,
		NOTES,
		MAGIC,
		OK,
		CURRENCY,
	}

	/* Interface to be implemented by all listeners */
	interface ChangeListener {
		void onChanged();
	}

	private String operand;
	private String currentInput;
	private String display;
	private Amount result;
	private ChangeListener listener;
	private ButtonType pendingOperator;
	/**
	 * Null means the sign lives in the currentInput text; non-null means the text stays unsigned
	 * and the sign is kept here, as requested through setValue's splitSign.
	 */
	private Boolean negative;

	IQCalculator(final ChangeListener listener) {
		operand = "";
		currentInput = "";
		display = "";
		result = Amounts.ZERO;
		pendingOperator = null;
		this.listener = listener;
	}

	/* Set initial value */
	void setValue(final Amount balance, final boolean splitSign, final boolean refresh) {
		this.negative = splitSign ? Amounts.isNegative(balance) : null;
		this.pendingOperator = null;
		this.operand = "";
		// A zero balance leaves the input empty, so getDisplay shows "0". With a split sign a
		// negative balance is stored as its absolute value, because the flag carries the sign.
		this.currentInput = Amounts.isZero(balance) ? ""
				: (splitSign && negative ? balance.abs(): balance).toString();
		refresh(refresh);
	}

	void resetIfEmpty(final boolean refresh) {
		/* Do not reset if empty */
		if (!isEmpty()) {
			setValue(null, false, refresh);
		}
	}

	public boolean isEmpty() {
		return TextUtils.isEmpty(display);
	}

	private static String formatValue(final Amount amount) {
		return getFormat().format(amount.toBigDecimal());
	}

	private String normalizeInput(final String value) {
		/* Converts given string into one with normalized symbols only */
		if (TextUtils.isEmpty(value)) {
			return "";
		}

		// Keeps digits, '.' and '-', maps IQ.MINUS_SIGN to '-', and drops any other character, so
		// "1 234.5" becomes "1234.5".
		final int count = value.length();
		final StringBuilder sb = new StringBuilder("");
		for (int idx = 0; idx < count; ++idx) {
			char c = value.charAt(idx);
			if (c == IQ.MINUS_SIGN) {
				c = '-';
			} else if (c == '.') {
				c = '.';
			} else if ("01234567890.-".indexOf(c) == -1) {
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private Amount parseAmount(final String value) {
		final String clean = normalizeInput(value);
		// Null or empty input yields zero without reaching the parser.
		if (TextUtils.isEmpty(value)) {
			return Amounts.ZERO;
		}
		return AmountParser.parse(clean);
	}

	private static String formatForInput(final Amount amount) {
		// getFormat returns one shared instance, so the four-digit HALF_UP settings are applied
		// only for this call and the old ones are restored afterwards. For example, 10 / 3 gives
		// "3.3333".
		final NumberFormat format = getFormat();
		final int maxFractionDigits = format.getMaximumFractionDigits();
		final RoundingMode roundingMode = format.getRoundingMode();
		format.setMaximumFractionDigits(4);
		format.setRoundingMode(RoundingMode.HALF_UP);
		final String result = format.format(amount.toBigDecimal());
		format.setMaximumFractionDigits(maxFractionDigits);
		format.setRoundingMode(roundingMode);
		return result;
	}

	private void refresh(final boolean notify) {
		/* Update display value */
		if (pendingOperator != null) {
			// While an operator is pending, the result is only the operand; the second number does
			// not count until it is evaluated.
			result = parseAmount(operand);
			display = formatDisplay(operand) + " " + labelOf(pendingOperator);
			if (!TextUtils.isEmpty(currentInput)) {
				display = display + " " + formatDisplay(currentInput);
			}
		} else {
			if (negative != null) {
				// A leading '-' in the text, such as one from an evaluated negative result, moves
				// into the sign flag. "-5" becomes "5" and flips negative.
				if (!TextUtils.isEmpty(currentInput) && currentInput.charAt(0) == '-') {
					currentInput = currentInput.substring(1, currentInput.length());
					negative = !negative;
				}
			}
			display = formatDisplay(currentInput);
			result = parseAmount(negative != null && negative ?
					"-" + currentInput : currentInput);
		}

		if (notify) {
			notifyListener();
		}
	}

	/* Formats an input string for display, keeping a typed decimal separator and trailing zeros */
	private String formatDisplay(final String value) {
		if (TextUtils.isEmpty(value)) {
			return "";
		}
		final String clean = normalizeInput(value);
		final Amount number = AmountParser.parse(clean);
		String result = IQCurrencies.formatDefault(null, number);
		/* Value got .XX format and we make sure displayed value will have it too */
		if (clean.contains(".")) {
			int idx = clean.length();
			while (--idx >= 0) {
				if (clean.charAt(idx) != '0') {
					if (clean.charAt(idx) == '.') {
						result += IQCurrencies.getDecimalSeparator();
					}
					break;
				}
			}
			if (idx != -1) {
				result += clean.substring(idx + 1, clean.length());
			}
		}
		return result;
	}

	private static boolean isDigitKey(final ButtonType key) {
		switch (key) {
			case SIMPLE_0:
			case SIMPLE_1:
			case SIMPLE_2:
			case SIMPLE_3:
			case SIMPLE_4:
			case SIMPLE_5:
			case SIMPLE_6:
			case SIMPLE_7:
			case SIMPLE_8:
			case SIMPLE_9:
			case SIMPLE_COMMA:
				return true;
			default:
				return false;
		}
	}

	private static boolean isOperatorKey(final ButtonType key) {
		switch (key) {
			case MATH_ADD:
			case MATH_SUB:
			case MATH_MULT:
			case MATH_DIV:
			case MATH_RESULT:
				return true;
			default:
				return false;
		}
	}

	private static String labelOf(final ButtonType key) {
		/* Returns label for given key type */
		switch (key) {
			case SIMPLE_0:
				return "0";
			case SIMPLE_1:
				return "1";
			case SIMPLE_2:
				return "2";
			case SIMPLE_3:
				return "3";
			case SIMPLE_4:
				return "4";
			case SIMPLE_5:
				return "5";
			case SIMPLE_6:
				return "6";
			case SIMPLE_7:
				return "7";
			case SIMPLE_8:
				return "8";
			case SIMPLE_9:
				return "9";
			case SIMPLE_COMMA:
				return ".";
			case MATH_ADD:
				return "+";
			case MATH_SUB:
				return IQ.MINUS_SIGN.toString();
			case MATH_MULT:
				return "\u00D7";
			case MATH_DIV:
				return "\u00F7";
			case MATH_RESULT:
				return "=";
			case SIMPLE_SIGN:
				return "\u00B1";
		}
		// Reached for CLEAR, DATE, NOTES, MAGIC, OK and CURRENCY, which have no label.
		return null;
	}

	private static NumberFormat numberFormat;
	private static NumberFormat getFormat() {
		if (numberFormat == null) {
			final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator('.');
			// The "#0.####" pattern allows at most four fraction digits, and FLOOR truncates
			// rather than rounds.
			symbols.setGroupingSeparator((char)0);
			numberFormat = new DecimalFormat("#0.####;-#", symbols);
			numberFormat.setRoundingMode(RoundingMode.FLOOR);
		}
		return numberFormat;
	}

	public boolean handleClear(final ButtonType key) {
		// This method returns true for any CLEAR key, even when there is nothing to clear, so the
		// caller treats the key as handled. The sign flag is kept.
		if (key != ButtonType.CLEAR) {
			return false;
		}
		if (!TextUtils.isEmpty(currentInput) || pendingOperator != null || !TextUtils.isEmpty(operand)) {
			operand = "";
			currentInput = "";
			pendingOperator = null;
			refresh(true);
		}
		return true;
	}

	public String getDisplay() {
		return isEmpty() ? "0" : display;
	}

	public void press(final ButtonType key) {
		if (key == ButtonType.SIMPLE_SIGN) {
			// With a split sign only the flag flips. Otherwise, with no operator, the text is
			// negated, ignoring empty input and "0". With × or ÷ the operand is negated instead,
			// and with + or − the operator swaps, so "5 +" becomes "5 −".
			if (negative != null) {
				negative = !negative;
			} else if (pendingOperator == null) {
				if (!TextUtils.isEmpty(currentInput) && !TextUtils.equals(currentInput, "0")) {
					currentInput = currentInput.charAt(0) == '-' ? currentInput.substring(1, currentInput.length())
							: ("-" + currentInput);
				} else {
					return;
				}
			} else {
				switch (pendingOperator) {
				case MATH_MULT:
				case MATH_DIV:
					if (!TextUtils.isEmpty(operand) && !TextUtils.equals(operand, "0")) {
						operand = operand.charAt(0) == '-' ? operand.substring(1, operand.length())
								: ("-" + operand);
					} else {
						return;
					}
					break;
				case MATH_ADD:
					pendingOperator = ButtonType.MATH_SUB;
					break;
				case MATH_SUB:
					pendingOperator = ButtonType.MATH_ADD;
					break;
				default:
					return;
				}
			}
			refresh(true);
			return;
		}

		if (key == ButtonType.CLEAR) {
			// Works as backspace. A lone "-" left behind is cleared too.
			if (!TextUtils.isEmpty(currentInput)) {
				currentInput = currentInput.substring(0, currentInput.length() - 1);
				if (TextUtils.equals(currentInput, "-")) {
					currentInput = "";
				}
			} else if (pendingOperator != null) {
				// With no input, this drops the pending operator and returns the operand to
				// editing. An operand of "0" comes back as an empty input.
				pendingOperator = null;
				currentInput = TextUtils.equals(operand, "0") ? "" : operand;
				operand = "";
			} else {
				return;
			}
			refresh(true);
			return;
		}

		if (isOperatorKey(key)) {
			if (key == ButtonType.MATH_RESULT || !TextUtils.isEmpty(currentInput)) {
				if (key != ButtonType.MATH_RESULT && pendingOperator == null) {
					// Pressing − on a bare "0" leaves the operand empty, so a negative number can
					// be typed.
					operand = TextUtils.equals(currentInput, "0") && key == ButtonType.MATH_SUB ?
							"" : currentInput;
					currentInput = "";
					pendingOperator = key;
				} else {
					if (pendingOperator == null) {
						return;
					}
					final Amount first = AmountParser.parse(TextUtils.isEmpty(operand) ?
							"0" : normalizeInput(operand));
					// Pressing "=" with no second number reuses the first: "5 + =" gives 10.
					final Amount second = TextUtils.isEmpty(currentInput) ?
							first : AmountParser.parse(normalizeInput(currentInput));
					final Amount result;
					switch (pendingOperator) {
						case MATH_ADD:
							result = first.add(second);
							break;
						case MATH_SUB:
							result = first.subtract(second);
							break;
						case MATH_MULT:
							result = first.multiply(second.toDouble());
							break;
						case MATH_DIV:
							if (second.toDouble() != 0) {
								result = first.divide(second.toDouble(), 4);
							} else {
								// Division by zero is ignored, leaving the whole state unchanged.
								return;
							}
							break;
						default:
							result = null;			// Will not happen
							break;
					}
					// Chaining another operator evaluates first: "2 + 3 ×" leaves operand "5" with
					// × pending.
					if (key != ButtonType.MATH_RESULT) {
						pendingOperator = key;
						operand = formatForInput(result);
						currentInput = "";
					} else {
						pendingOperator = null;
						operand = "";
						currentInput = formatForInput(result);
					}
				}
			} else {
				/* Operator pressed with no input: start from zero unless entering a negative number */
				if (pendingOperator == null && key != ButtonType.MATH_SUB) {
					operand = "0";
				}
				pendingOperator = key;
			}
		} else if (isDigitKey(key)) {
			final String input = labelOf(key);
			final String mirror = normalizeInput(currentInput);
			if (key == ButtonType.SIMPLE_COMMA) {
				if (TextUtils.isEmpty(mirror)) {
					// A point typed first becomes "0.", and a second point is ignored.
					currentInput = "0" + input;
				} else if (mirror.contains(".")) {
					return;
				} else {
					currentInput += input;
				}
			} else {
				// A first zero is stored as "0" and skips the fraction-digit test below.
				if (key == ButtonType.SIMPLE_0 && TextUtils.isEmpty(currentInput)) {
					currentInput += input;
					refresh(true);
					return;
				}
				/* Ignore adding zeros (and digits) if value have enough fraction digits */
				final String zeroTest = mirror + (key == ButtonType.SIMPLE_0 ? "1" : input);
				final Amount ex = AmountParser.parse(TextUtils.isEmpty(currentInput) ?
						"0" : mirror);
				final Amount ac = AmountParser.parse(normalizeInput(zeroTest));
				if (TextUtils.equals(formatValue(ex), formatValue(ac))) {
					return;
				}
				// Replaces a lone "0" so that typing 5 after it gives "5", not "05".
				currentInput = TextUtils.equals(currentInput, "0") ?
						input : (currentInput + input);
			}
		} else {
			return;			// Unknown key
		}
		refresh(true);
	}

	public Amount getResult() {
		return result;
	}

	void notifyListener() {
		if (listener != null) {
			listener.onChanged();
		}
	}

	public boolean isNegative() {
		// Uses the sign flag when the sign is tracked separately, and otherwise the sign of the
		// parsed result.
		return negative != null ? negative : Amounts.isNegative(getResult());
	}

	public ButtonType getPendingOperator() {
		return pendingOperator;
	}
}
