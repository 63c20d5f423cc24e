package app.subscription.ui

import androidx.datastore.preferences.core.edit
import app.di.ServiceLocator
import app.prefs.AppPreferences
import app.prefs.dataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Key recovery by e-mail: keeps the address (user_email) and asks the support backend to mail the
 * access key to it; true when the backend took the request.
 */
suspend fun AppPreferences.saveEmail(email: String): Boolean {
    appContext.dataStore.edit { it[AppPreferences.userEmailKey] = email }
    return withContext(Dispatchers.IO) { ServiceLocator.supportApi(appContext).sendKeyToEmail(email) }
}
