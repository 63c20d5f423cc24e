package app.parcel

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.os.ResultReceiver
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.navigation.NavBackStackEntryState
import androidx.versionedparcelable.ParcelImpl
import coil.memory.MemoryCache
import ipc.IResultReceiver
import ipc.IResultReceiverProxy
import ipc.ResultReceiverStub

/**
 * One creator serves six parcelable types chosen by type; any value other than 0 to 4 falls
 * through to NavBackStackEntryState.
 */
public class ParcelCreator(public val type: Int) : Parcelable.Creator<Any> {

	public override fun createFromParcel(parcel: Parcel): Any {
		when (type) {
			0 -> return ParcelImpl(parcel)
			1 -> {
				// Reads must match the write order: key, entry count, then that many name/value
				// pairs. A null string throws here.
				val key = parcel.readString()!!
				val size = parcel.readInt()
				// The count presizes the map, and LinkedHashMap keeps the extras in their written
				// order.
				val extras = LinkedHashMap<String, String>(size)
				for (i in 0 until size) {
					val name = parcel.readString()!!
					val value = parcel.readString()!!
					extras.put(name, value)
				}
				return MemoryCache.Key(key, extras)
			}
			2 -> {
				val resultReceiver = ResultReceiver()
				// A null binder leaves mReceiver null. A same-process binder is used through its
				// local interface; otherwise a proxy wraps it.
				val binder = parcel.readStrongBinder()
				// The value is not used.
				ResultReceiverStub.transactionCode
				val iResultReceiver: IResultReceiver?
				if (binder == null) {
					iResultReceiver = null
				} else {
					val queryLocalInterface = binder.queryLocalInterface(IResultReceiver.DESCRIPTOR)
					if (queryLocalInterface != null && queryLocalInterface is IResultReceiver) {
						iResultReceiver = queryLocalInterface
					} else {
						val proxy = IResultReceiverProxy()
						proxy.mRemote = binder
						iResultReceiver = proxy
					}
				}
				resultReceiver.mReceiver = iResultReceiver
				return resultReceiver
			}
			3 -> return ActivityResult(parcel)
			4 -> return IntentSenderRequest(parcel)
			else -> return NavBackStackEntryState(parcel)
		}
	}

	/**
	 * arrayOfNulls builds an array of the concrete element type, which is cast to Array<Any?> for
	 * the generic signature.
	 */
	@Suppress("UNCHECKED_CAST")
	public override fun newArray(size: Int): Array<Any?> {
		return when (type) {
			0 -> arrayOfNulls<ParcelImpl>(size)
			1 -> arrayOfNulls<MemoryCache.Key>(size)
			2 -> arrayOfNulls<ResultReceiver>(size)
			3 -> arrayOfNulls<ActivityResult>(size)
			4 -> arrayOfNulls<IntentSenderRequest>(size)
			else -> arrayOfNulls<NavBackStackEntryState>(size)
		} as Array<Any?>
	}
}
