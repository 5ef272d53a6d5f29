package j3;

public abstract class PropertyReference0 extends PropertyReference implements kotlin.reflect.KProperty0 {

    public PropertyReference0(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public Object invoke() {
        return get();
    }

    @Override
    protected kotlin.reflect.KCallable computeReflected() {
        // Builds the reflected form with ReflectionFactory.propertyRef0 in place of the base class path.
        return new ReflectionFactory().propertyRef0(this);
    }
}
