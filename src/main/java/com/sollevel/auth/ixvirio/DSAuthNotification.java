/*
 * Authentication notification holding a state, passed to AuthNotification, and a message that
 * stays null when the one-argument constructor is used.
 */
package com.sollevel.auth.ixvirio;

import com.sollevel.auth.AuthNotification;

/**
 * Notification about the state of ixvirio authentication.
 */

public class DSAuthNotification extends AuthNotification
{

    public String message = null;

    public DSAuthNotification(int state)
    {
        super(state);
    }

    public DSAuthNotification(int state, String msg)
    {
        super(state);
        message = msg;
    }
}
