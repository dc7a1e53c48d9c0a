/*
 * Reports preferred networks as a list of strings, readable through the public field or through
 * its getter, which return the same reference.
 */
package com.sollevel.events;

import java.util.List;

/**
 * OMEvent for reporting preferred networks
 */
public class OMPreferredNetworksEvent extends OMEvent
{
    public List<String> preferredList;

    public List<String> getPreferredList()
    {
        return preferredList;
    }
}
