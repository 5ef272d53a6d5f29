/*
 * Attaches a suppressed exception to a cause by calling Throwable's addSuppressed through
 * reflection. The method is looked up once, in a lazily initialized holder class. If the lookup
 * found nothing, the call does nothing, and any failure of the reflective call propagates
 * unchecked. newStrategy hands out a new no-op strategy each time.
 */
package compat;

import java.lang.reflect.Method;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import strategy.NoOpSuppressStrategy;
import strategy.SuppressStrategy;

public class ThrowableSuppressor {

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Method m = ThrowableMethods.addSuppressedMethod;
            // A null method means no matching public addSuppressed was found, so the exception is
            // quietly not recorded.
            if (m != null) {
                m.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public SuppressStrategy newStrategy() {
        return new NoOpSuppressStrategy();
    }

    // Rethrows any exception of the reflective call unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class ThrowableMethods {
        public static final ThrowableMethods instance = new ThrowableMethods();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            Method getSuppressed = null;
            Method addSuppressed;

            // The holder's static block runs on the first use of ThrowableMethods, which is the
            // first addSuppressed call.
            var throwableMethods = Throwable.class.getMethods();
            // Takes the first public addSuppressed whose parameter types pass the ArraysKt.first
            // check against Throwable; if none matches, the field stays null.
            addSuppressed = Arrays.stream(throwableMethods)
                    .filter(method -> method.getName().equals("addSuppressed") && Throwable.class.equals(ArraysKt.first(method.getParameterTypes())))
                    .findFirst()
                    .orElse(null);

            // The first public method named getSuppressed is kept, whatever its parameters.
            for (var method : throwableMethods) {
                if (method.getName().equals("getSuppressed")) {
                    getSuppressed = method;
                    break;
                }
            }

            addSuppressedMethod = addSuppressed;
            getSuppressedMethod = getSuppressed;
        }
    }
}
