/*
 * Event named StartAmiOnEvent whose ProbePayload is built from the given network and access type.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.statemachine.StateMachineEvent;

import wifi.network.WiFiNetwork;
import themis.probe.payload.ProbePayload;
import app.wlan.types.AccessType;

/**
 * Asks for AMI to start on the probe.
 */
public class StartAmiOnEvent extends StateMachineEvent {

    public StartAmiOnEvent(WiFiNetwork network, AccessType accessType){
        super("StartAmiOnEvent");
        mPayload = new ProbePayload(network, accessType);
    }
}
