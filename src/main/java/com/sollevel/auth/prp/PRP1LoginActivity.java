/*
 * Web activity used by the PRP authenticator for both lookup and login. In lookup mode it tests
 * the configured regexes against the first page and broadcasts which one matched; other pages and
 * modes are handled by the parent activity. Outcomes are reported back as status events with
 * mapped codes, and script completion as a display event.
 */
package com.sollevel.auth.prp;

import com.sollevel.auth.fhis2.FHIS2ActionActivity;

import app.solnenex.activity.ProbeInfo;
import app.device.state.Logger2;
import app.events.EventCenter;

import java.util.regex.Pattern;

public class PRP1LoginActivity extends FHIS2ActionActivity {

    @Override
    public String getTag() {
        return "SMC.PRP1LoginActivity";
    }

    @Override
    public synchronized void processPage(String html) {
        // Only page 1 of a lookup is intercepted; every other page goes through the normal action
        // processing.
        if (getCurrentPageNumber(html) == 1 && action.equals("lookup")) {
            broadcastLookupResult(html);
        } else {
            super.processPage(html);
        }
    }

    /**
     * Uses find(), so a pattern matching any part of the HTML counts; e.g. "portal" matches
     * "<title>portal</title>". Invalid patterns are logged and skipped, and no match or no regexes
     * broadcasts null.
     */
    public final void broadcastLookupResult(String html) {
        String match = null;

        if (regexes != null && regexes.size() > 0) {
            for (String regex : regexes) {
                try {
                    if (Pattern.compile(regex).
                            matcher(html).
                            find()) {
                        match = regex;
                        break;
                    }
                } catch (Exception e) {
                    Logger2.error(getTag(), e.getMessage());
                }
            }
        }

        PRP1Authenticator.LookupResultEvent lre = new PRP1Authenticator.LookupResultEvent(match);
        EventCenter.getInstance().broadcast(lre);
    }

    @Override
    public synchronized void performFailedActions(int failureCode) {
        //map failure code
        Logger2.info(getTag(), new Object[]{"Received PRP failure"});

        // Codes 27012, 27013 and 27014 pass through unchanged; any other code, e.g. 500, is
        // reported as 28001.
        int reportedCode = 28001;
        switch(failureCode) {

            case 27012:
                reportedCode = 27012;
                break;

            case 27013:
                reportedCode = 27013;
                break;

            case 27014:
                reportedCode = 27014;
                break;
        }
        notifyActionsComplete(false, reportedCode, getInfo());
    }

    @Override
    public synchronized void broadcastStatusEvent(boolean result, int code, ProbeInfo info) {
        try {
            PRP1Authenticator.WebviewStatusEvent loginEvent = new PRP1Authenticator.WebviewStatusEvent(result, code, info);
            EventCenter.getInstance().broadcast(loginEvent);
        } catch (Exception e) {
            Logger2.error(getTag(), e.getMessage());
        }
    }

    @Override
    public synchronized void performConnectedActions() {

        int resultCode;

        // Reports success either way, but 28052 marks a connection made before any page actions
        // ran and 28051 one made after them.
        if (pageState == null) {
            Logger2.info(getTag(), new Object[]{"Connected before executing actions!"});
            resultCode = 28052;
        } else {
            Logger2.info(getTag(), new Object[]{
                    String.format("Connection success with %s config", config.source
                            .toString()
                            .toLowerCase())});

            resultCode = 28051;
        }

        notifyActionsComplete(true, resultCode, getInfo());
    }

    @Override
    public synchronized void onJSScriptsFinished() {
        //broadcast event
        Logger2.info(getTag(), new Object[] {"Action completion received from JS!"});

        //bring the task to the foreground
        moveTaskToFront();

        PRP1Authenticator.WebviewDisplayEvent wdEvent = new PRP1Authenticator.WebviewDisplayEvent(1);
        EventCenter.getInstance().broadcast(wdEvent);
    }
}
