package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event containing the authentication success code.
 *
 */
public class AuthSuccessEvt extends StateMachineEvent {
    //success code
    public int code;
    
    /**
     * Uses the fixed event name "AuthSuccessEvt"; code keeps the caller's value.
     */
    public AuthSuccessEvt(int code) {
        super("AuthSuccessEvt");
        this.code = 0;
        this.code = code;
    }
}
