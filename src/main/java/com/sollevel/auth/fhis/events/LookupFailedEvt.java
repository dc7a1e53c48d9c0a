/*
 * Event named "LookupFailedEvt" that keeps the failing error code in a final public field.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class LookupFailedEvt extends StateMachineEvent
{
    public final int errorCode;
    
    public LookupFailedEvt(int error) {
        super("LookupFailedEvt");
        errorCode = error;
    }
}
