/*
 * Pins the value rules of Amount that other classes rely on. Text must round-trip through toString
 * and parse. Equality and hashing go by numeric value, whatever the scale or exponent form.
 * Rounding and division to a given scale go half up. parse must accept the partial text a keypad
 * leaves.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AmountTest {
    /** BackupStore saves toString and reads it back with parse: any value must come back equal. */
    @Test
    public void textFormReadsBackEqualAndEqualityIsByValue() {
        String[] texts = {"-1234567.8976543", "1250", "0.000001", "1E+3", "-0.50", "100.00", "12345678901234567890.125"};
        for (String text : texts) {
            Amount a = Amount.parse(text);
            Amount back = Amount.parse(a.toString());
            // The input text is the assertion message, so a failure names which value broke the
            // round trip.
            assertEquals(text, a, back);
            assertEquals(text, a.toString(), back.toString());
        }
        Amount hundred = Amount.valueOf(100);
        assertEquals("100", hundred.toString());
        assertEquals("0.000001", Amount.valueOf(0.000001).toString());
        // Negative zero with a scale prints as plain 0.
        assertEquals("0", Amount.parse("-0.00").toString());

        // 1.50 equals 1.5, and equal amounts share a hash (HashMap keys in BackupStore, BudgetCore).
        Amount a = Amount.parse("1.50");
        Amount b = Amount.valueOf(1.5);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Neither scale nor the sign of zero changes the hash: 0.00 and -0 collide, as do 100 and
        // 1E+2.
        assertEquals(Amount.parse("0.00").hashCode(), Amount.parse("-0").hashCode());
        assertEquals(Amount.parse("100").hashCode(), Amount.parse("1E+2").hashCode());
        assertNotEquals(a, Amount.parse("1.51"));
        assertEquals(0, a.compareTo(b));
    }

    /** CalcEntry rounds results half up (away from zero on a tie) and hands its keypad text to parse. */
    @Test
    public void roundsHalfUpAndParsesKeypadText() {
        // Ties go away from zero for both signs: 1.005 becomes 1.01 and -1.005 becomes -1.01.
        assertEquals(Amount.parse("1.01"), Amount.parse("1.005").round(2));
        assertEquals(Amount.parse("-1.01"), Amount.parse("-1.005").round(2));
        assertEquals(Amount.parse("3"), Amount.parse("2.5").round(0));
        assertEquals(Amount.parse("0.6667"), Amount.parse("2").divide(3, 4));
        assertEquals(Amount.parse("-0.6667"), Amount.parse("-2").divide(3, 4));
        // 1 / 2 is exactly 0.5, which half up takes to 1 at scale 0.
        assertEquals(Amount.parse("1"), Amount.parse("1").divide(2, 0));

        assertEquals(Amount.parse("0"), Amount.parse("-"));
        assertEquals(Amount.parse("0"), Amount.parse(""));
        // A leading or trailing point, as the keypad leaves it, reads as 0.5 or 12.
        assertEquals(Amount.parse("0.5"), Amount.parse(".5"));
        assertEquals(Amount.parse("12"), Amount.parse("12."));
        assertEquals(Amount.parse("-0.5"), Amount.parse("-.5"));
    }
}
