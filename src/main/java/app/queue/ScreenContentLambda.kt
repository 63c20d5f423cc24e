/*
 * Serves two roles. The no-argument composable draws a dialog button, an update text or the main
 * navigation bar. The two-argument invoke is a fold step that checks each element of an emission's
 * coroutine context against a flow collector's context. The file-level suppression lets the code
 * use internal coroutine types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.queue

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine
import routing.RoutingActionDispatcher
import app.theme.ThemeColors
import app.ui.navigation.MainNavigationBarLambdaKt
import androidx.navigation.NavHostController
import update.UpdateOffer
import update.UpdateMessage

@OptIn(InternalCoroutinesApi::class)
class ScreenContentLambda(
    val delegate: Any,
    val tag: Int,
) : Function2<Any, Any, Any> {
  @Composable
  public operator fun invoke(): Unit = when (tag) {
    0 -> {
      TextButton(onClick = delegate as RoutingActionDispatcher, content =
          ClearChatDialogLambdas.confirmButtonLabel)
      Unit }
    1 -> {
      TextButton(onClick = delegate as RoutingActionDispatcher, content =
          ClearChatDialogLambdas.dismissButtonLabel)
      Unit }
    2 -> {
      Text(text = (delegate as UpdateMessage).text)
      Unit }
    3 -> {
      Text(text = "Доступно обновление ${(delegate as UpdateOffer).info.version}")
      Unit }
    else -> {
      NavigationBar(containerColor = ThemeColors.primary, contentColor = ThemeColors.onPrimary,
          tonalElevation = 0.dp, content = MainNavigationBarLambdaKt.navigationBarContent(delegate as NavHostController))
      Unit }
  }

  /**
   * Ignores tag. Each element equal to the collector's adds one to the count, while a mismatch
   * returns Int.MIN_VALUE, so a few later increments still leave the total negative.
   */
  public override operator fun invoke(p1: Any, p2: Any): Any = when (tag) {
    else -> { val count = p1 as Int
      val element = p2 as CoroutineContext.Element
      val key = element.key
      val collectElement = (delegate as SafeCollector<*>).collectContext[key]
      // For the Job key, the emitting job may sit inside scope coroutines, so plain equality is
      // not enough.
      if (key === Job) {
        val collectJob = collectElement as Job?
        // Climbs through scope coroutines up to the job the emission really comes from.
        var emissionParentJob: Job? = element as Job
        while (emissionParentJob != null && emissionParentJob !== collectJob &&
            emissionParentJob is ScopeCoroutine<*>) {
          emissionParentJob = (emissionParentJob as ScopeCoroutine<*>).parentHandle?.parent
        }
        // Landing on any job other than the collector's means the emission came from another
        // coroutine, so it is rejected by throwing.
        if (emissionParentJob !== collectJob) {
          throw IllegalStateException("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " +
              emissionParentJob + ", expected child of " + collectJob +
              ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
        }
        // A collector context without a job adds nothing for this element.
        if (collectJob != null) count + 1 else count
      } else (if (element !== collectElement) Int.MIN_VALUE else count + 1) }
  }
}
