package com.ixvirio.hotspot.core;

import android.os.Build;
import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that log each request and hand it to one shared IHotspotHttp.
 */
public class HotspotHttp {
	public static final String TAG = "HotspotHttp";
	public static IHotspotHttp httpManager;

	public static void addAliveCheckHeader(String name, String value) {
		Hotspot.hotspotLog(TAG, "addAliveCheckHeader name= " + name
				+ " value=" + value);
		getHttpManager().addAliveCheckHeader(name, value);
	}

	public static void clearAliveCheckHeaders() {
		getHttpManager().clearAliveCheckHeaders();
	}

	public static long getAliveAttempt(String fixedheaders) {
		long a = -1;
		// Takes the first "a=" followed by digits. For example, "a=3" gives 3. It returns -1 when
		// absent, and parseLong throws on values beyond the long range.
		Matcher m = Pattern.compile("a=(\\d+)").matcher(fixedheaders);
		if (m.find()) {
			a = Long.parseLong(m.group(1));
		}
		return a;
	}

	public static String getAliveBssid(String fixedheaders) {
		String b = null;
		// The digits are returned as text, not parsed; null when absent.
		Matcher m = Pattern.compile("b=(\\d+)").matcher(fixedheaders);
		if (m.find()) {
			b = m.group(1);
		}
		return b;
	}

	public static String getAliveSsid(String fixedheaders) {
		String s = null;
		Matcher m = Pattern.compile("s=(\\d+)").matcher(fixedheaders);
		if (m.find()) {
			s = m.group(1);
		}
		return s;
	}

	public static long getAliveTimestamp(String fixedheaders) {
		long unique = -1;
		// Same rule as the attempt: the first match is parsed and -1 means absent.
		Matcher m = Pattern.compile("unique=(\\d+)").matcher(fixedheaders);
		if (m.find()) {
			unique = Long.parseLong(m.group(1));
		}
		return unique;
	}

	public static IHotspotHttp getHttpManager() {
		if (httpManager == null) {
			int sdkVersion = Build.VERSION.SDK_INT;
			// Created on first use and reused for every later call.
			httpManager = new HotspotHttpAutoCloseableUrl();
		}
		return httpManager;
	}

	/**
	 * HttpFetchUrl makes an Http request to a URL and returns the response
	 * from the called URL
	 * 
	 * @param url
	 *            The URL to make the request to.
	 * @param redir
	 *            Whether to automatically redirect.
	 * @param alive
	 *            Alive flag passed on to the transaction.
	 * @param ignore_err
	 *            Whether to ignore errors.
	 * @param headers
	 *            Keys for headers to pass in
	 * @param values
	 *            values for headers
	 * @return The transaction result, or null on failure.
	 */
	public static String[] httpFetchUrl(String url, boolean redir,
			boolean alive, boolean ignore_err, String[] headers,
			String[] values) {
		try {
			Hotspot.hotspotLog(TAG, Log.INFO, "httpFetchUrl url: " + url);
			Hotspot.hotspotLog(TAG, Log.INFO, "httpFetchUrl redir: " + redir);
			Hotspot.hotspotLog(TAG, Log.INFO, "httpFetchUrl ignore: " + ignore_err);

			int num = 0;
			// Needs non-null headers and values at least as long. Otherwise the exception is
			// caught below and null is returned.
			for (@SuppressWarnings("unused")
			String hdr : headers) {
				Hotspot.hotspotLog(TAG, Log.INFO, "httpFetchUrl " + headers[num]
						+ "=" + values[num]);
				num++;
			}

			// Passes null as the body argument, unlike httpPostForm.
			return getHttpManager().httpTransaction(url, redir, alive,
					ignore_err, headers, values, null);
		} catch (Exception e) {
			// Any exception, including one raised while logging headers, ends in a null result.
			Hotspot.hotspotLog(TAG, "httpFetchUrl failed: " + e);
			Hotspot.hotspotLogStackTrace(TAG, e);
			return null;
		}
	}

	public static void httpInitCookies() {
		Hotspot.hotspotLog(TAG, Log.INFO, "Setting up cookie support");
		CookieManager cm = new CookieManager();
		// Replaces the process-wide default handler and keeps only cookies from the server that
		// set them.
		cm.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
		CookieHandler.setDefault(cm);
	}

	/**
	 * HttpPost makes an Http form POST request to a URL and returns the
	 * response from the called URL
	 * 
	 * @param url
	 *            The URL to make the request to.
	 * @param post_data
	 *            Form data to include in POST
	 * @param redir
	 *            Whether to automatically redirect.
	 * @param ignore_err
	 *            Whether to ignore errors.
	 * @param headers
	 *            Keys for headers to pass in
	 * @param values
	 *            values for headers
	 * @return The transaction result, or null on failure.
	 */
	public static String[] httpPostForm(String url, String post_data,
			boolean redir, boolean ignore_err, String[] headers,
			String[] values) {
		try {
			Hotspot.hotspotLog(TAG, Log.INFO, "httpPostForm url: " + url);
			// Form data may hold login credentials, so only its size is logged
			Hotspot.hotspotLog(TAG, Log.INFO, "httpPostForm data: "
					+ (post_data != null ? post_data.length() : 0) + " chars");
			Hotspot.hotspotLog(TAG, Log.INFO, "httpPostForm redir: " + redir);
			Hotspot.hotspotLog(TAG, Log.INFO, "httpPostForm ignore: " + ignore_err);

			int num = 0;
			for (@SuppressWarnings("unused")
			String hdr : headers) {
				Hotspot.hotspotLog(TAG, Log.INFO, "httpPostForm " + headers[num]
						+ "=" + values[num]);
				num++;
			}

			// Posts always pass true for the alive flag.
			return getHttpManager().httpTransaction(url, redir, true,
					ignore_err, headers, values, post_data);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "httpPostForm failed: " + e);
			Hotspot.hotspotLogStackTrace(TAG, e);
			return null;
		}
	}
}
