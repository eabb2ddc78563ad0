/*
 * Stand-in for the Android support library's ArraySet, which no registry here serves in the
 * version the code calls. It hands on to a JDK set.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ArraySet<E> extends AbstractSet<E> {
    private final Set<E> items = new HashSet<>();

    @Override
    public boolean add(E item) {
        return items.add(item);
    }

    @Override
    public boolean contains(Object item) {
        return items.contains(item);
    }

    @Override
    public boolean remove(Object item) {
        return items.remove(item);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
