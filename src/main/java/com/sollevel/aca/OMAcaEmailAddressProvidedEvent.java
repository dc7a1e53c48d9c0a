/*
 * Event that carries one email address in a public, mutable field.
 */
package com.sollevel.aca;

import com.sollevel.events.OMEvent;

public class OMAcaEmailAddressProvidedEvent extends OMEvent
{
  public String emailAddress;
}
