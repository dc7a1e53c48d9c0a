/*
 * Callbacks for a download test: repeated progress reports, then one completion with totals.
 */
package com.fendatro.smartconnect.connection.speedtest;

public interface DownloadListenerInterface {
    void onDownloadProgress(long data, long timeTaken, int percentage);
    void onDownloadTestComplete(long data, long timeTaken, boolean result);
    
}
