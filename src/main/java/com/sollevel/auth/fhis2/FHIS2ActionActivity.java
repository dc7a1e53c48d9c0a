/*
 * Runs configured action sets on a web page flow, one page at a time, and broadcasts an
 * FHIS2ActionsCompleteEvent with a status when the flow ends. onCreate loads initialUrl, and
 * onPageFinishLoading requests the loaded page's HTML. processPage numbers a page from its HTML
 * and runs the first unexecuted action set for that number. getCurrentPageNumber reads and updates
 * pageStates and pageState, the latest recorded page, under the pageStates lock. The status is 9
 * or 10 when no actions remain, 1, 2 or 3 on connection, or the error code on failure.
 */
package com.sollevel.auth.fhis2;

import android.os.Bundle;

import app.events.EventCenter;
import app.solnenex.activity.FhisWebActivity;
import app.device.state.Logger2;

import java.util.Map;

/**
 * 
 * Used for handling complex FHIS 2.0 actions.
 * 
 * 
 */
public class FHIS2ActionActivity extends FhisWebActivity
{
    @Override
    public void processPage(String html)
    {
        // Numbering the page also records it in pageStates when its number is new.
        int pageNumber = getCurrentPageNumber(html);
        FHISConfig.Actions curActions = null;

        // Takes the first set in config order that targets this page and is not marked executed;
        // nothing here sets isActionExecuted.
        for (FHISConfig.Actions actions : config.allActions)
        {
            if (actions.pageNumber == pageNumber && !actions.isActionExecuted)
            {
                curActions = actions;
                break;
            }
        }

        Logger2.info(getTag(), new Object[] { String.format("Action for page %d = %s", pageNumber,
                curActions != null
                        ? "Actions{actionList=" + curActions.actionList + ", isActionExecuted="
                                + curActions.isActionExecuted + ", pageNumber=" + curActions.pageNumber + '}'
                        : "") });

        if (curActions != null)
        {
            executeActions(curActions);
        }
        else
        {
            Logger2.info(getTag(), new Object[] { "No further actions left to be executed" });
            // Status 9 for configs from ConfigSource.ID, 10 for any other source.
            int status = config.source == FHISConfig.ConfigSource.ID ? 9 : 10;
            broadcastActionsComplete(status);
        }
    }

    public final void broadcastActionsComplete(int status)
    {
        EventCenter.getInstance().broadcast(new FHIS2Authenticator.FHIS2ActionsCompleteEvent(status, getInfo()));
    }
    
    public int getCurrentPageNumber(String html)
    {
        int pageNumber = -1;

        // Matching, fallback numbering and insertion share one lock, so the returned number and
        // the recorded entry agree.
        synchronized (pageStates)
        {
            if (pageState != null)
            {
                for (Map.Entry<Integer, PageState> _state : pageStates.entrySet())
                {
                    if (comparePages(html, _state.getValue().url, null).matched)
                    {
                        pageNumber = _state.getKey().intValue();
                        break;
                    }
                }

                // unknown page: it follows the last recorded one
                if (pageNumber == -1)
                {
                    // For example, a pageState.statusCode of 2 makes this page number 3.
                    pageNumber = pageState.statusCode + 1;
                }
            }
            else
            {
                pageNumber = 1;
            }

            // Only a new number creates a PageState and makes it current, so a page that matches
            // leaves pageState on the latest page.
            if (!pageStates.containsKey(pageNumber))
            {
                pageState = new PageState(pageNumber, html);
                pageStates.put(pageNumber, pageState);
            }

            return pageNumber;
        }

    }

    @Override
    public String getTag()
    {
        return "SMC.FHIS2ActionActivity";
    }

    /**
     * Retrieves the HTML of the page that finished loading.
     */
    @Override
    public void onPageFinishLoading()
    {
        retrieveHTML();
    }

    @Override
    public void onJSScriptsFinished()
    {

    }

    @Override
    public void performConnectedActions()
    {
        int status;
        if (pageState == null)
        {
            //We connected before we actually execute any action. this is an issue!
            
            Logger2.info(getTag(), new Object[] { "Connected before executing actions!" });
            status = 3;
        }
        else
        {
            Logger2.info(getTag(), new Object[] { String.format("Connection success with %s config",
                    config.source.toString().toLowerCase()) });
            // Status 1 for ConfigSource.ID configs and 2 for others, in parallel with 9 and 10 in
            // processPage.
            status = config.source == FHISConfig.ConfigSource.ID ? 1 : 2;
        }
        broadcastActionsComplete(status);
    }

    @Override
    public void performFailedActions(int error)
    {
        // The error code goes out unchanged in the same status field as 1, 2, 3, 9 and 10.
        broadcastActionsComplete(error);       
    }

    /**
     * Loads the initial page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger2.info(getTag(), new Object[] { "Loading initial page for the first time" });
        loadPage(initialUrl);
    }
}
