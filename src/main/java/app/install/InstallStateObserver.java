package app.install;

import androidx.lifecycle.ViewModelKt;

import h2.D_2;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body that starts the ping job at most once per InstallViewModel.
 */
public final class InstallStateObserver extends SuspendLambda implements Function2 {
    public final InstallViewModel viewModel;

    public InstallStateObserver(InstallViewModel installViewModel, Continuation continuation) {
        super(2, continuation);
        this.viewModel = installViewModel;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Each invoke builds a fresh instance through create, so one instance is never resumed
        // twice.
        return ((InstallStateObserver) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        return new InstallStateObserver(this.viewModel, continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if this run was resumed with a failure.
        ResultKt.throwOnFailure(obj);
        InstallViewModel installViewModel = this.viewModel;
        // started is set before the ping job is handed off. Later runs of this block then return
        // without starting another.
        if (!installViewModel.started) {
            installViewModel.started = true;
            D_2.v(ViewModelKt.getViewModelScope(installViewModel), null, 0, new PingViewModel(installViewModel, null), 3);
        }
        return Unit.INSTANCE;
    }
}
