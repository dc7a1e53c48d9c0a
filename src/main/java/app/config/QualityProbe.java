package app.config;

import java.util.ArrayList;

/**
 * Pairs a quality metric type and its weight with a list of ranked samples.
 */
public class QualityProbe {
    /**
     * NONE marks no metric; the other values name the measured quality.
     */
    public enum QualityType {
        NONE, LATENCY, PACKETLOSS, UPLOAD, DOWNLOAD
    }

    public QualityType metricType;
    public float weight;
    public ArrayList<RankedItem> samples;

    public QualityProbe(QualityType type, float weight) {
        samples = new ArrayList<RankedItem>();
        this.metricType = type;
        this.weight = weight;
    }
}
