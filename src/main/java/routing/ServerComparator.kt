package routing

import com.norviro.app.data.model.Server

class ServerComparator(
    private val sortMode: Int
) : Comparator<Any> {

    // 0: apps by lowercased label, 1: reachable servers first, else: servers by ping
    override fun compare(a: Any, b: Any): Int {
        // Both elements must have the type this mode expects, or the cast throws.
        return when (sortMode) {
            0 -> compareValues((a as AppInfoItem).label.lowercase(), (b as AppInfoItem).label.lowercase())
            // Negated because false orders before true, so reachable servers come first.
            1 -> compareValues(!(a as Server).isReachable, !(b as Server).isReachable)
            else -> compareValues((a as Server).pingMs, (b as Server).pingMs)
        }
    }

    companion object {
        /** Servers by country, then by name. */
        val countryThenNameOrder: Comparator<Server> = compareBy({ it.countryCode }, { it.cleanDisplayName.lowercase() })

        /** Favourites ([favorites] holds their ids) before the rest. */
        fun withFavorites(favorites: Set<String>): Comparator<Server> = compareBy { it.id !in favorites }
    }
}
