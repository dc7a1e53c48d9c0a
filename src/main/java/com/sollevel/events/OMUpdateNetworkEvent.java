package com.sollevel.events;

/**
 * OM event sent in conjunction with an update network request on a profile
 */
public class OMUpdateNetworkEvent extends OMProfileChangeEvent
{
    public enum UpdateStatus
    {
        AVAILABLE, NOT_AVAILABLE, SUCCESS, FAILED
    }

    /**
     * Null until assigned; switching on it before then throws NullPointerException.
     */
    public UpdateStatus status;
}
