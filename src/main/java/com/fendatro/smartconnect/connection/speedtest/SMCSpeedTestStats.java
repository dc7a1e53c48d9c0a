/*
 * Holds speed test results on top of the inherited latency statistics: download and upload rates,
 * progress percentages, byte counts, durations, servers and a quality grade. Rates are stored as
 * set and multiplied by BYTE_TO_BIT in the rate getters and in toString. The time-taken getters
 * read the stored time as nanoseconds and convert it to milliseconds. compareTo ranks instances by
 * average round-trip time, and toString writes everything as one ping-style summary line.
 */
package com.fendatro.smartconnect.connection.speedtest;

import app.device.state.Logger2;
import app.device.state.StringUtils;

import java.net.URL;
import java.util.concurrent.TimeUnit;

public class SMCSpeedTestStats extends SMCLatencyTestStats implements Comparable<SMCSpeedTestStats>
{
	public static String TAG = "SMCSpeedTestStats";
	public double mAverageDownloadRate;
	public double mAverageUploadRate;
	public double mDownloadRate;
	public double mUploadRate;
	public int mUploadPercent;
	public int mDownloadPercent;
	public long mDownloadDataBytes;
	public long mDownloadPGDataBytes;
	public long mDownloadTimeTaken;
	public long mDownloadPGTimeTaken;
	public long mUploadDataBytes;
	public URL mUploadServer;
	public long mUploadTimeTaken;
	public SPEED_QUALITY mSpeedQuality;
	/**
	 * Multiplier from bytes to bits; a stored rate of 125000 is reported as 1000000.0 by the rate
	 * getters.
	 */
	public final static int BYTE_TO_BIT = 8;

	/**
	 * Starts every rate, percent, byte count and time at zero and the quality at FAIR; the PG
	 * counters rely on Java's default of zero.
	 */
	public SMCSpeedTestStats(String stoppedState) {
		super(stoppedState);
		mAverageDownloadRate=mAverageUploadRate=mDownloadRate=mUploadRate = 0.0d;
		mUploadPercent =mDownloadPercent = 0;

		mDownloadDataBytes=0L;
		mDownloadTimeTaken=0L;
		mUploadDataBytes= 0L;
		mUploadTimeTaken= 0L;
		mSpeedQuality= SPEED_QUALITY.FAIR;
	}

	/**
	 * Declared from lowest to highest grade; only setSpeedQuality moves the value away from its
	 * FAIR default.
	 */
	public enum SPEED_QUALITY {FAIR, GOOD, VERY_GOOD, EXCELLENT};

	/**
	 * Orders by average round-trip-time, lowest first.
	 * 
	 * @param s2
	 */
	@Override
	public int compareTo(SMCSpeedTestStats s2) {
		// An instance equal to s2 ranks 0 before any round-trip time is read.
		if (this.equals(s2))
			return 0;
		
		// Averages of 12.5 and 30.0 give -1, so the first sorts ahead; equal averages, or a NaN on
		// either side, fall through to 0.
		if (mAverageRTT<s2.mAverageRTT)
			return -1;
		else if (mAverageRTT>s2.mAverageRTT)
			return 1;

		return 0;
	}

	public double getAverageDownloadRate() {
		return mAverageDownloadRate * BYTE_TO_BIT; // bits per sec.
	}

	public double getAverageUploadRate() {
		return mAverageUploadRate * BYTE_TO_BIT; // bits per sec.
	}

	/**
	 * Download data bytes.
	 * Read-only field.
	 */
	public long getDownloadDataBytes() {
		return mDownloadDataBytes;
	}

	/**
	 * Read-Only:
	 * 	download progress % complete
	 */
	public int getDownloadProgress() {
		return mDownloadPercent;
	}

	/**
	 * Read-Only:
	 * 	download rate in bits per seconds.
	 */
	public double getDownloadRate() {
		return mDownloadRate * BYTE_TO_BIT;	// bits per sec.
	}

	/**
	 * Time taken for the download of data, in milliseconds.
	 * Read-only field.
	 */
	public long getDownloadTimeTaken() {
		// The stored value is read as nanoseconds: 2500000000 becomes 2500 ms, and any fraction of
		// a millisecond is dropped.
		return TimeUnit.NANOSECONDS.toMillis(mDownloadTimeTaken);
	}

	
	@Override
	public URL getLatencyServer() {
		return mLatencyServer;
	}
	

	@Override
	public int getPacketsRx() {
		return mPacketsRx;
	}

	@Override
	public int getPacketsTx() {
		return mPacketsTx;
	}

	public SPEED_QUALITY getSpeedQuality()
	{
		return mSpeedQuality;
	}
	@Override
	public String getState()
	{
		return mState;
	}

	/**
	 * Read-only: <br>
	 * 		uploaded data in bytes
	 */
	public long getUploadDataBytes() {
		return mUploadDataBytes;
	}

	/**
	 * Read-only:
	 * 	upload progress % complete
	 */
	public int getUploadProgress() {
		return mUploadPercent;
	}

	/**
	 * Read-Only:
	 * <br>
	 * 	upload rate in bits per seconds.
	 */
	public double getUploadRate() {
		return mUploadRate * BYTE_TO_BIT;	// bits per sec.
	}

	/**
	 * URL of the upload server.  Read-only field.
	 */
	public URL getUploadServer() {
		return mUploadServer;
	}
	/**
	 * Upload time taken, in milliseconds.
	 */
	public long getUploadTimeTaken() {
		return TimeUnit.NANOSECONDS.toMillis(mUploadTimeTaken);
	}

	@Override
	public String toString() {
		// Stays empty if the concatenation throws, because the assignment then never happens; the
		// error is only logged.
		String buffer2h = "";
		try {
			// A null latency server renders as an empty host name. Rates and data counts are
			// printed multiplied by BYTE_TO_BIT, so byte counts appear as bits.
			buffer2h += "--- "
					+ ((mLatencyServer != null) ? StringUtils
							.null2Empty(mLatencyServer.getHost()) : "")
					+ " statistics --- "
					+ Integer.toString(mPacketsTx)
					+ " packets transmitted, "
					+ Integer.toString(mPacketsRx)
					+ " packets received, "
					+ Integer.toString(mPacketsLossPercent)
					+ "% packet loss, "
					+ "time "
					+ Integer.toString(mTotalRttTime)
					+ "ms "
					+ "round-trip Time(RTT): min/avg/max "
					+ Float.toString(mMinRttTime)
					+ "/"
					+ Float.toString(mAverageRTT) 
					+ "/"
					+ Float.toString(mMaxRttTime) 
					+ " "
					+ "download/upload rate: "
					+ Double.toString(mAverageDownloadRate
							* BYTE_TO_BIT)
					+ "/"
					+ Double.toString(mAverageUploadRate
							* BYTE_TO_BIT) 
					+ " "
					+ "download/upload data" 
					+ Long.toString((mDownloadDataBytes * BYTE_TO_BIT))
					+ "/"
					+ Long.toString((mUploadDataBytes * BYTE_TO_BIT));
		} catch (Exception e) {
			Logger2.error(TAG, "Exception: ", e.getMessage());
		}
		return buffer2h;
	}

	public void setSpeedQuality(SPEED_QUALITY speedQuality) {
		mSpeedQuality = speedQuality;
	}

	public void setAverageDownloadRate(double averageDownloadRate) {
		mAverageDownloadRate = averageDownloadRate;
	}

	public void setAverageUploadRate(double averageUploadRate) {
		mAverageUploadRate = averageUploadRate;
	}

	public void setDownloadRate(double downloadRate) {
		mDownloadRate = downloadRate;
	}

	public void setUploadRate(double uploadRate) {
		mUploadRate = uploadRate;
	}

	public int getDownloadPercent() {
		return mDownloadPercent;
	}

	public void setDownloadPercent(int downloadPercent) {
		mDownloadPercent = downloadPercent;
	}

	public int getUploadPercent() {
		return mUploadPercent;
	}

	public void setUploadPercent(int uploadPercent) {
		mUploadPercent = uploadPercent;
	}

	public void setUploadServer(URL uploadServer) {
		mUploadServer = uploadServer;
	}

	public long getTotalDownloadBytes() {
		return mDownloadDataBytes;
	}

	public void setTotalDownloadDataBytes(long downloadDataBytes) {
		mDownloadDataBytes = downloadDataBytes;
	}

	/**
	 * Unlike getDownloadTimeTaken, returns the stored value without converting it to milliseconds.
	 */
	public long getTotalDownloadTime() {
		return mDownloadTimeTaken;
	}

	public void setTotalDownloadTimeTaken(long downloadTimeTaken) {
		mDownloadTimeTaken = downloadTimeTaken;
	}

	public long getTotalDownloadPGBytes() {
		return mDownloadPGDataBytes;
	}

	public void setTotalDownloadPGDataBytes(long downloadPGDataBytes) {
		mDownloadPGDataBytes = downloadPGDataBytes;
	}

	public long getTotalDownloadPGTime() {
		return mDownloadPGTimeTaken;
	}

	public void setTotalDownloadPGTimeTaken(long downloadPGTimeTaken) {
		mDownloadPGTimeTaken = downloadPGTimeTaken;
	}

	public long getTotalUploadBytes() {
		return mUploadDataBytes;
	}

	public void setTotalUploadDataBytes(long uploadDataBytes) {
		mUploadDataBytes = uploadDataBytes;
	}

	/**
	 * Returns the stored upload time as is, not the millisecond value from getUploadTimeTaken.
	 */
	public long getTotalUploadTime() {
		return mUploadTimeTaken;
	}

	public void setTotalUploadTimeTaken(long uploadTimeTaken) {
		mUploadTimeTaken = uploadTimeTaken;
	}
}
