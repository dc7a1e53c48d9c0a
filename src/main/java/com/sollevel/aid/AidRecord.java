package com.sollevel.aid;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

// Stands in for the SDK's advertising-id feed record; toString gives the JSON body posted to the AID feed.
public class AidRecord {
    public JsonObject dv;
    public long t;
    public String id;
    public boolean lat;
    public String ty;
    public String ver;
    public String cid;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
