/*
 * UDP transfer result whose duration Gson serializes under "dur". It also nests a helper that caps
 * duration values.
 */
package app.speedtest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class UdpRecord {

    @SerializedName("dur")
    public int duration;


    public UdpRecord(int dur, List<String> timeList, List<String> downLossList, List<String> uploadList, List<String> downloadList, List<String> timeList1, TestFlags flags) {
        this.duration = dur;
    }


    public static class DurationLimiter {

        public DurationLimiter() {
        }

        /**
         * Caps at 9999: for example, 12000 becomes 9999 and 500 stays 500. A null argument throws
         * NullPointerException when it is unboxed.
         */
        public static Integer clampDuration(Integer value) {
            return Math.min(value, 9999);
        }

    }


    public int getDuration() {
        return duration;
    }
}
