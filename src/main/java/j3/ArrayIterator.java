/*
 * Iterates an Object array from index 0 to its end, holding the array reference itself; remove
 * always throws. Past the end, next undoes its increment so index stays at array.length, then
 * throws NoSuchElementException.
 */
package j3;

import java.util.Iterator;
import java.util.NoSuchElementException;
import kotlin.jvm.internal.Intrinsics;

final class ArrayIterator implements Iterator {

   private int index = 0;
   private final Object[] array;

   public ArrayIterator(Object[] array) {
        Intrinsics.checkNotNullParameter(array, "array");

      this.array = array;
   }

   @Override
   public boolean hasNext() {
      return index < array.length;
   }

   @Override
   public Object next() {
      try {
         return array[index++];
      } catch (ArrayIndexOutOfBoundsException exception) {
         index--;
         throw new NoSuchElementException(exception.getMessage());
      }
   }

    @Override
    public void remove() {
       throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

}
