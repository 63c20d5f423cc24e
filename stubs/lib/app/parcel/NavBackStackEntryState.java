// Stand-in for androidx.navigation.NavBackStackEntryState (navigation-runtime 2.8.5), a class Kotlin
// code cannot name (it is Kotlin-internal): its parcel creator, reached from Java where it is public.
package app.parcel;

import android.os.Parcelable;

final class NavBackStackEntryState {
    static final Parcelable.Creator<? extends Parcelable> CREATOR =
            androidx.navigation.NavBackStackEntryState.CREATOR;

    private NavBackStackEntryState() {
    }
}
