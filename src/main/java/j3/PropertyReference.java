/*
 * A property reference whose flags set topLevel (bit 0) and whether it is its own reflected form
 * (bit 1). Example: flags 3 make it top-level and self-reflected, so getReflected returns this
 * without calling computeReflected. toString then prints "property " plus the name plus " (Kotlin
 * reflection is not available)".
 */
package j3;

import kotlin.jvm.internal.Intrinsics;

public abstract class PropertyReference extends ReferenceBase implements kotlin.reflect.KProperty {

    private final boolean selfReflected;

    public PropertyReference(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, (flags & 1) == 1);
        this.selfReflected = (flags & 2) == 2;
    }

    @Override
    public kotlin.reflect.KCallable getReflected() {
        return selfReflected ? this : super.getReflected();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof PropertyReference) {
            PropertyReference other = (PropertyReference) obj;
            // Unlike FunctionReference, the owners are compared with equals directly and flags are
            // not compared. Any other KProperty is compared against this reference's reflected
            // form.
            return getOwner().equals(other.getOwner()) &&
                    getName().equals(other.getName()) &&
                    getSignature().equals(other.getSignature()) &&
                    Intrinsics.areEqual(getReceiver(), other.getReceiver());
        }
        if (obj instanceof kotlin.reflect.KProperty) {
            return obj.equals(getReflected());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (getOwner().hashCode() * 31 + getName().hashCode()) * 31 + getSignature().hashCode();
    }

    @Override
    public String toString() {
        kotlin.reflect.KCallable reflected = getReflected();
        if (reflected != this) {
            return reflected.toString();
        }
        return "property " + getName() + " (Kotlin reflection is not available)";
    }
}
