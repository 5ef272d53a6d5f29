package j3;

import java.io.Serializable;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public abstract class Lambda implements FunctionBase, Serializable {

    private final int arity;

    public Lambda(int arity) {
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return arity;
    }

    @Override
    public String toString() {
        // The text comes from renderLambdaToString; checkNotNullExpressionValue gets it with a label naming that call.
        String result = Reflection.renderLambdaToString(this);
        Intrinsics.checkNotNullExpressionValue(result, "renderLambdaToString(this)");
        return result;
    }
}
