/*
 * State-machine event named "LookupFailedEvt" that carries the error code of a failed GIS lookup.
 * The code is readable as a final public field or through getErrorCode.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event for a GIS lookup failure.
 *
 */
public class LookupFailedEvt extends StateMachineEvent {
    
    public final int errorCode;
 
    public LookupFailedEvt(int errorCode) {
        super("LookupFailedEvt");
        this.errorCode = errorCode;
    }
    
    public int getErrorCode() {
        return this.errorCode;
    }
}
