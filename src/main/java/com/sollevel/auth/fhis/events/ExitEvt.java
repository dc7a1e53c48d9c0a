package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event that moves the FHIS state machine from its exit state to the final state.
 */
public class ExitEvt extends StateMachineEvent {

    public ExitEvt() {
        super("ExitEvt");
    }
}
