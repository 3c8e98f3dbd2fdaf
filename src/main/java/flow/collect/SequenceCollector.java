/*
 * Adapts a Kotlin Sequence to a suspending collector. collect hands the sequence's iterator to
 * collectIterator and passes the coroutine-suspended marker straight through. Any other result is
 * replaced by Unit, so callers only ever see the marker or Unit.
 */
package flow.collect;

import java.util.Iterator;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.sequences.Sequence;

/**
 * Emits single values or whole iterators; collect feeds a sequence's iterator to collectIterator.
 */
public abstract class SequenceCollector {

    public abstract Object emit(Object obj, Continuation continuation);

    public abstract Object collectIterator(Iterator iterator, Continuation continuation);

    public final Object collect(Sequence sequence, Continuation completion) {
        Object invoke = collectIterator(sequence.iterator(), completion);
        if (invoke == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return invoke;
        }
        return Unit.INSTANCE;
    }
}
