// Stand-in for ics-openvpn's de.blinkt.openvpn.core.TrafficHistory, which is not served.
package de.blinkt.openvpn.core;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * Traffic counters of the VPN: data points of bytes in and out over time.
 */
public class TrafficHistory {
    public final List<TrafficDatapoint> points = new ArrayList<>();

    public TrafficHistory() {
    }

    public TrafficHistory(Parcel in) {
        int n = in.readInt();
        for (int i = 0; i < n; i++)
            points.add(new TrafficDatapoint(in));
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(points.size());
        for (TrafficDatapoint p : points)
            p.writeToParcel(dest, flags);
    }

    public static class TrafficDatapoint {
        public final long timestamp;
        public final long in;
        public final long out;

        public TrafficDatapoint(long in, long out, long timestamp) {
            this.in = in;
            this.out = out;
            this.timestamp = timestamp;
        }

        public TrafficDatapoint(Parcel parcel) {
            timestamp = parcel.readLong();
            in = parcel.readLong();
            out = parcel.readLong();
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(timestamp);
            dest.writeLong(in);
            dest.writeLong(out);
        }
    }
}
