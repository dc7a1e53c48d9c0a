package com.fendatro.smartconnect.connection.speedtest;

import java.net.URL;

/**
 * Holder for latency results. The fields are public, and the getters only read them.
 */
public class SMCLatencyTestStats
{
    public static String TAG = "SMCLatencyTestStats";

	public int mPacketsTx;
	public int mPacketsRx;
	public int mPacketsLossPercent;
	public int mTotalRttTime;
	public float mAverageRTT;
	public float mLatencyUpdate=0.0f;
	public float mMinRttTime;
	public float mMaxRttTime;
	public long mStartTime;
	// current state of this test
	public String mState;
	public URL mLatencyServer;
	
	/**
	 * The given state is the starting state. Average RTT starts at 0.
	 */
	public SMCLatencyTestStats(String stoppedState) {
		mState = stoppedState;
		mAverageRTT = 0.0f;
	}
	
	/**
	 * Read-only:
	 * Average round-trip-time (RTT) to latency server.
	 */
	public float getAverageRttTime() {
		return mAverageRTT;
	}

	/**
	 * Return the latency time (minimum round-trip-time).
	 * Read-Only field.
	 */
    public float getLatency() {
        // Returns the minimum RTT, not the average.
        return mMinRttTime;
    }

	/**
	 * URL of the latency server.
	 * Read-only field.
	 */
	public URL getLatencyServer() {
		return mLatencyServer;
	}

	/**
	 * Read-only:
	 * The most-recent latency update.
	 */
	public float getLatencyUpdate() {
		return mLatencyUpdate;
	}

	/**
	 * Read-Only:  Packet loss - % lost.
	 */
	public int getPacketLossPercentage() {
		return mPacketsLossPercent;
	}

	/**
	 * Read-Only :
	 * Final rx packets.
	 */
	public int getPacketsRx() {
		return mPacketsRx;
	}

	/**
	 * Read-Only :
	 * Final tx packets.
	 */
	public int getPacketsTx() {
		return mPacketsTx;
	}

	/**
	 * Latency start time.
	 * Read-Only field.
	 */
	public long getStartTime() {
		return mStartTime;
	}

	/**
	 * Read-only: Get current state of this test.
	 */
	public String getState() {
		return mState;
	}

	public void setState(String state) {
		mState = state;
	}

	public void setStartTime() {
		mStartTime = System.currentTimeMillis();
	}

	public void setLatencyServer(URL latencyServer) {
		mLatencyServer = latencyServer;
	}

	public void setLatencyUpdate(float latencyUpdate) {
		mLatencyUpdate = latencyUpdate;
	}

	public float getMinLatency() {
		return mMinRttTime;
	}

	public void setMinLatency(float minRttTime) {
		mMinRttTime = minRttTime;
	}

	public void setMaxLatency(float maxRttTime) {
		mMaxRttTime = maxRttTime;
	}

	public void setAverageLatency(float averageRtt) {
		mAverageRTT = averageRtt;
	}

	public void setTotalPacketsSent(int packetsTx) {
		mPacketsTx = packetsTx;
	}

	public void setTotalPacketsReceived(int packetsRx) {
		mPacketsRx = packetsRx;
	}

	public void setTotalPacketsLossPercent(int packetsLossPercent) {
		mPacketsLossPercent = packetsLossPercent;
	}

	public void setTotalLatency(int totalRttTime) {
		mTotalRttTime = totalRttTime;
	}
}
