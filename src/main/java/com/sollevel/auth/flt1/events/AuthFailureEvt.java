package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event containing the authentication failure error code.
 *
 */
public class AuthFailureEvt extends StateMachineEvent {
    //Error code
    public int errorCode;
    
    /**
     * Uses the fixed event name "AuthFailureEvt", the same name the GIS failure event uses.
     */
    public AuthFailureEvt(int errorCode) {
        super("AuthFailureEvt");
        this.errorCode = 0;
        this.errorCode = errorCode;
    }
}
