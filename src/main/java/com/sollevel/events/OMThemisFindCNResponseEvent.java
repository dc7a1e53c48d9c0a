/*
 * Carries a list of cellular responses together with the response code of the lookup.
 */
package com.sollevel.events;

import cellular.CellularNetworkHolder;
import cellular.CellularResponse;

import java.util.ArrayList;

public class OMThemisFindCNResponseEvent extends OMEvent
{
    public ArrayList<CellularResponse> cnList = new ArrayList<>();
    public int responseCode = -1;

    public OMThemisFindCNResponseEvent(ArrayList<CellularNetworkHolder> req, ArrayList<CellularResponse> resp, int rc)
    {
        // the allocated list is discarded
        new ArrayList<CellularNetworkHolder>();
        // A null resp replaces the default empty list with null, and the -1 code default is always
        // overwritten by rc.
        cnList = resp;
        responseCode = rc;
    }
}
