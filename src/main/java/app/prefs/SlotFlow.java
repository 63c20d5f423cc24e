/*
 * Wraps a source flow so that each collect puts an IndexedCollector between the source and the
 * caller's collector. The switch in collect derives the IndexedCollector index from variant. A new
 * IndexedCollector is built for every collect call, so two collections of one SlotFlow share no
 * collector state. The source is collected with the caller's own continuation, so the SlotFlow
 * collection finishes or suspends exactly when the source collection does.
 */
package app.prefs;

import app.subscription.ui.IndexedCollector;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

/**
 * Flow over the stored preferences whose values are passed through the
 * {@link IndexedCollector} mapping chosen by {@link #variant}.
 */
public final class SlotFlow implements Flow {
    /**
     * Fixed at construction and never changed, so one SlotFlow always uses the same
     * IndexedCollector index on every collect.
     */
    public final int variant;
    /**
     * Collected afresh on every collect call; SlotFlow holds no values from it between
     * collections.
     */
    public final Flow source;

    public SlotFlow(Flow source, int variant) {
        this.variant = variant;
        this.source = source;
    }

    @Override
    public Object collect(final FlowCollector collector, Continuation continuation) {
        // Variants 0–8 and 10–17 use variant + 2, variants 19–23 use variant + 1, variant 9 uses
        // 1, variant 18 uses 11 and the default uses 25. Variants 0–24 therefore cover indices 1
        // to 25, each used once.
        switch (variant) {
            case 0: {
                Object result = source.collect(new IndexedCollector(collector, 2), continuation);
                // A finished source collect is reported as Unit whatever it returned. Only the
                // suspension marker is passed up as is, which tells the caller to wait for
                // resumption.
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 1: {
                Object result = source.collect(new IndexedCollector(collector, 3), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 2: {
                Object result = source.collect(new IndexedCollector(collector, 4), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 3: {
                Object result = source.collect(new IndexedCollector(collector, 5), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 4: {
                Object result = source.collect(new IndexedCollector(collector, 6), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 5: {
                Object result = source.collect(new IndexedCollector(collector, 7), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 6: {
                Object result = source.collect(new IndexedCollector(collector, 8), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 7: {
                Object result = source.collect(new IndexedCollector(collector, 9), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 8: {
                Object result = source.collect(new IndexedCollector(collector, 10), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            // Variant 9 breaks the +2 run and takes index 1. Index 11, which the run would give
            // it, goes to variant 18.
            case 9: {
                Object result = source.collect(new IndexedCollector(collector, 1), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            // The +2 run resumes here: variant 10 takes index 12, and variant 17 takes index 19.
            case 10: {
                Object result = source.collect(new IndexedCollector(collector, 12), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 11: {
                Object result = source.collect(new IndexedCollector(collector, 13), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 12: {
                Object result = source.collect(new IndexedCollector(collector, 14), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 13: {
                Object result = source.collect(new IndexedCollector(collector, 15), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 14: {
                Object result = source.collect(new IndexedCollector(collector, 16), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 15: {
                Object result = source.collect(new IndexedCollector(collector, 17), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 16: {
                Object result = source.collect(new IndexedCollector(collector, 18), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 17: {
                Object result = source.collect(new IndexedCollector(collector, 19), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            // Variant 18 takes index 11, which variant 9 leaves free.
            case 18: {
                Object result = source.collect(new IndexedCollector(collector, 11), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            // From variant 19 the offset drops to +1, because variants 10 to 17 already hold
            // indices 12 to 19. Variant 19 takes index 20, and variant 23 takes index 24.
            case 19: {
                Object result = source.collect(new IndexedCollector(collector, 20), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 20: {
                Object result = source.collect(new IndexedCollector(collector, 21), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 21: {
                Object result = source.collect(new IndexedCollector(collector, 22), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 22: {
                Object result = source.collect(new IndexedCollector(collector, 23), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            case 23: {
                Object result = source.collect(new IndexedCollector(collector, 24), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
            // Variant 24 lands here with index 25, as would any value outside 0 to 23. A new
            // variant needs its own case above this default, or it shares index 25.
            default: {
                Object result = source.collect(new IndexedCollector(collector, 25), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            }
        }
    }
}
