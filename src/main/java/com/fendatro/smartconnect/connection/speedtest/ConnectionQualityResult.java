/*
 * Outcome of one network test: the ping constructor fills the output text and status, the transfer
 * constructor fills byte count, elapsed time and status, and fields the chosen constructor skips
 * stay at 0 or null. The server URL stays null until setServer is called.
 */
package com.fendatro.smartconnect.connection.speedtest;

import java.net.URL;

/**
 * ConnectionQualityResult class represents the result of the network evaluation tests.
 */
public final class ConnectionQualityResult {

    public long mDataBytes;
    public long mTimeTaken;
    public URL mServerUrl;
    public boolean mStatus;
    public String mPingOutput;
       
    public ConnectionQualityResult(String pingOutput, boolean status) {
        mPingOutput = pingOutput;
        mStatus = status;
    }
    
    /**
     * DownloadTestAsyncTask passes elapsed time in nanoseconds here.
     */
    public ConnectionQualityResult(long dataBytes, long timeTaken, boolean status) {
        mDataBytes = dataBytes;
        mTimeTaken = timeTaken;
        mStatus = status;
    }

    public String getPingOutput() {
        return mPingOutput;
    }

    public long getDataBytes() {
        return mDataBytes;
    } 
    
    public boolean getStatus() {
        return mStatus;
    } 

    public long getTimeTaken() {
        return mTimeTaken;
    }    
    
    public URL getServer() {
        return mServerUrl;
    } 
    
    public void setServer(URL server) {
         mServerUrl = server;
    } 
}
