package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event that moves the FLT1 state machine from its logout state to the exit state.
 */
public class ExitEvt extends StateMachineEvent {

    public ExitEvt() {
        super("ExitEvt");
    }
}
