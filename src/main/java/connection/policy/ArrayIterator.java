/*
 * Walks the items of a TimeoutPolicy.ArrayWrapper from index zero, stopping at the array end or
 * the first null slot, so a partly filled array reads as a shorter sequence.
 */
package connection.policy;

import java.util.Iterator;

public class ArrayIterator implements Iterator
{
    public final TimeoutPolicy.ArrayWrapper array;
    public int position;
    
    public ArrayIterator(TimeoutPolicy.ArrayWrapper array)
    {
        this.array = array;
        this.position = 0;
    }
    
    @Override
    public boolean hasNext()
    {
        // The length check comes first so that reading the slot never indexes past the array.
        return position < array.items.length && TimeoutPolicy.ArrayWrapper.getItems(array)[position] != null;                
    }

    @Override
    public Object next()
    {
        return TimeoutPolicy.ArrayWrapper.getItems(array)[position++];
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

}
