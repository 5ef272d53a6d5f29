/*
 * Base frame for restricted-suspension coroutines: it accepts only completions with
 * EmptyCoroutineContext and always reports that context itself.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;

public abstract class RestrictedContinuation
extends BaseContinuationImpl {
    public RestrictedContinuation(Continuation continuation) {
        super(continuation);
        // A null completion is allowed; any completion whose context is not EmptyCoroutineContext is
        // rejected.
        if (continuation != null && continuation.getContext() != EmptyCoroutineContext.INSTANCE) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
        }
    }

    @Override
    public CoroutineContext getContext() {
        // Ignores the completion entirely, so even a frame built with a null completion yields a
        // usable context.
        return EmptyCoroutineContext.INSTANCE;
    }
}
