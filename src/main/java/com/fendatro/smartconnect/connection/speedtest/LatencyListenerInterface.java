/*
 * Callbacks that LatencyAsyncTask uses for each ping reply time and for the final result.
 */
package com.fendatro.smartconnect.connection.speedtest;

import java.net.URL;

public interface LatencyListenerInterface {
	void onLatencyProgress(float progress);
	void onLatencyTestComplete(URL url, String latencyData, boolean isCompleted);
}
