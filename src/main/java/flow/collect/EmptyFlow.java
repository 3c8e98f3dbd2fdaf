/*
 * A single shared empty sequence. Its iterator is the shared empty iterator, and get at any index
 * returns the instance itself.
 */
package flow.collect;

import java.util.Iterator;

import iteration.EmptyIterators;

final class EmptyFlow implements Sequence, IndexedSequence {
    public static final EmptyFlow INSTANCE = new EmptyFlow();

    private EmptyFlow() {}

    @Override
    public EmptyFlow get(int index) {
        return INSTANCE;
    }

    @Override
    public Iterator iterator() {
        return EmptyIterators.EMPTY;
    }
}
