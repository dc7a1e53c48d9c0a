/*
 * Failure event named "OM.FHISAuthenticationFailedEvt" that exposes the given error code through
 * an immutable public field.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthenticationFailedEvt extends StateMachineEvent
{
    public final int errorCode;
    
    public AuthenticationFailedEvt(int error)
    {
        super("OM.FHISAuthenticationFailedEvt");
        errorCode = error;
    }
}
