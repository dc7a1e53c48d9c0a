package com.ixvirio.hotspot.core;

import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the echo-phase measurements. The string constants are the keys used by map(), so changing
 * one changes the reported field name.
 */
public class EchoResults {
	public static final String BANDWIDTH_ESTIMATE = "bwe"; // estimated bandwidth
	public static final String BANDWIDTH_SCORE = "bws"; // bandwidth score
	public static final String CONGESTION_SCORE = "con"; // congestion score
	public static final String SMALL_PING_MEAN = "spm"; // average latency of
															// the small pings,
															// rounded to 4
															// decimal places
	public static final String SMALL_PING_STANDARD_DEVIATION = "spsd"; // standard
																		// deviation
																		// of
																		// the
																		// small
																		// ping
																		// latencies,
																		// rounded
																		// to 4
																		// decimal
																		// places
	public static final String SMALL_PING_REQUESTS = "sprq"; // number of ping
																// requests sent
	public static final String SMALL_PING_RESPONSES = "sprs"; // number of small
																// ping
																// responses
																// received
	public static final String LARGE_PING_MEAN = "lpm"; // average latency of
															// the large pings,
															// rounded to 4
															// decimal places
	public static final String LARGE_PING_STANDARD_DEVIATION = "lpsd"; // standard
																		// deviation
																		// of the
																		// large
																		// ping
																		// latencies,
																		// rounded
																		// to 4
																		// decimal
																		// places
	public static final String LARGE_PING_REQUESTS = "lprq"; // number of ping
																// requests sent
	public static final String LARGE_PING_RESPONSES = "lprs"; // number of large
																// ping
																// responses
																// received

	/** Number of requests sent in ping phase. */
	public int mSent;

	/** Congestion score. */
	public double mCongestionScore;

	/** Estimated bandwidth. */
	public double mBandwidth;

	/** Bandwidth score. */
	public double mBandwidthScore;

	/** Results for large pings. */
	public PingResults mBig = null;

	/** Result for smaller pings. */
	public PingResults mSmall = null;

	/**
	 * Constructor from basic parameters.
	 * 
	 * @param msgsSent
	 *            Number of pings sent.
	 * @param congestion
	 *            Congestion score.
	 * @param bandwidth
	 *            Estimated bandwidth.
	 * @param bandwidthScore
	 *            Bandwidth score.
	 */
	public EchoResults(int msgsSent, double congestion,
			double bandwidth, double bandwidthScore) {
		// Both ping sets stay null until setBigPings or setSmallPings is called, and the accessors
		// then fall back to zero.
		mSent = msgsSent;
		mCongestionScore = congestion;
		mBandwidth = bandwidth;
		mBandwidthScore = bandwidthScore;
	}

	/**
	 * Constructor from all the data.
	 * 
	 * @param big
	 *            Measurements for larger packet pings.
	 * @param small
	 *            Measurements for small packet pings.
	 * @param sent
	 *            Number of pings sent.
	 * @param congestion
	 *            Congestion score.
	 * @param bandwidth
	 *            Estimated bandwidth.
	 * @param bandwidthScore
	 *            Bandwidth score.
	 */
	public EchoResults(PingResults big, PingResults small, int sent,
			double congestion, double bandwidth, double bandwidthScore) {
		mBig = big;
		mSmall = small;
		mSent = sent;
		mCongestionScore = congestion;
		mBandwidth = bandwidth;
		mBandwidthScore = bandwidthScore;
	}

	/**
	 * @return Estimated bandwidth, or a substitute value if unavailable.
	 */
	public double bandwidth() {
		double result = mBandwidth;
		// Written as !(result > 0) so that NaN takes the fallback too; result <= 0 would let NaN
		// through.
		if (!(result > 0)) {
			if (mBig != null && mSmall != null && mBig.mAverage <= mSmall.mAverage) {
				// Large pings are no slower than small ones: treat bandwidth as
				// effectively unlimited
				result = 100E+6;
			} else {
				// Zero when either ping set is missing or large pings averaged slower than small
				// ones.
				result = 0;
			}
		}
		return result;
	}

	/**
	 * @return Bandwidth score.
	 */
	public double bandwidthScore() {
		// A zero, negative or NaN score counts as full marks. For example, 1.7 gives 1.0, 0.4
		// gives 0.4 and -2 gives 1.0.
		double result = 1.0;
		if (mBandwidthScore > 0) {
			// Normalise the bandwidth score to the range [0, 1.0]
			result = Math.min(mBandwidthScore, 1.0);
		}
		return result;
	}

	/**
	 * @return Average latency time when pinging with small packets.
	 */
	public double getLegacyAvg() {
		// Zero when no small ping set has been recorded.
		double result = 0;
		if (mSmall != null) {
			result = mSmall.mAverage;
		}
		return result;
	}

	/**
	 * @return Number of ping requests sent.
	 */
	public int getLegacyPings() {
		return mSent;
	}

	/**
	 * @return Standard deviation for small ping latency times.
	 */
	public double getLegacyStddev() {
		double result = 0;
		if (mSmall != null) {
			result = mSmall.mStddev;
		}
		return result;
	}

	/**
	 * @return Number of ping responses received.
	 */
	public int getLegacySuccess() {
		int result = 0;
		if (mSmall != null) {
			// Each recorded time is one answered ping, so the array length is the success count.
			result = mSmall.mTimes.length;
		}
		return result;
	}

	/**
	 * Return this object as a Map object.
	 * 
	 * @return Echo results as Map.
	 */
	public HashMap<String, Object> map() {
		HashMap<String, Object> result = new HashMap<String, Object>();

		// Uses the accessors, not the raw fields, so substitute and clamped values are what get
		// reported.
		result.put(BANDWIDTH_ESTIMATE, bandwidth());
		result.put(BANDWIDTH_SCORE, bandwidthScore());
		result.put(CONGESTION_SCORE, congestionScore());
		// Latency values are rounded to 4 decimal places
		result.put(SMALL_PING_MEAN, mSmall != null ? Math
				.round(mSmall.mAverage * 10000) / 10000.0 : 0.0);
		// Example: 0.123456 * 10000 = 1234.56 rounds to 1235, giving 0.1235. A missing set reports
		// 0.0.
		result.put(SMALL_PING_STANDARD_DEVIATION, mSmall != null ? Math
				.round(mSmall.mStddev * 10000) / 10000.0 : 0.0);
		// Only one sent count is kept, so small and large requests both report mSent.
		result.put(SMALL_PING_REQUESTS, mSent);
		result.put(SMALL_PING_RESPONSES, mSmall != null ? mSmall.mTimes.length
				: 0);
		result.put(LARGE_PING_MEAN, mBig != null ? Math
				.round(mBig.mAverage * 10000) / 10000.0 : 0.0);
		result.put(LARGE_PING_STANDARD_DEVIATION, mBig != null ? Math
				.round(mBig.mStddev * 10000) / 10000.0 : 0.0);
		result.put(LARGE_PING_REQUESTS, mSent);
		result.put(LARGE_PING_RESPONSES, mBig != null ? mBig.mTimes.length : 0);

		return result;
	}

	/**
	 * @return Congestion score.
	 */
	public double congestionScore() {
		// NaN and non-positive scores fall through to the no-response check below.
		double result = 0.0;
		if (mCongestionScore > 0) {
			// Normalise the congestion score to the range [0, 1.0]
			result = Math.min(mCongestionScore, 1.0);
		} else if (mSmall != null && mSmall.mTimes.length == 0) {
			// Small pings were recorded but none answered: assume full congestion
			result = 1.0;
		}
		return result;
	}

	/**
	 * Save the measurement set based on large packet pings.
	 * 
	 * @param average
	 *            Average latency time for the set of ping times.
	 * @param stddev
	 *            Standard deviation for the set of ping times.
	 * @param times
	 *            Array of ping results.
	 */
	public void setBigPings(double average, double stddev, double[] times) {
		// Reading times.length means a null array throws here, before anything is stored.
		Hotspot.hotspotLog("EchoResults", String.format(Locale.US,
				"setBigPings(%.3f, %.3f, [%d])", average, stddev, times.length));
		// Replaces any earlier set and keeps the caller's array itself, so later changes to it
		// show here.
		mBig = new PingResults(average, stddev, times);
	}

	/**
	 * Save the measurement set based on small packet pings.
	 * 
	 * @param average
	 *            Average latency time for the set of ping times.
	 * @param stddev
	 *            Standard deviation for the set of ping times.
	 * @param times
	 *            Array of ping results.
	 */
	public void setSmallPings(double average, double stddev, double[] times) {
		Hotspot.hotspotLog("EchoResults", String.format(Locale.US,
				"setSmallPings(%.3f, %.3f, [%d])", average, stddev,
				times.length));
		mSmall = new PingResults(average, stddev, times);
	}

	/**
	 * @return Short string summary of echo phase measurements.
	 */
	@Override
	public String toString() {
		int successSmall = mSmall != null ? mSmall.mTimes.length : 0;
		int successLarge = mBig != null ? mBig.mTimes.length : 0;

		// Reports the raw fields, not the clamped accessors. Bandwidth is divided by 1024, so
		// 2048000 prints as 2000.0.
		return String.format(
				Locale.US,
				"Sent: %d; Received big/small: %d/%d; Congestion: %.3f; Bandwidth Kbps/score: %.1f/%.3f",
				mSent, successLarge, successSmall, mCongestionScore,
				mBandwidth / 1024, mBandwidthScore);
	}
	
	/**
	 * @return True if the echo phase has valid data (at least one ping succeeded).
	 */
	public boolean valid() {
		// Only the small pings decide validity; the large set may be absent.
		return mSmall != null && mSmall.mTimes.length > 0;
	}

	/**
	 * Internal object for containing ping results.
	 */
	public class PingResults {
		/** Average ping time */
		public double mAverage;
		/** Standard deviation for ping times */
		public double mStddev;
		/** Array of ping time elements */
		public double[] mTimes;

		/**
		 * Inner (non-static) class, so an enclosing EchoResults instance is needed to create one.
		 */
		public PingResults(double average, double stddev, double[] times) {
			mAverage = average;
			mStddev = stddev;
			mTimes = times;
		}
	}
}
