package com.sollevel.auth.flt1;

import com.sollevel.auth.AuthNotification;

/**
 * Carries the result code of a finished FLT1 login to the connection engine.
 */
public class FLT1AuthNotification extends AuthNotification {

    public FLT1AuthNotification(int resultCode) {
        super(resultCode);
    }
}
