/*
 * State-machine event named "AuthSuccessEvt" that reports a successful GIS authentication. It
 * holds the logoff URL, the response code and the redirection URL, each readable as a public field
 * or through a getter.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event containing the authentication success code.
 *
 */
public class AuthSuccessEvt extends StateMachineEvent {
    // Logoff URL
    public String logoffURL = "";
    // The response code
    public int responseCode = 0;
    public String redirectionURL = "";
    
    /**
     * Every field is assigned here, so the empty-string and zero defaults are always replaced; a
     * null argument leaves that field null.
     */
    public AuthSuccessEvt(String logoffURL, int responseCode, String redirectionURL) {
        super("AuthSuccessEvt");
        this.logoffURL = logoffURL;
        this.responseCode = responseCode;
        this.redirectionURL = redirectionURL;
    }
    
    public String getLogoffURL() {
        return logoffURL;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getRedirectionURL() {
        return redirectionURL;
    }
}
