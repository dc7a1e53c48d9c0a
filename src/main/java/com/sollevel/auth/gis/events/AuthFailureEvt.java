package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event containing the authentication failure error code.
 *
 */
public class AuthFailureEvt extends StateMachineEvent {
    //Error code
    public int errorCode = 0;
    /**
     * Public and false by default; only code outside this class can set it.
     */
    public boolean flagged = false;
    
    public AuthFailureEvt(int errorCode) {
        super("AuthFailureEvt");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
