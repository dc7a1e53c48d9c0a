package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event posted when the GIS logoff request has finished, whatever its outcome.
 */
public class LogoffDoneEvt extends StateMachineEvent {

    public LogoffDoneEvt() {
        super("LogoffDoneEvt");
    }
}
