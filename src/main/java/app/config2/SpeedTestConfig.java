/*
 * A builder collects test settings and passes itself to the SpeedTestConfig constructor, which
 * reads each builder field into a local variable. A new Builder starts with a two-element list of
 * zeros for steps and a rate of 5000. Source and speed have fluent setters. Duration has no setter
 * and stays null unless the public field is assigned directly.
 */
package app.config2;

import java.util.ArrayList;
import java.util.Arrays;

public class SpeedTestConfig {
    public static class Builder {
        public DoubleListHolder steps;
        public float rate;
        public String source;
        public Integer duration;
        public Integer speed;

        public Builder() {
            steps = new DoubleListHolder(new ArrayList<>(Arrays.asList(0d, 0d)));
            rate = 5000.0F;
        }

        public Builder source(String downloadSource) {
            this.source = downloadSource;
            return this;
        }

        public SpeedTestConfig build() {
            return new SpeedTestConfig(this, null);
        }

        public Builder speed(Integer integer) {
            speed = integer;
            return this;
        }

    }

    public SpeedTestConfig(Builder builder, Marker2 marker) {
        DoubleListHolder steps = builder.steps;
        float rate = builder.rate;
        String source = builder.source;
        Integer duration = builder.duration;
        Integer speed = builder.speed;
    }

}
