/*
 * Loads the intent's lastUrl in a JavaScript-enabled WebView handled by FhisWebViewClient and
 * scripts the page from there. loadJquery injects the bundled jQuery, evaluateAction wraps each
 * action in a document-ready handler and reports it as an OMFhisWebViewReqRespEvent, and
 * resolveActionId picks the next action id from jsFhisData by regex-matching the current URL or
 * page source. fetchContent fetches a URL with Apache HttpClient, and fetchInBackground runs
 * FhisPageWriter on its own thread. Within this class finish() is called only from
 * postStatusAndFinish, which broadcasts an OMFhisWebViewStatusEvent carrying errorCode; it is
 * reached from a five-minute timer, a three-second check after each resume, submitFirstForm, and
 * runAction on a final action.
 */
package com.sollevel.auth.fhis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.webkit.WebView;

import com.sollevel.events.OMFhisWebViewReqRespEvent;
import com.sollevel.events.OMFhisWebViewStatusEvent;

import com.telekom.premiumwifi.R;
import app.resources2.ViewIds;
import app.solnenex.FhisPageWriter;
import app.solnenex.FhisWebViewClient;
import fhis.cache.FhisAction;
import fhis.cache.FhisActionResponse;
import fhis.cache.FhisData;
import app.events.EventCenter;
import logging.connection.ConnectionLogger;
import app.sqm2.ClientUtil;
import app.device.state.Logger2;
import app.device.state.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FHISWebViewActivity extends Activity
{
    /**
     * Copied from the intent extras in onCreate; each stays null when the intent is missing or
     * lacks that extra.
     */
    public String ssid, lastUrl, regex, regexActionId;
    public boolean shouldSubmitFirstForm;
    /**
     * Set to true only by postStatusAndFinish; isFinished and the delayed check in onPostResume
     * read it.
     */
    public boolean finished;
    public WebView webView;
    /**
     * Starts at 0 and, within this class, changes only through incrementActionCount.
     */
    public int actionCount;
    public String performedAction;
    /**
     * The value postStatusAndFinish broadcasts; it starts as the intent extra (default -1) and can
     * be replaced through setErrorCode.
     */
    public int errorCode;
    /**
     * Nulled once postStatusAndFinish has cancelled it, so a second call skips the cancel.
     */
    public TimeoutCountDown timeoutTimer;

    /**
     * Action table read by resolveActionId; null when the intent carried no jsFhisData extra.
     */
    public FhisData jsFhisData;
    
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Permits every operation under this thread's StrictMode policy, so blocking disk or
        // network calls made on the main thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Duration and tick interval are both 300000 ms and onTick is empty, so the timer's only
        // effect is onFinish after five minutes, which ends the activity through
        // postStatusAndFinish.
        timeoutTimer = new TimeoutCountDown(300000, 300000); // 5 mins
        timeoutTimer.start();
        
        setContentView(R.layout.fhis_webview);
        
        Intent intent = getIntent();
        // Without an intent every field keeps its Java default, so errorCode is 0 rather than the
        // -1 default given to getIntExtra, and lastUrl is still null when passed to loadUrl.
        if (intent != null)
        {
            ssid = intent.getStringExtra("ssid");
            lastUrl = intent.getStringExtra("lastUrl");
            shouldSubmitFirstForm = intent.getBooleanExtra("submitFirstForm", false);
            regex = intent.getStringExtra("regex");
            regexActionId = intent.getStringExtra("regexActionId");
            errorCode = intent.getIntExtra("errorCode", -1);
            jsFhisData = (FhisData)intent.getSerializableExtra("jsFhisData");

            ConnectionLogger.debug(
                    "OM.FHISWebViewActivity", "mSsid = ", ssid               );
            ConnectionLogger.debug(
                    "OM.FHISWebViewActivity", "mLastURL = ", lastUrl);
            ConnectionLogger.debug(
                    "OM.FHISWebViewActivity", "mToSubmitFirstForm = ", shouldSubmitFirstForm);
            ConnectionLogger.debug(
                    "OM.FHISWebViewActivity", "mRegex = ", regex);
            ConnectionLogger.debug(
                    "OM.FHISWebViewActivity", "mRegexActionId = ", regexActionId);
            ConnectionLogger.debug(
                    "OM.FHISWebViewActivity", "mErrorCode = ", errorCode);
            
            if (jsFhisData != null) {
                ConnectionLogger.debug(
                        "OM.FHISWebViewActivity", "mJsFhisData = ", jsFhisData.toString());
            }
        }

        // The view under ViewIds.webkit is cast to WebView and used at once, so the fhis_webview
        // layout must contain a WebView with that id.
        webView = (WebView) findViewById(ViewIds.webkit);
        webView.getSettings().setJavaScriptEnabled(true);
        // onPageFinished checks this flag, and postStatusAndFinish sets it.
        finished = false;
        webView.loadUrl(lastUrl);

        // FhisWebViewClient receives this activity, which gives it access to the public fields and
        // static helpers below.
        webView.setWebViewClient(new FhisWebViewClient(this));

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();

        // Wait up to 3 seconds for the WebView to finish loadJquery + submitFirstForm,
        // then post the status and finish this activity, unless that was done already. The wait
        // is posted, so the main thread keeps running the WebView and its callbacks meanwhile.
        final int delta = 3000;

        // onPostResume runs on every resume, so each resume schedules another check; both log
        // lines are written even when the activity has already finished.
        new Handler(getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ConnectionLogger.warn(
                        "OM.FHISWebViewActivity",
                        "Timeout for fhis webview to loadJquery and submitFirstForm, calling finish on it");
                ConnectionLogger.error("OM.FHISWebViewActivity",
                        "Calling finish from onPostResume");
                if (!finished)
                    postStatusAndFinish();
            }
        }, delta);
    }

    /**
     * Reads the supplied asset into a StringBuilder and returns it.
     * 
     * @param fileName The path to the file to be read.
     * @return The content of the file as a string.
     * @throws IOException
     */
    public final String readAsset(String fileName) throws IOException
    {
        AssetManager assetManager = getAssets();
        // Reads with the platform default charset and appends a newline after every line, so any
        // non-empty result ends in a newline whatever the asset's own line endings were.
        InputStream is = assetManager.open(fileName);

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();
        String line = "";
        while ((line = reader.readLine()) != null)
        {
            stringBuilder.append(line).append("\n");
        }

        reader.close();
        String jQueryStr = stringBuilder.toString();
        is.close();
        return jQueryStr;
    }

    /**
     * Fetches the content of the given URL with an HttpClient. If the status code
     * is not OK, the first form of the page is submitted.
     * 
     * @param lastUrl
     * @return the response body
     * @throws IOException 
     */
    public final String fetchContent(String lastUrl) throws IOException
    {

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(lastUrl);

        String userAgent = "";
        // The finally block runs whether or not getProperty throws, so the fallback order holds in
        // both cases: the http.agent property, then ClientUtil.buildUserAgent, then the fixed
        // Dalvik string.
        try
        {
            userAgent = System.getProperty("http.agent");

        }
        catch (Exception e)
        {
            Logger2.error("SMC.UserAgentUtil", e.getMessage());
        }
        finally
        {

            if (StringUtils.isNullOrEmpty(userAgent))
            {
                userAgent = ClientUtil.buildUserAgent();
                if (StringUtils.isNullOrEmpty(userAgent))
                    userAgent = "Dalvik (Linux; U; Android)";
            }
        }

        httpGet.setHeader("User-Agent", userAgent);

        HttpResponse httpResp = httpClient.execute(httpGet);

        int statusCode = httpResp.getStatusLine().getStatusCode();
        // The body is read before the status check, so it is returned even when the status is not
        // 200.
        String content = EntityUtils.toString(httpResp.getEntity());

        // Any status other than 200, for example 404, makes submitFirstForm submit the page's
        // first form in the WebView and end the activity before this method returns the body.
        if (statusCode != HttpStatus.SC_OK)
        {
        	ConnectionLogger.info(
        			"OM.FHISWebViewActivity", "fetchContent statusCode=", statusCode, ", to submitFirstForm()");
        	submitFirstForm();
        }
        
        return content;
    }


    /**
     * Broadcasts the request text as an OMFhisWebViewReqRespEvent; failures are logged rather than
     * thrown, so the caller carries on.
     */
    public final void reportRequest(String req) {
        try {
            OMFhisWebViewReqRespEvent omFhisWebViewReqRespEvt = new OMFhisWebViewReqRespEvent(req);
            EventCenter.getInstance().broadcast(omFhisWebViewReqRespEvt);
        }
        catch (Exception e)
        {
            ConnectionLogger.error("OM.FHISWebViewActivity", "Exception", e.getMessage());
        }
    }

    public final String buildResponse(String curUrl, String pageContent) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("Resp : {url:\"").append(curUrl).append("\", pageSource: \"").append(pageContent).append("\"}");

        return sBuilder.toString();
    }
    /**
     * Wraps the given jQuery action in a document-ready handler, evaluates it in the
     * WebView and reports the request.
     * @param actionIdParam The id of the action, may be null
     * @param action The jQuery action to perform
     */
    @SuppressLint("NewApi")
    public final void evaluateAction(String actionIdParam, String action) {
        String outputResult = "";
        StringBuilder sBuilder = new StringBuilder();
        // A null action evaluates an empty script, while the report below still records the text
        // "null" for ActionPerformed.
        if (action != null) {

            // For the action "$('#go').click();" the script becomes "$(document).ready(function()
            // { $('#go').click();});", so the action runs once the page's DOM is ready.
            sBuilder.append("$(document).ready(function() { ").append(action).append("});");
        }
        outputResult = sBuilder.toString();
        
        ConnectionLogger.info("OM.FHISWebViewActivity", "jQueryStr = ", outputResult);
        
        // evaluateJavascript needs API level 19, which the NewApi suppression covers; the result
        // callback is null, so the script's return value is discarded.
        webView.evaluateJavascript(outputResult, null);


        sBuilder = new StringBuilder();
        sBuilder.append("Req : {ActionId:\"");
        if (actionIdParam != null) {
            sBuilder.append(actionIdParam);
        }

        // A null actionIdParam leaves ActionId empty, as in Req : {ActionId:"", ActionPerformed:
        // "$('form:first').submit();"} sent for submitFirstForm.
        sBuilder.append("\", ActionPerformed: \"").append(action).append("\"}");
        reportRequest(sBuilder.toString());

    }
    /**
     * Resolves the next action id from the response definition of the given action.
     * @param me The activity holding the fhis data
     * @param actionId The id of the last performed action
     * @param pageSOurce The source of the current page
     * @param curUrl The current url
     * @return The success action id if the response regex matches, otherwise the failure action id
     */
    public static String resolveActionId(FHISWebViewActivity me, String actionId, String pageSOurce, String curUrl) {
        String nextActionId = null;

        // Looks the id up in jsFhisData, so jsFhisData must be set and must hold an action for
        // that id.
        FhisAction fhisAct = me.jsFhisData.getFhisAction(actionId);
        FhisActionResponse fhisActionResponse = fhisAct.getFhisActionResponse();
        // No response definition marks the last page, and the method then returns null.
        if(fhisActionResponse == null) {
            ConnectionLogger.info("OM.FHISWebViewActivity", "FhisActionResponse is null, hit the last page.");
        } else {
            nextActionId = fhisActionResponse.getmResponseType();
   
            String mResponseType = fhisActionResponse.getmResponseType();
            String mResponseRegex = fhisActionResponse.mResponseRegex;
            String mResponseSuccessActionId = fhisActionResponse.mResponseSuccessActionId;
            String mResponseFailureActionId = fhisActionResponse.mResponseFailureActionId;
            
            ConnectionLogger.info("OM.FHISWebViewActivity", "FhisActionResponse [mResponseType=" + fhisActionResponse.mResponseType
                    + ", mResponseRegex=" + fhisActionResponse.mResponseRegex
                    + ", mResponseSuccessActionId=" + fhisActionResponse.mResponseSuccessActionId
                    + ", mResponseFailureActionId=" + fhisActionResponse.mResponseFailureActionId
                    + "]");
            boolean expectedMatches = false;
            if(mResponseType != null) {
                Pattern expectedPattern;
                Matcher expectedMatcher;
                String expectedStr = "";
                if (mResponseType.equalsIgnoreCase("url")) {
                    expectedStr = curUrl;
                    expectedPattern = Pattern.compile(mResponseRegex);
                    expectedMatcher = expectedPattern.matcher(expectedStr);
                    expectedMatches = expectedMatcher.find();
                } else if (mResponseType.equalsIgnoreCase("content")) {
                    // Same regex search, but over the whole page source passed in instead of the
                    // URL.
                    expectedStr = pageSOurce;
                    expectedPattern = Pattern.compile(mResponseRegex);
                    expectedMatcher = expectedPattern.matcher(expectedStr);
                    expectedMatches = expectedMatcher.find();
                } 
            }
            
            ConnectionLogger.info("OM.FHISWebViewActivity", "expectedMatches=" , expectedMatches);
            if (expectedMatches) {
                // On a match the success id is returned; in every other case, including an unknown
                // or null type, the failure id is returned.
                nextActionId = mResponseSuccessActionId;
            } else {
                nextActionId = mResponseFailureActionId;
            }
        }
        
        return nextActionId;
    }

    /**
     * Runs a FhisPageWriter for the given url and error code on a new thread.
     * @param curUrl
     * @param errorCode
     */
    public final void fetchInBackground(String curUrl, int errorCode)
    {
        // Each call starts a new thread running FhisPageWriter with this activity, the code and
        // the URL, and returns without waiting for it.
        FhisPageWriter pageWriter = new FhisPageWriter(this, errorCode, curUrl);
        Thread thread = new Thread(pageWriter);
        thread.start();
    }

    /**
     * Submits the first form in the page, then posts the status and finishes.
     */
    public final void submitFirstForm()
    {
        // The submit is only queued in the WebView; postStatusAndFinish follows at once without
        // waiting for the form's response, and broadcasts the current errorCode.
        evaluateAction(null, "$('form:first').submit();");

        ConnectionLogger.info("OM.FHISWebViewActivity", 
                "submitFirstForm(), postOMFhisWebViewStatusEvent, finish()." 
                );
        
        postStatusAndFinish();
    }
  
    @SuppressLint("NewApi")
    public final void loadJquery(WebView webView) {
        ConnectionLogger.debug("OM.FHISWebViewActivity", "loadJquery");

        StringBuilder sBuilder = new StringBuilder();
        String jQueryStr = "";
        try {
            // If reading the asset fails, the stack trace is printed and an empty script is
            // evaluated instead.
            jQueryStr = readAsset("scripts/jquery-2.1.3.min.js");
        } catch (Exception e) {
            e.printStackTrace();
        }
        sBuilder.append(jQueryStr);
        webView.evaluateJavascript(sBuilder.toString(), null);
            
    }

    /**
     * Inner, non-static class, so onFinish can call the enclosing activity's postStatusAndFinish.
     */
    private class TimeoutCountDown extends CountDownTimer
    {
        public TimeoutCountDown(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            ConnectionLogger.info("OM.FHISWebViewActivity", 
                    "FHISWebViewCountDown onFinish!"
                    );
            
            // Post the fhis webview status, then finish
            postStatusAndFinish();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }
    }

    /**
     * Called here from the timer, the resume check, submitFirstForm and runAction; only the resume
     * check tests finished first, so the other callers can broadcast a second status event.
     */
    public final void postStatusAndFinish()
    {
        // A failing broadcast is only logged, so setting the flag, cancelling the timer and
        // finishing still happen.
        try {
            OMFhisWebViewStatusEvent webViewStatusEvent = new OMFhisWebViewStatusEvent(errorCode);
            EventCenter.getInstance().broadcast(webViewStatusEvent);
        }
        catch (Exception e)
        {
            ConnectionLogger.error("OM.FHISWebViewActivity", "Exception", e.getMessage());
        }
        // Setting this flag makes onPageFinished ignore later pages.
        finished = true;
        if(timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        finish();
    }
    
    /**
     * Evaluation comes before any ending, so a final action's script is queued in the WebView
     * before finish() is called.
     */
    public final void runAction(String actionId, FhisAction fhisAction) {

        String actionPerformed = fhisAction.mAction;
        FhisActionResponse fhisActionResponse = fhisAction.mFhisActionResponse;
        // always generate the jquery
        evaluateAction(actionId, actionPerformed);
        if(fhisActionResponse == null) {
            // this is only code wise for hit the last page
            ConnectionLogger.info("OM.FHISWebViewActivity", "runAction to hit the final page, postOMFhisWebViewStatusEvent, finish()." );
            postStatusAndFinish();
        }
    }

    /**
     * The static helpers below map one-to-one onto instance members; this one stores the code that
     * postStatusAndFinish later broadcasts and returns it unchanged.
     */
    public static int setErrorCode(FHISWebViewActivity activity, int errorCode) {
        activity.errorCode = errorCode;
        return errorCode;
    }

    /**
     * Stores the value that getPerformedAction reads back, and returns its argument.
     */
    public static String setPerformedAction(FHISWebViewActivity activity, String performedAction) {
        activity.performedAction = performedAction;
        return performedAction;
    }

    public static String accessBuildResponse(FHISWebViewActivity activity, String curUrl, String pageContent) {
        return activity.buildResponse(curUrl, pageContent);
    }

    public static void accessPostStatusAndFinish(FHISWebViewActivity activity) {
        activity.postStatusAndFinish();
    }

    public static void accessLoadJquery(FHISWebViewActivity activity, WebView webView) {
        activity.loadJquery(webView);
    }

    public static void accessFetchInBackground(FHISWebViewActivity activity, String curUrl, int errorCode) {
        activity.fetchInBackground(curUrl, errorCode);
    }

    public static void accessRunAction(FHISWebViewActivity activity, String actionId, FhisAction fhisAction) {
        activity.runAction(actionId, fhisAction);
    }

    /**
     * Propagates the IOException from fetchContent, and the call can end the activity when the
     * status is not 200.
     */
    public static String accessFetchContent(FHISWebViewActivity activity, String lastUrl) throws IOException {
        return activity.fetchContent(lastUrl);
    }

    public static void accessSubmitFirstForm(FHISWebViewActivity activity) {
        activity.submitFirstForm();
    }

    public static String getPerformedAction(FHISWebViewActivity activity) {
        return activity.performedAction;
    }

    public static void accessReportRequest(FHISWebViewActivity activity, String req) {
        activity.reportRequest(req);
    }

    public static String getRegexActionId(FHISWebViewActivity activity) {
        return activity.regexActionId;
    }

    public static FhisData getJsFhisData(FHISWebViewActivity activity) {
        return activity.jsFhisData;
    }

    public static String getRegex(FHISWebViewActivity activity) {
        return activity.regex;
    }

    public static String getSsid(FHISWebViewActivity activity) {
        return activity.ssid;
    }

    /**
     * True once postStatusAndFinish has run on this activity.
     */
    public static boolean isFinished(FHISWebViewActivity activity) {
        return activity.finished;
    }

    public static int getActionCount(FHISWebViewActivity activity) {
        return activity.actionCount;
    }

    // Returns the action count before incrementing it
    public static int incrementActionCount(FHISWebViewActivity activity) {
        // Post-increment: with actionCount at 2 this returns 2 and leaves 3.
        return activity.actionCount++;
    }

    public static boolean getShouldSubmitFirstForm(FHISWebViewActivity activity) {
        return activity.shouldSubmitFirstForm;
    }
}
