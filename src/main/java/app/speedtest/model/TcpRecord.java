/*
 * TCP transfer result whose duration Gson serializes under "dur" and getDuration returns.
 */
package app.speedtest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class TcpRecord {

    @SerializedName("dur")
    public int duration;


    /**
     * SpeedTestRecord.Builder passes -1 here for its placeholder records.
     */
    public TcpRecord(int duration, List<Float> speedList, List<Float> timeList, List<Float> tac, Diagnostics diagnostics) {
        this.duration = duration;
    }


    public int getDuration() {
        return duration;
    }
}
