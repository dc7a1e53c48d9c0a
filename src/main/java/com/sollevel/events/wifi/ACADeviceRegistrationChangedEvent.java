/*
 * Carries the new registration id when the device registration changes, in a public, mutable
 * field.
 */
package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

public class ACADeviceRegistrationChangedEvent extends OMEvent {

    public String registrationId;

    public ACADeviceRegistrationChangedEvent(String registrationId) {
        this.registrationId = registrationId;
    }
}
