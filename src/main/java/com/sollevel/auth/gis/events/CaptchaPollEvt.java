package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Base of the events that start polling a captcha server; subclasses set the payload.
 */
public class CaptchaPollEvt extends StateMachineEvent {

    public CaptchaPollEvt(String name) {
        super(name);
    }
}
