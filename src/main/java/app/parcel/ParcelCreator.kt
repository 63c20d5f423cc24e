/*
 * One Parcelable.Creator that switches on type to rebuild one of several library objects from a
 * Parcel. Most types delegate to that type's own CREATOR, while type 1 reads its fields directly.
 * newArray picks the matching element class so arrays keep the right runtime type.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.os.ResultReceiver
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.versionedparcelable.ParcelImpl
import coil.memory.MemoryCache

public class ParcelCreator(public val type: Int) : Parcelable.Creator<Any> {

	public override fun createFromParcel(parcel: Parcel): Any {
		when (type) {
			0 -> return ParcelImpl.CREATOR.createFromParcel(parcel)
			1 -> {
				// Type 1 layout is a key string, an entry count, then that many name/value string
				// pairs. A null string fails at !!.
				val key = parcel.readString()!!
				val size = parcel.readInt()
				// LinkedHashMap keeps the extras in parcel order. A duplicate name keeps its first
				// position but takes the later value.
				val extras = LinkedHashMap<String, String>(size)
				for (i in 0 until size) {
					val name = parcel.readString()!!
					val value = parcel.readString()!!
					extras.put(name, value)
				}
				return MemoryCache.Key(key, extras)
			}
			2 -> return ResultReceiver.CREATOR.createFromParcel(parcel)
			3 -> return ActivityResult.CREATOR.createFromParcel(parcel)
			4 -> return IntentSenderRequest.CREATOR.createFromParcel(parcel)
			else -> return NavBackStackEntryState.CREATOR.createFromParcel(parcel)
		}
	}

	@Suppress("UNCHECKED_CAST")
	public override fun newArray(size: Int): Array<Any?> {
		return when (type) {
			0 -> arrayOfNulls<ParcelImpl>(size)
			1 -> arrayOfNulls<MemoryCache.Key>(size)
			2 -> arrayOfNulls<ResultReceiver>(size)
			3 -> arrayOfNulls<ActivityResult>(size)
			4 -> arrayOfNulls<IntentSenderRequest>(size)
			else -> NavBackStackEntryState.CREATOR.newArray(size)
		} as Array<Any?>
	}
}
