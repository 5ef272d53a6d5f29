package app.account;

import java.math.BigDecimal;

public final class Amount implements Comparable<Amount> {
    private final BigDecimal value;

    private Amount(BigDecimal value) {
        this.value = value;
    }

    public static Amount valueOf(double value) {
        return new Amount(BigDecimal.valueOf(value));
    }

    public static Amount parse(String text) {
        return new Amount(new BigDecimal(text));
    }

    @Override
    public int compareTo(Amount other) {
        return value.compareTo(other.value);
    }
}
