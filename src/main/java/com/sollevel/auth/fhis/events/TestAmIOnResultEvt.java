/*
 * Result event "TestAmIOnResultEvt" that holds the outcome as a final integer result code.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class TestAmIOnResultEvt extends StateMachineEvent
{
    public final int resultCode;
    
    public TestAmIOnResultEvt(int result)
    {
        super("TestAmIOnResultEvt");
        resultCode = result;
    }
}
