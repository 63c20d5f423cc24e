/*
 * Declares a composable taking the subscription vendor, used and total amounts, expiry, status,
 * last fetch time, a permission flag and a refresh action.
 */
package app.home

import androidx.compose.runtime.Composable
import app.actions.RefreshSubscriptionAction
import com.norviro.app.data.model.SubscriptionStatus

@Composable
fun SubscriptionInfoContent(vendor: String, used: Long, total: Long, expire: Long, status: SubscriptionStatus, lastFetchAt: Long, requestPermission: Boolean, onAction: RefreshSubscriptionAction) {
}
