/*
 * Maps each support message to its messageId as an untyped value.
 */
package app.queue

import app.subscription2.SupportMessage

object ValueSelector : Function1<SupportMessage, Any?> {
  public override operator fun invoke(message: SupportMessage): Any? = message.messageId
}
