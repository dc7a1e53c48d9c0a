/*
 * Parcelable.Creator for TrafficHistory.TrafficDatapoint. It rebuilds each point through its
 * Parcel constructor and allocates typed arrays of the requested size.
 */
package app.traffic;

import android.os.Parcel;
import android.os.Parcelable;

import de.blinkt.openvpn.core.TrafficHistory;

public final class TrafficDatapointCreator implements Parcelable.Creator<TrafficHistory.TrafficDatapoint> {
    @Override
    public TrafficHistory.TrafficDatapoint createFromParcel(Parcel source) {
        return new TrafficHistory.TrafficDatapoint(source);
    }

    @Override
    public TrafficHistory.TrafficDatapoint[] newArray(int size) {
        // The array starts with null elements, which are filled in as points are read.
        return new TrafficHistory.TrafficDatapoint[size];
    }
}
