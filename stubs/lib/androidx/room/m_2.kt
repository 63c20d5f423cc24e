// Stand-in for androidx.room.InvalidationTracker.ObserverWrapper (room-runtime 2.6.1, internal,
// minified as m_2): notifyByTableInvalidStatus.
package androidx.room

abstract class m_2 {
    abstract fun a(tableIds: Set<Int>)
}
