package app.queue

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.di.Backend
import app.di.ServiceLocator
import app.subscription2.SupportApi
import app.subscription2.SupportMessage
import app.subscription2.SupportRepository
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The support tab: the chat with support (kept history, sends and retries, polling for replies)
 * and the Telegram binding (bind code with its countdown, the bound account).
 */
class SupportViewModel(application: Application) : AndroidViewModel(application) {
    val apiLayer: SupportApi = ServiceLocator.supportApi(application)
    val supportRepository: SupportRepository = ServiceLocator.supportRepository(application)

    /** The chat is configured once the backend's address is set. */
    val uiState = MutableStateFlow(SupportUiState(botApiEnabled = Backend.baseUrl.isNotBlank()))
    val state: StateFlow<SupportUiState> = uiState.asStateFlow()
    val messages: StateFlow<List<SupportMessage>> =
        supportRepository.messages.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        viewModelScope.launch { loadBindStatus() }
    }

    /** Polls for support replies until the caller's scope ends. */
    suspend fun startPolling() = coroutineScope { pollSupportReplies(this@SupportViewModel) }

    /** The Telegram username messages are signed with, once bound. */
    fun fetchUsername(): String? = (uiState.value.bindState as? BindState.Bound)?.telegramUsername

    fun send() {
        val text = uiState.value.draft.trim()
        // Ignored while isSending is set, so a second tap cannot enqueue the same draft
        // twice.
        if (text.isBlank() || uiState.value.isSending) return
        viewModelScope.launch { EnqueueJob(this@SupportViewModel, text).execute() }
    }

    fun retry(msg: SupportMessage) {
        viewModelScope.launch { ResendMessageJob(this@SupportViewModel, msg.messageId).execute() }
    }

    fun requestClearChat() = uiState.update { it.copy(showClearConfirm = true) }

    fun cancelClearChat() = uiState.update { it.copy(showClearConfirm = false) }

    fun clearChat() {
        viewModelScope.launch { clearHistory() }
    }

    fun requestBindCode() {
        viewModelScope.launch { RequestBindCodeJob(this@SupportViewModel).execute() }
    }

    fun confirmBindCode() {
        val code = uiState.value.bindCodeInput
        // Runs only with exactly six characters and while the issued code is shown. Otherwise
        // the tap does nothing.
        if (code.length != 6 || uiState.value.bindState !is BindState.CodeShown) return
        viewModelScope.launch { bindCode(code) }
    }

    // Clears every bind code field in one update, so no stale code or countdown outlives
    // the unbound state.
    fun resetBindState() = uiState.update { state ->
        state.copy(bindState = BindState.Unbound, bindCodeInput = "", bindCode = null, bindCodeExpiresAt = null, bindCodeRemainingSec = null)
    }

    fun dismissError() = uiState.update { state -> state.copy(errorMessage = null) }

    fun onDraftChange(text: String) = uiState.update { it.copy(draft = text) }

    fun onBindCodeChange(code: String) = uiState.update { it.copy(bindCodeInput = code) }

    fun useTemplate(template: String) = onDraftChange(template)
}
