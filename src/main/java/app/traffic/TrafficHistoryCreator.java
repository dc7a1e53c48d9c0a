/*
 * Parcelable.Creator for TrafficHistory. It restores an instance through the Parcel constructor
 * and allocates typed arrays of the requested size.
 */
package app.traffic;

import android.os.Parcel;
import android.os.Parcelable;

import de.blinkt.openvpn.core.TrafficHistory;

public final class TrafficHistoryCreator implements Parcelable.Creator<TrafficHistory> {
    @Override
    public TrafficHistory createFromParcel(Parcel source) {
        return new TrafficHistory(source);
    }

    @Override
    public TrafficHistory[] newArray(int size) {
        return new TrafficHistory[size];
    }
}
