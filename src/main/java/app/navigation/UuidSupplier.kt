/*
 * Zero-argument function object. Kind 0 returns a fresh random UUID string on every call, and any
 * other kind returns null. The companion holds one shared instance per kind.
 */
package app.navigation

import java.util.UUID
import kotlin.jvm.internal.Lambda

class UuidSupplier(arity: Int, val kind: Int) : Lambda<Any?>(arity), Function0<Any?> {

    override fun invoke(): String? = when (kind) {
        0 -> UUID.randomUUID().toString()
        1 -> null
        else -> null
    }

    companion object {
        val RandomUuid = UuidSupplier(0, 0)
        val NullValue1 = UuidSupplier(0, 1)
        val NullValue2 = UuidSupplier(0, 2)
    }
}
