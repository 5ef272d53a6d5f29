/*
 * A callable reference that carries an arity on top of the identity fields kept in ReferenceBase.
 * It serves as its own reflected form, because ReflectionFactory.function returns its argument.
 * equals compares name, signature, flags, arity, receiver and owner, while hashCode uses only
 * owner, name and signature, so equal references hash alike.
 */
package j3;

import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;

public abstract class FunctionReference extends ReferenceBase implements FunctionBase, kotlin.reflect.KFunction {

    private final int arity;
    private final int flags;

    public FunctionReference(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        // Bit 0 of flags becomes topLevel and the remaining bits are kept shifted down. Example:
        // flags 5 gives topLevel true and stored flags 2.
        super(receiver, owner, name, signature, (flags & 1) == 1);
        this.arity = arity;
        this.flags = (flags >> 1);
    }

    @Override
    protected kotlin.reflect.KCallable computeReflected() {
        return new ReflectionFactory().function(this);
    }

    @Override
    public int getArity() {
        return arity;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof FunctionReference) {
            FunctionReference other = (FunctionReference) obj;
            return
                    getName().equals(other.getName()) &&
                    getSignature().equals(other.getSignature()) &&
                    flags == other.flags &&
                    arity == other.arity &&
                    Intrinsics.areEqual(getReceiver(), other.getReceiver()) &&
                    Intrinsics.areEqual(getOwner(), other.getOwner());
        }
        // Other KFunction objects are not references of this kind, so the comparison is left to their
        // equals against this one's reflected form.
        if (obj instanceof kotlin.reflect.KFunction) {
            return obj.equals(getReflected());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null owner contributes 0; otherwise the owner's hash times 31 is added before the
        // name's hash.
        int result = getOwner() == null ? 0 : getOwner().hashCode() * 31;
        return ((result + getName().hashCode()) * 31) + getSignature().hashCode();
    }

    @Override
    public String toString() {
        kotlin.reflect.KCallable reflected = getReflected();
        if (reflected != this) {
            return reflected.toString();
        }
        // Reached when getReflected yields this, which is the case with the shown
        // ReflectionFactory unless a subclass overrides it.
        return "<init>".equals(getName())
                ? "constructor (Kotlin reflection is not available)"
                : "function " + getName() + " (Kotlin reflection is not available)";
    }
}
