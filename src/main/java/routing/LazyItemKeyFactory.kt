package routing

import app.subscription2.SupportMessage

/**
 * Keys and content types of lazy lists, picked by [kind]: 0/1 the routing app picker's apps (key:
 * the package), 4/5 the support chat's messages (key: the message id).
 */
class LazyItemKeyFactory(
    private val items: List<*>,
    private val kind: Int,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = when (kind) {
        0 -> (items[index] as AppInfoItem).packageName
        4 -> (items[index] as SupportMessage).messageId
        1 -> "app"
        else -> "message"
    }
}
