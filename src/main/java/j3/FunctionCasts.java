/*
 * Checks that an object is a function of a given arity and otherwise raises a ClassCastException.
 * The exception is passed through k_2.i with this class's name before it is thrown. asFunction
 * lets null through unchecked.
 */
package j3;

public abstract class FunctionCasts {
    public static Object asFunction(Object obj, int arity) {
        // Example: arity 2 with a non-null object that fails the check gives "<its class name>
        // cannot be cast to kotlin.jvm.functions.Function2".
        if (obj != null && !isFunctionOfArity(obj, arity)) {
            throwCastError(obj, "kotlin.jvm.functions.Function" + arity);
        }
        return obj;
    }

    public static int arityOf(Object func) {
        if (func instanceof h_2) return ((h_2)func).e();
        else if (func instanceof i3.a_2) return 0;
        else if (func instanceof i3.l_2) return 1;
        else if (func instanceof i3.p_2) return 2;
        else if (func instanceof i3.q_2) return 3;
        else if (func instanceof i3.r_2) return 4;
        else if (func instanceof i3.t_2) return 6;
        // Any type not listed yields -1.
        return -1;
    }

    public static boolean isFunctionOfArity(Object func, int arity) {
        return (func instanceof x2.c_2) && arityOf(func) == arity;
    }

    private static Throwable sanitize(Throwable throwable) {
        return k_2.i(throwable, FunctionCasts.class.getName());
    }

    /**
     * Never returns normally: it throws what sanitize returns, cast to ClassCastException.
     */
    public static ClassCastException sanitizeClassCast(ClassCastException exception) {
        throw (ClassCastException) sanitize(exception);
    }

    public static void throwCastError(Object obj, String expected) {
        throwClassCast((obj == null ? "null" : obj.getClass().getName()) + " cannot be cast to " + expected);
    }

    public static void throwClassCast(String message) { throw sanitizeClassCast(new ClassCastException(message)); }
}
