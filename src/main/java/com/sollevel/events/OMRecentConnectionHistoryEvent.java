/*
 * Wraps one ConnectionInfo in a public, non-final field, so a receiver may replace it after
 * construction and the getter returns whatever is set at that moment.
 */
package com.sollevel.events;

import app.config.ConnectionInfo;

/*
 * OM Event carrying a recent connection record
 */
public class OMRecentConnectionHistoryEvent extends OMEvent {
    public ConnectionInfo connectionRecord;

    public OMRecentConnectionHistoryEvent(ConnectionInfo connectionRecord)
    {
        this.connectionRecord = connectionRecord;
    }

    public ConnectionInfo getConnectionRecord() {return connectionRecord;}
}
