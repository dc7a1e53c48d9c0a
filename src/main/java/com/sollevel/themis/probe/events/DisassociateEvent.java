/*
 * Event named themis.probe.DisassociateEvent whose ProbeStartPayload holds the network, access
 * type, disabled flag and auth method, with disabled placed before authMethod.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.statemachine.StateMachineEvent;

import wifi.network.WiFiNetwork;
import themis.probe.payload.ProbeStartPayload;
import app.wlan.types.AccessType;

public class DisassociateEvent extends StateMachineEvent {
    public DisassociateEvent(WiFiNetwork network, AccessType accessType, String authMethod, boolean disabled)
    {
        super("themis.probe.DisassociateEvent");
        mPayload = new ProbeStartPayload(network, accessType, disabled
                , authMethod );
    }
}
