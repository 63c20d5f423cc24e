/*
 * A suspend block tied to one InstallViewModel that starts the update check at most once. It sets
 * the model's started flag and launches UpdateCheckJob in the model's viewModelScope. invoke
 * builds a fresh copy through create and runs invokeSuspend straight away. The body has no
 * suspension point, so it finishes in one pass and returns Unit. The started flag on the view
 * model is the state shared with InstallViewModel.
 */
package app.install;

import androidx.lifecycle.ViewModelKt;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class InstallStateObserver extends SuspendLambda implements Function2<Object, Object, Object> {
    public final InstallViewModel viewModel;

    public InstallStateObserver(InstallViewModel installViewModel, Continuation continuation) {
        super(2, continuation);
        this.viewModel = installViewModel;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The first argument is dropped, because create keeps only the view model.
        return ((InstallStateObserver) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        return new InstallStateObserver(this.viewModel, continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // If the block is resumed with a failed result, that failure is rethrown here, before any
        // state changes.
        ResultKt.throwOnFailure(obj);
        InstallViewModel installViewModel = this.viewModel;
        // This guard makes repeated runs of the block launch the check only once. The flag is set
        // before the launch.
        if (!installViewModel.started) {
            installViewModel.started = true;
            // The job runs in viewModelScope, so it is cancelled when the view model is cleared.
            // Passing null leaves the job's continuation to the launcher.
            BuildersKt.launch(ViewModelKt.getViewModelScope(installViewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateCheckJob(installViewModel, null));
        }
        return Unit.INSTANCE;
    }
}
