/*
 * Works as a DataStore edit block: create binds the preferences argument to a new instance, and
 * invokeSuspend deletes two entries from it.
 */
package app.prefs;

import androidx.datastore.preferences.core.MutablePreferences;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.ResultKt;

// Removes the stored access key and user e-mail.
public final class ClearAccountLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set only by create and cast to MutablePreferences in invokeSuspend, so it must hold the
     * editable preferences.
     */
    public Object preferences;

    public ClearAccountLambda(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        ClearAccountLambda lambda = new ClearAccountLambda(2, continuation);
        lambda.preferences = obj;
        return lambda;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // invoke runs the body at once with Unit as its input and returns Unit, so it never
        // suspends.
        ClearAccountLambda create = (ClearAccountLambda) create(obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        create.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if obj is a failed Result; invoke passes Unit, so this never throws on that
        // path.
        ResultKt.throwOnFailure(obj);
        MutablePreferences mutablePreferences = (MutablePreferences) this.preferences;
        mutablePreferences.remove(AppPreferences.accessKey);
        mutablePreferences.remove(AppPreferences.userEmailKey);
        return Unit.INSTANCE;
    }
}
