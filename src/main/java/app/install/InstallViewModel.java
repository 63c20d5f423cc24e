/*
 * Keeps the install flow's state in a StateFlow that starts at UpdateIdle. requestInstall turns an
 * install request into one of two outcomes: it opens the settings screen that grants install
 * permission, or it calls ApiClient.install with the downloaded APK's URL. InstallStateObserver
 * reads and sets started so that the update check launches only once. If the installer fails, the
 * state becomes an UpdateMessage. If the settings screen cannot be opened, the failure is dropped.
 */
package app.install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.ViewModel;

import client.ApiClient;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import update.UpdateDownloaded;
import update.UpdateIdle;
import update.UpdateMessage;

public final class InstallViewModel extends ViewModel {
    public final ApiClient installer;
    public final MutableStateFlow<Object> installState;
    /**
     * A read-only view for observers. All writes go through installState.
     */
    public final StateFlow<Object> installStateFlow;
    /**
     * InstallStateObserver sets this to keep UpdateCheckJob from being launched a second time.
     */
    public boolean started;

    public InstallViewModel(ApiClient apiClient) {
        this.installer = apiClient;
        MutableStateFlow<Object> mutableStateFlow = StateFlowKt.MutableStateFlow(UpdateIdle.INSTANCE);
        this.installState = mutableStateFlow;
        this.installStateFlow = FlowKt.asStateFlow(mutableStateFlow);
    }

    /**
     * Acts only when the current state is UpdateDownloaded. Any other state makes this a no-op.
     */
    public final void requestInstall() {
        UpdateDownloaded updateDownloaded;
        // Reads one snapshot of the state. Any change after this read is not seen by this call.
        Object value = installState.getValue();
        if (value instanceof UpdateDownloaded) {
            updateDownloaded = (UpdateDownloaded) value;
        } else {
            updateDownloaded = null;
        }
        if (updateDownloaded != null) {
            ApiClient apiClient = this.installer;
            // Without permission to install packages, open the system settings page to grant it
            if (!apiClient.context.getPackageManager().canRequestPackageInstalls()) {
                // This branch only opens settings and then returns. Once permission is granted,
                // requestInstall must be called again to install.
                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                Context context = apiClient.context;
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // A new task, so startActivity works from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    return;
                } catch (Throwable th) {
                    // The failure is discarded and the state is left as it was, so the user gets
                    // no message when settings cannot be opened.
                    ResultKt.createFailure(th);
                    return;
                }
            }
            Object result;
            try {
                // Any Throwable thrown by install is caught and turned into a Result failure.
                apiClient.install(updateDownloaded.apkUrl);
                result = Unit.INSTANCE;
            } catch (Throwable th) {
                result = ResultKt.createFailure(th);
            }
            // On success result is Unit, so nothing is extracted and the state stays
            // UpdateDownloaded.
            Throwable thExceptionOrNull = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
            if (thExceptionOrNull != null) {
                String message = thExceptionOrNull.getMessage();
                if (message == null) {
                    // Fallback text for an exception that has no message.
                    message = "Не удалось открыть установщик";
                }
                UpdateMessage updateMessage = new UpdateMessage(message);
                installState.setValue(updateMessage);
            }
        }
    }
}
