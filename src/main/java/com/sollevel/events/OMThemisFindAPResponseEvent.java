/*
 * Carries the result of an access point lookup: the request entries sent, the responses received,
 * a response code and start and end timestamps.
 */
package com.sollevel.events;

import themis.NetworkEntry;
import themis.ThemisApResponse;

import java.util.ArrayList;

public class OMThemisFindAPResponseEvent extends OMEvent
{
    /**
     * These defaults of empty lists and -1 are replaced by the only constructor, so a null
     * argument leaves the matching field null rather than empty.
     */
    public ArrayList<ThemisApResponse> apList = new ArrayList<ThemisApResponse>();
    public ArrayList<NetworkEntry> networkRequestList = new ArrayList<NetworkEntry>();
    public int responseCode = -1;

    public final long startTime;
    public final long endTime;

    public OMThemisFindAPResponseEvent(ArrayList<NetworkEntry> req,
                                       ArrayList<ThemisApResponse> resp,
                                       int rc,
                                       long start_ts,
                                       long end_ts,
                                       long start_minute,
                                       long count)
    {
        // The lists are stored by reference, so any later change the caller makes to them shows
        // through these fields and the getters.
        networkRequestList = req;
        apList = resp;
        responseCode = rc;
        startTime = start_ts;
        endTime = end_ts;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public ArrayList<NetworkEntry> getNetworkRequestList()
    {
        return networkRequestList;
    }
}
