package com.sollevel.auth.fhis2;

import com.sollevel.auth.AuthNotification;

/**
 * Carries the result code of a finished FHIS2 login to the connection engine.
 */
public class FHIS2AuthNotification extends AuthNotification {

    public FHIS2AuthNotification(int resultCode) {
        super(resultCode);
    }
}
