/*
 * Rebuilds a ConnectionStatus from a parcel, where it was written as its enum ordinal.
 */
package app.traffic;

import android.os.Parcel;
import android.os.Parcelable;

import de.blinkt.openvpn.core.ConnectionStatus;

public final class ConnectionStatusCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        // The int must be a valid index into values(); any other value throws
        // ArrayIndexOutOfBoundsException.
        return ConnectionStatus.values()[parcel.readInt()];
    }

    @Override
    public Object[] newArray(int size) {
        return new ConnectionStatus[size];
    }
}
