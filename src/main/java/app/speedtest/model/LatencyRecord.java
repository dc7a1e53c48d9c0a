/*
 * Latency result whose duration Gson serializes under the key "dur". It is built from a
 * LatencyRecord.Builder whose numeric fields start at -1.
 */
package app.speedtest.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class LatencyRecord {

    public static class Builder {

        /**
         * -1 marks a value that was never set. SpeedTestRecord.Builder builds its default latency
         * record from a fresh Builder, so that record has duration -1.
         */
        public int duration = -1;
        public int interval = -1;
        public int limit = -1;
        /**
         * Each Builder starts with its own empty, mutable lists, so these are never null unless
         * reassigned.
         */
        public List<String> tags = new ArrayList<>();
        public List<Integer> values = new ArrayList<>();

    }


    @SerializedName("dur")
    public int duration;


    public LatencyRecord(Builder builder, Settings2 settings) {
        duration = builder.duration;
        List<String> tags = builder.tags;
        int interval = builder.interval;
        int limit = builder.limit;
        List<Integer> values = builder.values;
    }

}
