/*
 * Describes one probe of a WiFiNetwork. The network, access type, accumulator and message are
 * fixed at construction. State and result stay public and start null, so they can be filled in as
 * the probe moves through ProbeState.
 */
package com.sollevel.events;

import app.diagnostics.accumulator.Accumulator;
import app.wlan.types.AccessType;
import themis.ThemisApResponse;
import wifi.network.WiFiNetwork;

/* OM event describing the progress of a Themis probe */
public class OMThemisProbeEvent extends OMEvent {

    public enum ProbeState {
        STARTED,

        ASSOCIATED,

        SUCCESSFUL,

        FAILED,

        ABORTED,
    }

    public final WiFiNetwork network;
    public final AccessType wifiInfo;
    public final Accumulator config;
    public final String message;

    public ProbeState state;
    public ThemisApResponse result;

    public OMThemisProbeEvent(WiFiNetwork network, AccessType wifiInfo, Accumulator config)
    {
        this.config = config;
        this.network = network;
        this.wifiInfo = wifiInfo;
        // The three-argument form sets an empty message rather than null, so an event built this
        // way never carries a null message.
        this.message = "";
    }
    public OMThemisProbeEvent(WiFiNetwork network, AccessType wifiInfo, Accumulator config, String message)
    {
        this.config = config;
        this.network = network;
        this.wifiInfo = wifiInfo;
        this.message = message;
    }
}
