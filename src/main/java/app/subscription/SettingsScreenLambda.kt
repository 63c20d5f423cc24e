/*
 * Composable wrapper that forwards its captured settings values and action to inlineAboutCard.
 */
package app.subscription

import androidx.compose.runtime.Composable

class SettingsScreenLambda(
    private val accessKey: String,
    private val mode: Int,
    private val subscriptionUrl: String,
    private val hwid: String,
    private val appVersion: String,
    private val onAction: SettingsActions,
) {

    @Composable
    public operator fun invoke(): Unit {
        val arg0 = accessKey

                  val arg1 = mode

                  val arg2 = subscriptionUrl

                  val arg3 = hwid

                  val arg4 = appVersion

                  val arg5 = onAction

            // Arguments are positional: access key, mode, subscription URL, hwid, app version,
            // then the action, in that order.
            inlineAboutCard(arg0, arg1, arg2, arg3, arg4, arg5)
        }

}
