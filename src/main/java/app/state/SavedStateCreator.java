/*
 * Provides one Parcelable creator for three saved-state types, picked by the kind given at
 * construction. Kind 0 handles ViewPager.SavedState and kind 1 handles an empty AbsSavedState; any
 * other kind handles DrawerLayoutSavedState. For kind 0 and the drawer kinds, both overloads hand
 * off to those types' own CREATORs. Kind 1 reads one nested parcelable, accepts only null and
 * returns the shared EMPTY_STATE. The class-loader overload passes its loader on, while the plain
 * overload reads kind 1 with a null loader.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;
import androidx.drawerlayout.widget.DrawerLayoutSavedState;
import androidx.viewpager.widget.ViewPager;

public final class SavedStateCreator implements Parcelable.ClassLoaderCreator {
    /**
     * Fixed per instance. Any value other than 0 or 1, for example 2 or -1, falls to the drawer
     * case.
     */
    public final int kind;

    public SavedStateCreator(int i) {
        this.kind = i;
    }

    @Override // android.os.Parcelable.ClassLoaderCreator
    public final Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        switch (this.kind) {
            case 0:
                return ((Parcelable.ClassLoaderCreator<ViewPager.SavedState>) ViewPager.SavedState.CREATOR)
                        .createFromParcel(parcel, classLoader);
            case 1:
                AbsSavedState absSavedState = AbsSavedState.EMPTY_STATE;
                // Reads the superState slot. Only null is valid for the empty state.
                Parcelable readParcelable = parcel.readParcelable(classLoader);
                if (readParcelable == null) {
                    return absSavedState;
                }
                // Throws so that a parcel which carries a superState is never quietly collapsed
                // into EMPTY_STATE.
                throw new IllegalStateException("superState must be null");
            default:
                return DrawerLayoutSavedState.CREATOR.createFromParcel(parcel, classLoader);
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                return ViewPager.SavedState.CREATOR.createFromParcel(parcel);
            case 1:
                AbsSavedState absSavedState = AbsSavedState.EMPTY_STATE;
                // A null loader makes readParcelable use the default class loader.
                Parcelable readParcelable = parcel.readParcelable(null);
                if (readParcelable == null) {
                    return absSavedState;
                }
                throw new IllegalStateException("superState must be null");
            default:
                return DrawerLayoutSavedState.CREATOR.createFromParcel(parcel);
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        switch (this.kind) {
            case 0:
                return new ViewPager.SavedState[i];
            case 1:
                // The array type for kind 1 is the base AbsSavedState, since that is the type
                // createFromParcel returns for it.
                return new AbsSavedState[i];
            default:
                return DrawerLayoutSavedState.CREATOR.newArray(i);
        }
    }
}
