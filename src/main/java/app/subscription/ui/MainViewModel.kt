/*
 * Backs the key-entry screen. It holds an AuthFormState in a state flow and reformats typed input.
 * It also asks the backend to mail a key, and on submit turns the input into a stored access key,
 * plus a fetched server list for links. The repository and refresher come from ServiceLocator, and
 * init starts eager state flows so they are collected from creation. Input edits clear any error.
 * sendKeyToEmail and submit set isSubmitting while their coroutine runs, then either reset the
 * form and call the callback or leave an error message.
 */
package app.subscription.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.di.Backend
import app.di.ServiceLocator
import app.prefs.clearSubscription
import app.prefs.saveAccessKey
import app.tasks.formatKey
import app.tasks.isKeySeparator
import com.norviro.app.data.model.SubscriptionResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val repository = ServiceLocator.repository(application.applicationContext)
    val subscriptionService = ServiceLocator.subscriptionRefresher(application.applicationContext)

    /**
     * Built in init by passing the stored-key state flow through FlowAdapter in mode 0. It reads
     * false until the adapted flow first emits.
     */
    val hasKey: StateFlow<Boolean>

    init {
        // Eager sharing with an empty-string start turns the key flow into a StateFlow, which
        // FlowAdapter's mode-0 cast requires, and keeps it collected from creation.
        val keyInput = repository.accessKeyFlow.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = ""
        )
        hasKey = FlowAdapter<Boolean>(keyInput, 0).stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = false
        )
        repository.subscriptionUrlFlow.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = ""
        )
    }

    /**
     * Every change goes through update{}, so edits made from coroutines and from the UI are
     * applied atomically.
     */
    private val _state = MutableStateFlow(AuthFormState())
    val state = _state.asStateFlow()

    /** The form's state as the glue that checks an e-mail before sending it writes it (CallbackLambda). */
    val mutableState: MutableStateFlow<AuthFormState> get() = _state

    /**
     * Three cases. Input containing "://" is kept as a link, cut to 256 chars. Input of only
     * digits and separators keeps its first 16 digits, for example 18 digits "123456789012345678"
     * become formatKey("1234567890123456"). Anything else is cut to 256. A blank string passes the
     * all-check and reaches formatKey with no digits.
     */
    fun updateInput(input: String) {
        val trimmed = input.trim()
        val formatted = when {
            // Если введена ссылка — не форматируем
            trimmed.contains("://") -> trimmed.take(256)
            // Если только цифры и разделители — форматируем ключ
            trimmed.all { it.isDigit() || isKeySeparator(it) } -> {
                val digits = trimmed.filter { it.isDigit() }
                formatKey(digits.take(16))
            }
            else -> trimmed.take(256)
        }
        // Each edit clears a previous error but leaves isSubmitting and infoMessage as they are.
        _state.update {
            it.copy(keyInput = formatted, errorMessage = null)
        }
    }

    fun updateEmail(email: String) {
        _state.update {
            it.copy(emailInput = email, errorMessage = null)
        }
    }

    /**
     * Sets isSubmitting, then awaits repository.saveEmail. On false, the typed e-mail stays with
     * an error message and onSent is not called.
     */
    fun sendKeyToEmail(
        email: String,
        onSent: () -> Unit
    ) {
        viewModelScope.launch {
            _state.update {
                it.copy(isSubmitting = true, errorMessage = null)
            }
            // The backend's answer decides the message: a refused or unreachable request keeps the form.
            if (!repository.saveEmail(email)) {
                _state.update { it.copy(isSubmitting = false, errorMessage = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u043f\u0440\u043e\u0441, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435") }
                return@launch
            }

            // Replacing instead of copying drops keyInput, emailInput and isSubmitting, leaving
            // only the info message.
            _state.update {
                AuthFormState(
                    infoMessage = "\u0415\u0441\u043b\u0438 \u0442\u0430\u043a\u043e\u0439 email \u0435\u0441\u0442\u044c \u0432 \u0441\u0438\u0441\u0442\u0435\u043c\u0435, \u043a\u043b\u044e\u0447 \u0432\u044b\u0441\u043b\u0430\u043d \u043d\u0430 \u043f\u043e\u0447\u0442\u0443"
                )
            }

            onSent()
        }
    }

    /**
     * Parses the entered key or subscription link, saves it and loads the servers.
     */
    fun submit(onComplete: () -> Unit) {
        // Validation runs synchronously, so an empty or unparseable input sets an error without
        // launching any coroutine.
        val raw = _state.value.keyInput.trim()
        if (raw.isEmpty()) {
            _state.update {
                it.copy(
                    errorMessage = "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u043b\u044e\u0447 \u0438\u043b\u0438 \u0441\u0441\u044b\u043b\u043a\u0443 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438"
                )
            }
            return
        }

        // Yields a (token, displayKey) pair, or null when the input is rejected; a non-null
        // displayKey is a subscription URL to fetch.
        val result = when {
            // Full URL
            raw.contains("://") -> {
                // An input ending in "/abc123" gives token "abc123". One ending in "/" leaves a
                // blank tail, so the whole input becomes the token.
                val token = raw.substringAfterLast('/').takeIf { it.isNotBlank() } ?: raw
                token to raw
            }
            else -> {
                val digits = raw.filter { it.isDigit() }
                val other = raw.filter { !it.isDigit() && !isKeySeparator(it) }
                // Any character that is neither a digit nor a separator makes this a raw token.
                // Separators are stripped and at least 6 characters must remain. For example
                // "abc12" is rejected, while "abc123" becomes token abc123 with URL
                // Backend.subscriptionUrl + "/abc123".
                if (other.length > 0) {
                    // Raw token
                    val clean = raw.filter { !isKeySeparator(it) }
                    if (clean.length < 6) {
                        null
                    } else {
                        clean to "${Backend.subscriptionUrl}/$clean"
                    }
                } else if (digits.length >= 12) {
                    // Numeric key
                    val token = formatKey(digits)
                    token to null
                } else {
                    null
                }
            }
        }

        // A rejected parse shows the same message as empty input.
        if (result == null) {
            _state.update {
                it.copy(
                    errorMessage = "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u043b\u044e\u0447 \u0438\u043b\u0438 \u0441\u0441\u044b\u043b\u043a\u0443 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438"
                )
            }
            return
        }

        val (token, displayKey) = result
        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true, errorMessage = null) }
            // The key is stored before any fetch, so it stays saved even if the fetch below fails.
            repository.saveAccessKey(token)

            // Fetch and save servers from subscription
            if (displayKey != null) {
                // first() suspends until the first value arrives, so the comparison sees the
                // stored URL, and leaves no collector running.
                val currentUrl = repository.subscriptionUrlFlow.first()
                // A URL differing from the stored one is a new subscription, so a failed refresh
                // with no cached servers also calls clearSubscription. The same URL is only
                // refreshed, and a failure there shows an update error without clearing.
                if (currentUrl != displayKey) {
                    val refresh = subscriptionService.refreshSubscription(displayKey)
                    // An Error that still carries cached servers counts as success and falls
                    // through to reset the form.
                    if (refresh is SubscriptionResult.Error && refresh.cachedServers.isEmpty()) {
                        _state.update {
                            it.copy(
                                isSubmitting = false,
                                errorMessage = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0441\u0435\u0440\u0432\u0435\u0440\u044b: ${refresh.message}"
                            )
                        }
                        repository.clearSubscription()
                        return@launch
                    }
                } else {
                    val refresh = subscriptionService.refreshSubscription(displayKey)
                    if (refresh is SubscriptionResult.Error && refresh.cachedServers.isEmpty()) {
                        _state.update {
                            it.copy(
                                isSubmitting = false,
                                errorMessage = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f: ${refresh.message}"
                            )
                        }
                        return@launch
                    }
                }
            }

            // Reached on success or for a numeric key, which skips the fetch. The form is reset
            // before onComplete runs.
            _state.update { AuthFormState() }
            onComplete()
        }
    }
}
