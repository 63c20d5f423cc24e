/*
 * A suspend edit block for DataStore that writes one string as the access key. saveAccessKey
 * passes an instance to edit, which calls invoke with the mutable preferences and a continuation.
 * invoke runs a fresh copy made by create that holds those preferences. invokeSuspend then writes
 * value under AppPreferences.accessKey.
 */
package app.prefs;

import androidx.datastore.preferences.core.MutablePreferences;

import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

// Stores the given string as the access key (AppPreferences.putAccessKey).
public final class SetAccessKeyLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set only on the copy made by create; it stays null on the instance given to edit.
     */
    public Object preferences;
    public final String value;

    public SetAccessKeyLambda(String value, Continuation continuation) {
        // Arity 2 matches invoke's two arguments, the preferences and the continuation.
        super(2, continuation);
        this.value = value;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        SetAccessKeyLambda lambda = new SetAccessKeyLambda(value, continuation);
        lambda.preferences = obj;
        return lambda;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SetAccessKeyLambda) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed result is rethrown here; otherwise the single write below runs without
        // suspending and returns Unit.
        ResultKt.throwOnFailure(obj);
        ((MutablePreferences) this.preferences).set(AppPreferences.accessKey, value);
        return Unit.INSTANCE;
    }
}
