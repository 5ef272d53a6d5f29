/*
 * Holds the identity of a callable reference (receiver, owner class, name, signature, top-level
 * flag) and lazily caches its reflected form, which subclasses build in computeReflected. The
 * cache field is transient, so after deserialization the first getReflected call builds it again.
 */
package j3;

import java.io.Serializable;
import kotlin.jvm.internal.Reflection;

public abstract class ReferenceBase implements kotlin.reflect.KCallable, Serializable {

    /**
     * One shared instance of the private NoReceiver class. NoReceiver does not override equals, so
     * it only equals itself.
     */
    public static final Object NO_RECEIVER = NoReceiver.instance;

    private static class NoReceiver implements Serializable {
        private static final NoReceiver instance = new NoReceiver();
    }

    protected final Object receiver;
    private final Class owner;
    private final String name;
    private final String signature;
    private final boolean topLevel;

    private transient kotlin.reflect.KCallable reflected;

    protected ReferenceBase(Object receiver, Class owner, String name, String signature, boolean topLevel) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.topLevel = topLevel;
    }

    protected abstract kotlin.reflect.KCallable computeReflected();

    public kotlin.reflect.KCallable getReflected() {
        kotlin.reflect.KCallable reflected = this.reflected;
        // computeReflected runs once per instance, unless it returns null, in which case every
        // call runs it again.
        if (reflected == null) {
            this.reflected = reflected = computeReflected();
        }
        return reflected;
    }

    public Object getReceiver() {
        return receiver;
    }

    public String getName() {
        return name;
    }

    public kotlin.reflect.KDeclarationContainer getOwner() {
        Class owner = this.owner;
        // A reference without an owner class has a null owner.
        if (owner == null) return null;

        // topLevel comes from bit 0 of the subclass flags and chooses between getOrCreateKotlinPackage and getOrCreateKotlinClass.
        return topLevel ? Reflection.getOrCreateKotlinPackage(owner) : Reflection.getOrCreateKotlinClass(owner);
    }

    public String getSignature() {
        return signature;
    }
}
