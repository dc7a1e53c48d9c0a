/*
 * Runs a web probe that steps through captive pages until a connectivity (AmIOn) test succeeds or
 * every retry is used. After each load, onPageFinishLoading either reads the HTML or runs AmIOn
 * test 1, whose not-connected result reads the HTML; processPage then matches the HTML against the
 * current and cached pages, numbers new pages, builds their action sets and runs the next pending
 * set. When no set can run, restartProbe reloads the initial URL or falls back to AmIOn test 2,
 * which retries a bounded number of times. Wi-Fi validation events trigger test 3. onAmIOnComplete
 * turns each result into the next step or a final report.
 */
package com.sollevel.auth.fhis2;

import android.os.Bundle;

import app.solnenex.activity.FhisWebActivity;
import html.form.scan.ElementList;
import html.form.scan.InteractableScanner;
import openmobile.session.amiontest.AmIOnTester.AmIOnStatus;
import app.events.EventCenter;
import app.wlan.types.TransportNetwork;
import app.receiver.EventListener;
import app.device.state.Logger2;
import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMInternetValidatedEvent;
import shared.core.data.factory.ProbeActionSets;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FHIS2ProbeActivity extends FhisWebActivity {

    /**
     * Time in milliseconds of the last validation-triggered AmIOn test; starting at 0 lets the
     * first event pass the 15 second gate.
     */
    public long lastValidationTime = 0L;
    public InternetValidatedListener internetListener;
    /**
     * Reloads of the initial URL made because the first page offered no actions; capped at two.
     */
    public int initialRetryCount = 0;
    /**
     * Rescheduled AmIOn checks with id 2; it is reset only in onCreate.
     */
    public int amIOnRetryCount = 0;

    /**
     * Subscribed in onCreate and unsubscribed in onAbortReceived or onDestroy; it only starts a
     * test, and the result arrives in onAmIOnComplete under id 3.
     */
    private class InternetValidatedListener extends EventListener {

        @Override
        public void onEvent(final OMEvent e) {
            final OMInternetValidatedEvent event = (OMInternetValidatedEvent) e;
            // Perform AmIOn check on Wi-Fi
            if (event.result == TransportNetwork.TRANSPORT_NETWORK_WIFI) {
                // Prevent AmIOn test if we test again within threshold
                if (System.currentTimeMillis() - lastValidationTime > 15000L) {
                    Logger2.info(FHIS2ProbeActivity.this.getTag(), "Received NET_VALIDATED. Checking AmIOn");
                    lastValidationTime = System.currentTimeMillis();
                    // Id 3 routes the result to the validation branch of onAmIOnComplete, which
                    // acts only on CONNECTED.
                    FHIS2ProbeActivity.this.testAmIOn(3);
                }
            }
        }
    }

    @Override
    public String getTag() {
        return "SMC.FHIS2ProbeActivity";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialRetryCount = 0;
        amIOnRetryCount = 0;

        internetListener = new InternetValidatedListener();
        // This subscription must be matched by the unsubscribe in onAbortReceived or onDestroy.
        EventCenter.getInstance().subscribe(OMInternetValidatedEvent.class, internetListener);
        Logger2.info(getTag(), "Loading initial page for the first time");
        loadPage(initialUrl);
    }

    @Override
    public void onJSScriptsFinished() {
        // Nothing to do here.
    }

    @Override
    public void onPageFinishLoading() {
        // First page: read its HTML right away; otherwise check connectivity first
        if (pageState == null) {
            retrieveHTML();
        } else {
            // Id 1 makes onAmIOnComplete call retrieveHTML when not connected, so later pages are
            // read only after the check fails.
            scheduleAmIOnCheck(1);
        }
    }

    @Override
    public void processPage(final String html) {
        // The whole pass holds the lock on pageStates, so page numbering and the cache stay
        // consistent while the map is scanned and updated.
        synchronized (pageStates) {
            final long start = System.currentTimeMillis();
            // -1 means no cached page has matched yet.
            int matchingStatusCode = -1;
            boolean matchesPreviousPage = false;
            // Compare with current page
            if (pageState != null) {
                final SimilarityResult compareNew = comparePages(html, pageState.url, pageState.elements);
                matchesPreviousPage = compareNew.matched;
            }
            if (matchesPreviousPage) {
                if (this.isActivityDead()) {
                    return;
                }
                Logger2.info(getTag(), "Page reloaded");
                // We have currently matched ourselves with the previous page we were executing actions on. Do this again.
                executedElements.remove(Integer.valueOf(pageState.statusCode));
                // If the reloaded page has no set left, control falls through to restartProbe.
                if (executeNextActionSet()) {
                    return;
                }
            } else {
                // Compare with cached pages
                if (pageState != null) {
                    // A page that matches no cached page is numbered one past the current page, or
                    // the next unused number after that. For example, an unknown page reached from
                    // page 2 becomes page 3.
                    for (final Map.Entry<Integer, PageState> entry : pageStates.entrySet()) {
                        // The first matching entry in the map's iteration order wins.
                        final SimilarityResult compare = comparePages(html, entry.getValue().url, entry.getValue().elements);
                        if (compare.matched) {
                            matchingStatusCode = entry.getKey();
                            break;
                        }
                    }
                    if (matchingStatusCode == -1) {
                        matchingStatusCode = pageState.statusCode + 1;
                        // Skips numbers already in use: if pages 3 and 4 are cached, an unknown
                        // page reached from page 2 becomes page 5.
                        while (pageStates.containsKey(matchingStatusCode)) {
                            ++matchingStatusCode;
                        }
                        Logger2.info(getTag(), "New page found! Page number ", matchingStatusCode);
                    }
                } else {
                    // With no current page, the HTML is treated as the first page.
                    matchingStatusCode = 1;
                }
                final long end = System.currentTimeMillis();
                Logger2.debug(getTag(), "processPage: Total time = " + (end - start));

                if (this.isActivityDead()) {
                    return;
                }
                if (!pageStates.containsKey(matchingStatusCode)) {
                    // The same element list feeds both the cached page state and the action-set
                    // builder.
                    final List<HtmlElement> elements = new LinkedList<>(InteractableScanner.getInteractableElements(html));
                    pageState = new PageState(matchingStatusCode, html);
                    pageState.elements.addAll(elements);
                    pageStates.put(matchingStatusCode, pageState);
                    final List<ElementList> filteredActionSets = ProbeActionSets.buildActionSets(elements);
                    int newActions = filteredActionSets.size();
                    if (newActions > 0) {
                        // Runs before the sets are stored; pages numbered below the new one get
                        // extra allowed runs, so with three sets on a new page 2 each set on page
                        // 1 gets two more runs.
                        shiftActionCounts(matchingStatusCode, newActions);
                        for (int i = 0; i < filteredActionSets.size(); i++) {
                            // Sets are stored under keys 0 to n-1 in the order the builder
                            // returned them.
                            pageState.actions.put(i, filteredActionSets.get(i));
                        }
                        if (executeNextActionSet()) {
                            return;
                        }
                    } else {
                        if (matchingStatusCode == 1) {
                            // The empty first page is removed from the cache, so the next load is
                            // processed as a fresh page 1.
                            pageState = null;
                            pageStates.remove(matchingStatusCode);
                            // Checking for existence of meta-refresh. Don't retry if we find one
                            if (InteractableScanner.hasMetaRefresh(html)) {
                                Logger2.info(getTag(), "meta-refresh URL is present! Waiting..");
                                return;
                            }
                            Logger2.info(getTag(),"Cannot find any elements to work with! Retrying..");
                            // Counts 0 and 1 pass, so the initial page is loaded at most three
                            // times before the probe falls back to AmIOn test 2.
                            if (initialRetryCount < 2) {
                                ++initialRetryCount;
                                loadPage(initialUrl);
                            } else {
                                Logger2.info(getTag(),"Max initial retries exceeded. Failing probe");
                                scheduleAmIOnCheck(2);
                            }
                            return;
                        } else {
                            // Falls through to restartProbe, which reloads the initial URL because
                            // this page is not page 1.
                            Logger2.info(getTag(),"Cannot find any actions on this page. Trying to reload original page");
                        }
                    }
                } else {
                    Logger2.info(getTag(),"Old page matched! Page = ", matchingStatusCode);
                    // Switches to the cached page and resumes its counters.
                    pageState = pageStates.get(matchingStatusCode);
                    if (executeNextActionSet()) {
                        return;
                    }
                }
            }
            // Reached whenever no action set was started; pageState is non-null here because every
            // path that clears it returns first.
            restartProbe();
        }
    }

    /**
     * Waits briefly, then runs an AmIOn test with the given id.
     */
    public final void scheduleAmIOnCheck(final int attempt) {
        // Id 1 makes a not-connected result read the page again; id 2 counts toward the retry
        // limit in onAmIOnComplete.
        delay(2000);
        testAmIOn(attempt);
    }

    /**
     * Executes the first action set of the current page that has not yet run its allowed number of times.
     * When such a set starts fresh, the counters of all later pages are reset.
     * @return True if execution of action set was triggered, false otherwise
     */
    public final boolean executeNextActionSet() {
        boolean executed = false;
        for (Map.Entry<Integer, ElementList> action : pageState.actions.entrySet()) {
            // index counts the runs of a set so far and step is its allowed number of runs.
            if (action.getValue().index < action.getValue().step) {
                // Reset the counters of all later pages
                if (action.getValue().index ==  0) {
                    for (Map.Entry<Integer, PageState> entry : pageStates.entrySet()) {
                        if (entry.getKey() > pageState.statusCode) {
                            for (Map.Entry<Integer, ElementList> actions : entry.getValue().actions.entrySet()) {
                                actions.getValue().index = 0;
                            }
                        }
                    }
                }
                executed = true;
                // The count rises before the actions run, so a set counts as used even if its
                // actions lead nowhere.
                ++action.getValue().index;
                Logger2.info(getTag(), "Executing action set ",
                        action.getKey(), ", Total times executed = ",
                        action.getValue().index, ", Actions = ", action.getValue().elements.toString());
                executeProbeActions(action.getValue().elements);
                // At most one set starts per call; the next page load drives the following step.
                break;
            }
        }
        return executed;
    }

    /**
     * Adds shiftBy - 1 to the allowed runs of every set on pages numbered below newCode; with
     * newCode 3 and shiftBy 4, sets on pages 1 and 2 gain three runs, and a shiftBy of 1 changes
     * nothing. Pages at or above newCode are untouched.
     */
    public final void shiftActionCounts(final int newCode, final int shiftBy) {
        for (final Map.Entry<Integer, PageState> entry : pageStates.entrySet()) {
            if (entry.getKey() < newCode) {
                for (final ElementList list : entry.getValue().actions.values()) {
                    list.step += shiftBy - 1;
                }
            }
        }
    }

    public final void restartProbe() {
        // Only the current page's counters are zeroed; on page 1 every set there is used up, so a
        // final AmIOn test 2 runs instead of another reload.
        if (pageState.statusCode != 1) {
            // Reset all action counters
            for (final ElementList list : pageState.actions.values()) {
                list.index = 0;
            }
            Logger2.info(getTag(), "All actions reset. Loading initial page");
            loadPage(initialUrl);
        } else {
            scheduleAmIOnCheck(2);
        }
    }

    @Override
    public void onAbortReceived() {
        // Abort and destroy can both run; clearing the field keeps the listener from being
        // unsubscribed twice.
        if (internetListener != null) {
            EventCenter.getInstance().unsubscribe(internetListener);
        }
        internetListener = null;
    }

    @Override
    public void onDestroy() {
        if (internetListener != null) {
            EventCenter.getInstance().unsubscribe(internetListener);
        }
        internetListener = null;
        super.onDestroy();
    }

    @Override
    public void performConnectedActions() {
        final int status;
        if (pageState != null) {
            // 7 reports success after at least one page was processed; 3 reports that the network
            // was connected before any page state existed, the same code the validation path uses.
            status = 7;
        } else {
            status = 3;
        }
        notifyActionsComplete(true, status, getInfo());
    }

    @Override
    public void performFailedActions(final int reason) {
        final int errorStatus;
        if (reason == -1) {
            // -1, used once AmIOn retries run out, becomes status 8; any other reason is passed
            // through unchanged.
            errorStatus = 8;
        } else {
            errorStatus = reason;
        }
        notifyActionsComplete(false, errorStatus, getInfo());
    }

    @Override
    public void onAmIOnComplete(final AmIOnStatus status, final int id) {
        if (id == 3) {
            Logger2.info(getTag(), "NET_VALIDATED AmIOn status = ", status);
            if (status == AmIOnStatus.CONNECTED) {
                // Abort because we have been validated
                Logger2.info(getTag(), "Received NET_VALIDATED. Aborting probe");
                // executedElements is cleared before success is reported.
                executedElements.clear();
                // Complete actions
                notifyActionsComplete(true, 3, getInfo());
            }
        } else {
            Logger2.info(getTag(),"AmIOn complete. Status = ", status, " ID = ", id);
            if (status == AmIOnStatus.CONNECTED) {
                // We're connected! Abort FHIS and send success
                performConnectedActions();
            } else {
                // We're not connected. Continue processing
                if (id == 1) {
                    // Reading the HTML feeds processPage, continuing the walk through the pages.
                    retrieveHTML();
                    // Check if we're connected once again. We may have been connected
                } else if (id == 2) {
                    // Counts 0, 1 and 2 pass, so three more checks are scheduled; the fourth
                    // failed test 2 ends the probe with status 8.
                    if (amIOnRetryCount <= 2) {
                        ++amIOnRetryCount;
                        scheduleAmIOnCheck(2);
                    } else {
                        Logger2.info(getTag(), "All actions executed. All AmIOn attempts failed. Probe unsuccessful");
                        performFailedActions(-1);
                    }
                }
            }
        }
    }
}
