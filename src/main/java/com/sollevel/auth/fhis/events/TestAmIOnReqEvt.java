/*
 * Request event "TestAmIOnReqEvt" carrying an AttemptPayload, built either with no arguments or
 * from a given attempt number.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

import fhis.payload.AttemptPayload;

public class TestAmIOnReqEvt extends StateMachineEvent
{
    public TestAmIOnReqEvt()
    {
        super("TestAmIOnReqEvt");
        mPayload = new AttemptPayload();
    }

    public TestAmIOnReqEvt(int attempt)
    {
        super("TestAmIOnReqEvt");
        mPayload = new AttemptPayload(attempt);
    }
}
