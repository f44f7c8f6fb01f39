/*
 * Wraps ArrayList so that each overridden mutating method first calls the abstract checkMutable
 * hook and only then delegates to ArrayList. If a subclass's checkMutable throws, the call ends
 * before the list is changed. Methods that are not overridden here reach ArrayList directly.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;

public abstract class GuardedArrayList<E> extends ArrayList<E> {

    /**
     * Runs before every override below delegates to super; returning normally lets the change go
     * ahead.
     */
    public abstract void checkMutable();

    /**
     * The capacity only sizes ArrayList's initial backing array; the list still starts empty.
     */
    public GuardedArrayList(int capacity) {
        super(capacity);
    }

    @Override
    public boolean add(E object) {
        checkMutable();
        return super.add(object);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        checkMutable();
        return super.addAll(collection);
    }

    @Override
    public void clear() {
        checkMutable();
        super.clear();
    }

    @Override
    public E remove(int index) {
        checkMutable();
        return super.remove(index);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        checkMutable();
        return super.removeAll(collection);
    }

    @Override
    public void removeRange(int start, int end) {
        checkMutable();
        super.removeRange(start, end);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        checkMutable();
        return super.retainAll(collection);
    }

    @Override
    public E set(int index, E object) {
        checkMutable();
        return super.set(index, object);
    }

    @Override
    public void add(int index, E object) {
        checkMutable();
        super.add(index, object);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        checkMutable();
        return super.addAll(index, collection);
    }

    @Override
    public boolean remove(Object object) {
        checkMutable();
        return super.remove(object);
    }
}
