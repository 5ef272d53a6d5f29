/*
 * Adds a coroutine context and a cached, interceptor-wrapped view of the frame to the base
 * continuation. getIntercepted asks the context's ContinuationInterceptor once and remembers its
 * wrapper. releaseIntercepted, called by the base resume loop after the frame finishes, hands that
 * wrapper back and replaces it with CompletedContinuation.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.CompletedContinuation;
import kotlin.jvm.internal.Intrinsics;

public abstract class ContextContinuation
extends BaseContinuationImpl {
    private final CoroutineContext _context;
    private transient Continuation intercepted;

    public ContextContinuation(Continuation continuation) {
        // Inherits the completion's context; with a null completion the context is null and
        // getContext fails its null check.
        this(continuation, continuation != null ? continuation.getContext() : null);
    }

    public ContextContinuation(Continuation continuation, CoroutineContext coroutineContext) {
        super(continuation);
        this._context = coroutineContext;
    }

    @Override
    public CoroutineContext getContext() {
        CoroutineContext coroutineContext = this._context;
        Intrinsics.checkNotNull(coroutineContext);
        return coroutineContext;
    }

    // Caches the interceptor's wrapper, or this continuation when there is none
    public final Continuation getIntercepted() {
        Continuation continuation = this.intercepted;
        if (continuation == null) {
            ContinuationInterceptor continuationInterceptor = (ContinuationInterceptor) this.getContext().get(ContinuationInterceptor.Key);
            continuation = continuationInterceptor != null ? continuationInterceptor.interceptContinuation(this) : null;
            if (continuation == null) {
                continuation = this;
            }
            this.intercepted = continuation;
        }
        return continuation;
    }

    @Override
    protected void releaseIntercepted() {
        Continuation continuation = this.intercepted;
        // Null means getIntercepted never ran, and this means no interceptor wrapped it, so
        // neither case has anything to release.
        if (continuation != null && continuation != this) {
            CoroutineContext.Element element = this.getContext().get(ContinuationInterceptor.Key);
            Intrinsics.checkNotNull(element);
            ((ContinuationInterceptor)element).releaseInterceptedContinuation(continuation);
        }
        // Set in every case, so a later getIntercepted returns the completed marker instead of
        // intercepting again.
        this.intercepted = CompletedContinuation.INSTANCE;
    }
}
