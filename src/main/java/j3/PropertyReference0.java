package j3;

public abstract class PropertyReference0 extends PropertyReference implements n3.e_2 {

    public PropertyReference0(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public Object a() {
        return get();
    }

    @Override
    protected n3.a_2 computeReflected() {
        // Builds the reflected form with r_2.d in place of the base class path.
        return r_2.d(this);
    }
}
