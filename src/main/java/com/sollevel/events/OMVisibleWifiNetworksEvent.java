/*
 * Extends the connection analytics base event with a list of visible WiFiNetwork entries, which
 * starts null.
 */
package com.sollevel.events;

import wifi.network.WiFiNetwork;

import java.util.List;

public class OMVisibleWifiNetworksEvent extends OMConnectionAnalyticsBaseEvent {

    public List<WiFiNetwork> networks;

}
