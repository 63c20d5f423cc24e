// Stand-in giving app.state.SavedStateCreator the parcel creator of DrawerLayout.SavedState
// (drawerlayout 1.1.1), a protected nested class that only its own package can name.
package androidx.drawerlayout.widget;

import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public final class DrawerLayoutSavedState {
    public static final Parcelable.ClassLoaderCreator<? extends AbsSavedState> CREATOR =
            (Parcelable.ClassLoaderCreator<DrawerLayout.SavedState>) DrawerLayout.SavedState.CREATOR;

    private DrawerLayoutSavedState() {
    }
}
