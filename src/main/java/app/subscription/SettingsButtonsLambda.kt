/*
 * Composable wrapper that renders its title and message as a SettingsButton for kind 0, or as an
 * ActionRow for any other kind.
 */
package app.subscription

import androidx.compose.runtime.Composable

class SettingsButtonsLambda(
    private val title: String,
    private val message: String,
    private val kind: Int,
) {

    @Composable
    public operator fun invoke(): Unit {
        when (kind) {
0 -> {
                                                                        val arg0 = title
                                                  val arg1 = message

                                                                                // Both branches pass title first and message second,
                                                                                // so this order must match each callee's parameter
                                                                                // order.
                                                                                SettingsButton(arg0, arg1)
                                                                            }
else -> {
                                                                        val arg0 = title
                                                  val arg1 = message

                                                                       ActionRow(arg0, arg1)
                                                                           }
                            }
        }

}
