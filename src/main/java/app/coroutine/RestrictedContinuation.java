package app.coroutine;

import app.context.Continuation;
import app.context.CoroutineContext;
import app.context.EmptyContext;

public abstract class RestrictedContinuation
extends BaseContinuation {
    public RestrictedContinuation(Continuation continuation) {
        super(continuation);
        // A null completion is allowed; any completion whose context is not EmptyContext is
        // rejected.
        if (continuation != null && continuation.getContext() != EmptyContext.INSTANCE) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
        }
    }

    @Override
    public CoroutineContext getContext() {
        return EmptyContext.INSTANCE;
    }
}
