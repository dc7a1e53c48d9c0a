/*
 * Groups one latency, two TCP and two UDP records, which Gson serializes under the short keys lcy,
 * tup, tdn, uup and udn. A SpeedTestRecord.Builder starts with placeholder sub-records whose
 * duration is -1. A record built without setting some part therefore still holds a non-null
 * sub-record for it. Setters return the builder for chaining, and build passes all of the
 * builder's fields to the constructor.
 */
package app.speedtest.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;

@SuppressWarnings("unused")
public class SpeedTestRecord {

    public static class Builder {
        /**
         * -1 marks timestamp and sampleCount as not yet set; finished defaults to false and server
         * to null.
         */
        public long timestamp = -1;
        public int sampleCount = -1;

        public LatencyRecord latencyRecord;
        public TcpRecord tcpUploadRecord;
        public TcpRecord tcpDownloadRecord;
        public UdpRecord udpUploadRecord;
        public UdpRecord udpDownloadRecord;

        public boolean finished;

        public String server;
        public String testId;

        {
            // Default records carry a duration of -1
            latencyRecord = new LatencyRecord(new LatencyRecord.Builder(), null);
            // TCP placeholders receive one-element lists holding -1; Collections.singletonList
            // gives immutable lists.
            tcpUploadRecord = new TcpRecord(-1, null, Collections.singletonList(-1f), Collections.singletonList(-1f), null);
            tcpDownloadRecord = new TcpRecord(-1, null, Collections.singletonList(-1f), Collections.singletonList(-1f), null);
            udpUploadRecord = new UdpRecord(-1, null, null, null, null, null, null);
            udpDownloadRecord = new UdpRecord(-1, null, null, null, null, null, null);

            // testId defaults to the string "0" rather than null.
            testId = "0";
        }

        public Builder() {
        }

        /**
         * Passing null replaces the placeholder, so the built record then holds null for that
         * part.
         */
        public Builder setLatencyRecord(LatencyRecord record) {
            latencyRecord = record;
            return this;
        }

        public Builder setTcpUploadRecord(TcpRecord record) {
            tcpUploadRecord = record;
            return this;
        }

        public Builder setTcpDownloadRecord(TcpRecord record) {
            tcpDownloadRecord = record;
            return this;
        }

        public Builder setUdpDownloadRecord(UdpRecord record) {
            udpDownloadRecord = record;
            return this;
        }

        /**
         * Each call creates a new record, but successive builds share the same sub-record objects
         * held by the builder.
         */
        public SpeedTestRecord build() {
            return new SpeedTestRecord(timestamp, sampleCount, latencyRecord, tcpUploadRecord, tcpDownloadRecord, udpUploadRecord, udpDownloadRecord, finished, server, testId);
        }

    }

    @SerializedName("lcy")
    public LatencyRecord latencyRecord;

    @SerializedName("tup")
    public TcpRecord tcpUploadRecord;

    @SerializedName("tdn")
    public TcpRecord tcpDownloadRecord;

    @SerializedName("uup")
    public UdpRecord udpUploadRecord;

    @SerializedName("udn")
    public UdpRecord udpDownloadRecord;


    public SpeedTestRecord(long timestamp, int sampleCount, LatencyRecord latency, TcpRecord tcpUp, TcpRecord tcpDown, UdpRecord udpUp, UdpRecord udpDown, boolean finished, String server, String testId) {
        this.latencyRecord = latency;
        this.tcpUploadRecord = tcpUp;
        this.tcpDownloadRecord = tcpDown;
        this.udpUploadRecord = udpUp;
        this.udpDownloadRecord = udpDown;
    }


    //getters only

    public LatencyRecord getLatencyRecord() {
        return latencyRecord;
    }

    public TcpRecord getTcpDownloadRecord() {
        return tcpDownloadRecord;
    }

    public TcpRecord getTcpUploadRecord() {
        return tcpUploadRecord;
    }

    public UdpRecord getUdpDownloadRecord() {
        return udpDownloadRecord;
    }

    public UdpRecord getUdpUploadRecord() {
        return udpUploadRecord;
    }
}
