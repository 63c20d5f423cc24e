/*
 * Saves one suspended IndexedCollector.emit call and re-enters emit with itself when the coroutine
 * resumes.
 */
package app.prefs;

import app.subscription.ui.IndexedCollector;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation of IndexedCollector.emit; the sign bit of label marks a resumed call.
public final class EmitStepO extends ContinuationImpl {
    public int label;
    public Object result;
    public final IndexedCollector owner;

    public EmitStepO(IndexedCollector owner, Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        // The resumed outcome reaches emit only through result, because the value argument passed
        // back to emit is null.
        result = obj;
        label |= Integer.MIN_VALUE;
        return owner.emit(null, this);
    }
}
