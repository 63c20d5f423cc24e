/*
 * Defines reusable NavOptionsBuilder and PopUpToBuilder blocks for navigate calls. They cover
 * saving state on pop, single-top launch, and inclusive pops to id 0, to "auth/qr_scan" or to
 * "auth/welcome". Each popUpTo block takes its own PopUpToBuilder block declared beside it.
 */
package app.ui.navigation

import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder

object NavigateActionLambdaKt {
    /**
     * saveStateOnPopUp and saveStateOnPopUpSecond set the same flag, so the popped entries' state
     * is kept and a later navigate that sets restoreState can bring it back.
     */
    val saveStateOnPopUp: PopUpToBuilder.() -> Unit =
        {
            saveState = true
        }

    val saveStateOnPopUpSecond: PopUpToBuilder.() -> Unit =
        {
            saveState = true
        }

    /**
     * inclusive = true also removes the popUpTo target itself, not only the entries above it.
     */
    val inclusivePopUpToRoot: PopUpToBuilder.() -> Unit =
        {
            inclusive = true
        }

    // Clears the whole back stack.
    val clearBackStack: NavOptionsBuilder.() -> Unit =
        {
            popUpTo(0, inclusivePopUpToRoot)
        }

    /**
     * Three identical single-top blocks follow: navigating to the route already on top reuses that
     * entry instead of stacking a copy.
     */
    val singleTop: NavOptionsBuilder.() -> Unit =
        {
            launchSingleTop = true
        }

    val singleTopSecond: NavOptionsBuilder.() -> Unit =
        {
            launchSingleTop = true
        }

    val singleTopThird: NavOptionsBuilder.() -> Unit =
        {
            launchSingleTop = true
        }

    val inclusiveQrScan: PopUpToBuilder.() -> Unit =
        {
            inclusive = true
        }

    /**
     * Removes everything down to and including "auth/qr_scan" before the new destination is
     * pushed, so Back cannot return to the scanner.
     */
    val popUpToQrScan: NavOptionsBuilder.() -> Unit =
        {
            popUpTo("auth/qr_scan", inclusiveQrScan)
        }

    val inclusiveWelcome: PopUpToBuilder.() -> Unit =
        {
            inclusive = true
        }

    /**
     * Same pattern for "auth/welcome": the welcome entry and everything above it leave the back
     * stack.
     */
    val popUpToWelcome: NavOptionsBuilder.() -> Unit =
        {
            popUpTo("auth/welcome", inclusiveWelcome)
        }
}
