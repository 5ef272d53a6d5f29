/*
 * Restricted-suspension lambda frame that also reports its arity through FunctionBase; the
 * constructor's context check applies to it unchanged.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public abstract class RestrictedLambda
extends RestrictedContinuation
implements FunctionBase {
    private final int arity;

    public RestrictedLambda(int n, Continuation continuation) {
        super(continuation);
        this.arity = n;
    }

    @Override
    public int getArity() {
        return this.arity;
    }

    @Override
    public String toString() {
        String string2;
        // The unbound lambda object has no completion and prints as a lambda signature; a started
        // frame uses the base frame description.
        if (this.getCompletion() == null) {
            string2 = Reflection.renderLambdaToString(this);
            Intrinsics.checkNotNullExpressionValue(string2, "renderLambdaToString(this)");
        } else {
            string2 = super.toString();
        }
        return string2;
    }
}
