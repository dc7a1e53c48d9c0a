/*
 * Holds one upload rate and one download rate as public doubles.
 */
package app.speedtest.sample;

@SuppressWarnings("unused")
public class SpeedSample {

    public double uploadRate;
    public double downloadRate;

    /**
     * Argument order matters: downloadRate comes first and uploadRate fourth.
     */
    public SpeedSample(double downloadRate, long now, long startUpload, double uploadRate, Marker2 marker) {
        this.downloadRate = downloadRate;
        this.uploadRate = uploadRate;

    }
}
