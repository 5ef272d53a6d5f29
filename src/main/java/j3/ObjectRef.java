/*
 * A mutable one-element box; toString prints the element, or "null".
 */
package j3;

import java.io.Serializable;

public final class ObjectRef implements Serializable {

    public Object element;

    @Override
    public String toString() {
        return String.valueOf(element);
    }
};
