/*
 * Feeds key strings to a CalcEntry loaded with a dollar currency and reads its value as text after
 * the last key. The helper maps each character to one key, so each case reads as the keys a user
 * presses in order.
 */
package app.account;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keypad's arithmetic, as CalcEntry computes it for a currency with 2 digits (it keeps 4). */
@RunWith(RobolectricTestRunner.class)
public class CalcEntryTest {
    @Test
    public void leftToRightWithUnfinishedExpressionAndZeroDivisor() {
        // Evaluation runs left to right with no precedence: 12 + 30 = 42, then × 2 = 84.
        assertEquals("84", value("0", false, "12+30*2="));
        assertEquals("42", value("0", false, "12+30*2")); // unfinished: what is computed so far
        assertEquals("25", value("0", false, "5*=")); // no second operand: the first is reused
        // Results keep four decimals: 10 / 3 gives 3.3333.
        assertEquals("3.3333", value("0", false, "10/3="));
        assertEquals("7", value("0", false, "7/0=")); // "=" on a zero divisor is ignored
        assertEquals("-5", value("0", false, "-5="));
        // ~ flips the pending + to -, so the result is 5 - 3 = 2.
        assertEquals("2", value("0", false, "5+~3=")); // the sign key turns + into -
        assertEquals("5", value("-10", true, "+15=")); // hinted sign: -10 + 15
    }

    @Test
    public void entryKeepsFourDecimalsEitherSignAndBackspaceUndoes() {
        // Digits past the fourth decimal are dropped, not rounded: 1.23456 stays 1.2345 rather
        // than 1.2346.
        assertEquals("1.2345", value("0", false, "1.23456"));
        assertEquals("-5.1234", value("0", false, "5~.123456"));
        assertEquals("-5.1234", value("0", false, "5~.12340000="));
        // A second point is ignored, so 1..5 reads 1.5.
        assertEquals("1.5", value("0", false, "1..5"));
        assertEquals("10", value("0", false, "100<"));
        assertEquals("12", value("0", false, "12+<")); // clears the operator, brings 12 back
        // Two backspaces from the loaded -10 end at 0.
        assertEquals("0", value("-10", false, "<<"));
    }

    private static String value(String start, boolean hint, String keys) {
        CalcEntry calc = new CalcEntry(null);
        calc.load(new Currency2(1L, "USD", "$", Currency2.BasicRounding.BASIC_100, Currency2.ShortenMode.UNKNOWN), Amount.parse(start), hint, false);
        for (char c : keys.toCharArray()) {
            // Digits map by offset into Key.values(), so the helper relies on the first ten
            // constants being the digit keys 0 to 9 in order. The other characters index the array
            // beside it: + - * / = . < ~ stand for add, subtract, multiply, divide, result, point,
            // clear and sign.
            int i = "+-*/=.<~".indexOf(c);
            calc.onKey(i < 0 ? CalcEntry.Key.values()[c - '0'] : new CalcEntry.Key[]{CalcEntry.Key.MATH_ADD, CalcEntry.Key.MATH_SUB,
                    CalcEntry.Key.MATH_MUL, CalcEntry.Key.MATH_DIV, CalcEntry.Key.MATH_RES, CalcEntry.Key.MATH_POINT, CalcEntry.Key.CLEAR, CalcEntry.Key.MATH_SIGN}[i]);
        }
        return calc.getValue().toString();
    }
}
