/*
 * Wraps one iterator as an Iterable; each iterator() call returns that same instance, so only one
 * traversal sees elements.
 */
package unnamed;

import java.util.Iterator;

public final class IterableWrapper implements Iterable {

    public final Iterator iterator;

    public IterableWrapper(Iterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public Iterator iterator() {
        return iterator;
    }
}
