/*
 * Runs a chain of suspended frames, where each frame's completion is the caller waiting for its
 * result. resumeWith feeds a result into invokeSuspend and wraps the return value or thrown
 * exception as a Result. It then releases the frame and passes that Result up to the completion,
 * looping while the completion is another BaseContinuation and calling resumeWith on the first one
 * that is not. A COROUTINE_SUSPENDED return stops the walk until that frame is resumed again.
 */
package app.coroutine;

import app.context.Continuation;
import app.intrinsics.IntrinsicsKt;
import app.jvm.Intrinsics;
import app.result.Result;
import app.result.ResultKt;
import java.io.Serializable;

public abstract class BaseContinuation
implements Continuation,
CoroutineStackFrame,
Serializable {
    private final Continuation completion;

    public BaseContinuation(Continuation continuation) {
        this.completion = continuation;
    }

    /**
     * Subclasses that can be started afresh override this; the default only checks completion and
     * then fails.
     */
    public Continuation create(Object object, Continuation continuation) {
        Intrinsics.checkNotNullParameter(continuation, "completion");
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }

    public final Continuation getCompletion() {
        return this.completion;
    }

    @Override
    public CoroutineStackFrame getCallerFrame() {
        Continuation continuation = this.completion;
        if (continuation instanceof CoroutineStackFrame) {
            return (CoroutineStackFrame) continuation;
        }
        return null;
    }

    public StackTraceElement getStackTraceElement() {
        return DebugMetadataKt.getStackTraceElement(this);
    }

    protected void releaseIntercepted() {
    }

    @Override
    public final void resumeWith(Object object) {
        Continuation continuation = this;
        // Walks up the completion chain iteratively instead of recursing
        do {
            DebugProbesKt.probeCoroutineResumed(continuation);
            BaseContinuation baseContinuation = (BaseContinuation) continuation;
            continuation = baseContinuation.completion;
            // A frame being resumed must have a completion to pass its result to.
            Intrinsics.checkNotNull(continuation);
            try {
                Object object2 = baseContinuation.invokeSuspend(object);
                // Suspended: the frame will be resumed later, so neither it nor its callers get a
                // result now.
                if (object2 == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return;
                }
                object = Result.constructorImpl(object2);
            } catch (Throwable throwable) {
                Result.Companion companion = Result.Companion;
                // Any Throwable, Errors included, becomes a failure Result handed to the
                // completion instead of propagating.
                object = Result.constructorImpl(ResultKt.createFailure(throwable));
            }
            // Runs only once the frame has produced a result, whether success or failure.
            baseContinuation.releaseIntercepted();
        } while (continuation instanceof BaseContinuation);
        continuation.resumeWith(object);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder().append("Continuation at ");
        Object element = this.getStackTraceElement();
        return stringBuilder.append(element == null ? this.getClass().getName() : element).toString();
    }

    protected abstract Object invokeSuspend(Object result);
}
