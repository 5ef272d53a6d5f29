package j3;

import java.io.Serializable;

public abstract class Lambda implements h_2, Serializable {

    private final int arity;

    public Lambda(int arity) {
        this.arity = arity;
    }

    @Override
    public int e() {
        return arity;
    }

    @Override
    public String toString() {
        // The text comes from r_2.f; k_2.d gets it with a label naming that call.
        String result = r_2.f(this);
        k_2.d(result, "renderLambdaToString(this)");
        return result;
    }
}
