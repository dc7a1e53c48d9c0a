package com.sollevel.events;

/**
 * OM event sent indicating that a profile replacement has completed / been aborted
 */
public class OMReplaceProfileEvent extends OMProfileChangeEvent
{
    public enum ReplaceResult
    {
        COMPLETE,
        ABORTED
    }

    /**
     * Null until assigned; switching on it before then throws NullPointerException.
     */
    public ReplaceResult result;
}
