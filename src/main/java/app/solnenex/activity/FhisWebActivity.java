/*
 * Drives a background WebView that loads pages, injects JavaScript actions and reads page HTML
 * back, leaving every decision to subclasses through abstract hooks. Intents, in onCreate and
 * later in onNewIntent, fill ssid, config, initialUrl, action and regexes. A "login" action calls
 * retrieveHTML, whose injected script sends the document HTML through the "pageScript" bridge to a
 * ParseHtmlTask on a new thread, and that task calls performConnectedActions or processPage. Three
 * loading flags set by the WebView callbacks are polled every 300 ms by a Timer task, which calls
 * onPageFinishLoading once loading ends or times out. notifyActionsComplete broadcasts the result
 * and finishes the activity.
 */
package app.solnenex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollevel.auth.fhis2.FHIS2Authenticator;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.auth.fhis2.html.HtmlElement;

import com.telekom.premiumwifi.R;
import app.resources2.ViewIds;
import openmobile.session.amiontest.AmIOnTester;
import app.events.EventCenter;
import html.form.scan.ElementList;
import html.form.scan.InteractableScanner;
import connection.policy.CMPolicyManager;
import connection.policy.GlobalPolicyManager;
import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import common.util.PlaceholderHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public abstract class FhisWebActivity extends Activity implements AmIOnTester.TestCallback
{

    /**
     * Created in onCreate; every script runs through it on the UI thread via runScript.
     */
    public WebView webView;
    /**
     * Replaced by applyIntent, so it becomes null when an intent lacks the "regexes" extra.
     */
    public ArrayList<String> regexes = new ArrayList<String>();
    public String ssid;
    public String initialUrl;
    public FHISConfig config;
    /**
     * Current page; executeProbeActions reads its statusCode, so it must be set before that call.
     */
    public PageState pageState;
    /**
     * Insertion-ordered so getInfo reports pages in the order they were added; getInfo locks on
     * this map while reading it.
     */
    public final HashMap<Integer, PageState> pageStates = new LinkedHashMap();
    public String action;
    /**
     * Replaced on each startTimer and cancelled by resetState, both under LOCK.
     */
    public Timer timer;
    /**
     * Keyed by page statusCode; a second executeProbeActions call for the same code overwrites the
     * earlier list. getExecutedActions serializes it.
     */
    public Map<Integer, List<HtmlElement>> executedElements = new LinkedHashMap();

    /**
     * Registered in onCreate for the abort broadcast and unregistered in onDestroy, so the two
     * calls stay paired.
     */
    public BroadcastReceiver abortReceiver = new FhisAbortReceiver(this);

    /**
     * Set only in onDestroy; WebView callbacks, the timer task, loadPage, evalJS and ParseHtmlTask
     * check it through isActivityDead so they do no work after destruction.
     */
    public boolean destroyed = false;
    /**
     * Set by onPageFinished and cleared by onPageStarted; together with progressComplete it marks
     * a fully loaded page.
     */
    public boolean pageFinished = false;
    public boolean progressComplete = false;
    public boolean pageStarted = false;
    /**
     * Counts reloads triggered by "enable javascript" pages; ParseHtmlTask caps it at two and
     * zeroes it on any other result.
     */
    public int retryCount = 0;

    /**
     * Advanced by 300 on each timer tick and zeroed by resetState.
     */
    public long elapsedMillis = 0;

    public PageTimerTask pageTimer;

    /**
     * Static, so every instance of every subclass shares this single monitor.
     */
    public static final Object LOCK = new Object();

    public abstract String getTag();

    /**
     * Called from the Timer thread, not the UI thread, after the loading flags have already been
     * cleared.
     */
    public abstract void onPageFinishLoading();

    /**
     * Receives 4, 5 or 6 from onReceivedSslError when the policy refuses to proceed.
     */
    public abstract void performFailedActions(int errorCode);

    public abstract void performConnectedActions();

    public abstract void processPage(String html);

    /**
     * Reached through the bridge's actionsCompleted, which a completion action's script calls in
     * place of the page-load timer.
     */
    public abstract void onJSScriptsFinished();

    /**
     * Wrapper class holding the similarity result between two pages
     */
    public static final class SimilarityResult
    {
        public final boolean matched;

        public SimilarityResult(boolean matched, List<HtmlElement> elements)
        {
            this.matched = matched;
        }
    }

    /**
     * Compares the pages and returns the similarity state between the two:
     * 1. Matches if the pages are exactly equal.
     * 2. If the similarity is above 0.7 but below 1, the interactable elements of both pages
     *    are compared pairwise in order by their identifier values. The pages match only if
     *    both have the same number of elements and all identifiers are equal.
     * 3. Otherwise the pages do not match.
     */
    public SimilarityResult comparePages(String pageOne, String pageTwo, List<HtmlElement> secondInteractables)
    {
        // Returned unchanged, as non-matching, when either page is null or empty.
        SimilarityResult result = new SimilarityResult(false, null);
        if(!StringUtils.isNullOrEmpty(pageOne) && !StringUtils.isNullOrEmpty(pageTwo))
        {
            // The result is tested against 1 and 0.7, so it is used as a 0-1 fraction rather than
            // a value up to 100.
            double similarity = StringUtils.getSimilarityPercentage(pageOne, pageTwo);
            if(similarity == 1)
            {
                result = new SimilarityResult(true, null);
            }
            else if(similarity < 1 && similarity > 0.7)
            {
                List<HtmlElement> interactables = InteractableScanner.getInteractableElements(pageOne);
                // A caller may pass an already scanned list for pageTwo to avoid scanning it
                // again; null forces a scan here.
                if(secondInteractables == null)
                {
                    secondInteractables = InteractableScanner.getInteractableElements(pageTwo);
                }
                // Example: similarity 0.85 and three elements on each side with identifiers a, b,
                // c in the same order match; if the second page has four elements, they do not
                // match whatever their identifiers are.
                if(interactables.size() == secondInteractables.size())
                {
                    Iterator<HtmlElement> iterator1 = interactables.iterator();
                    Iterator<HtmlElement> iterator2 = secondInteractables.iterator();
                    // The sizes are equal, so both iterators run out together and every pair is
                    // checked.
                    while(iterator1.hasNext() && iterator2.hasNext())
                    {
                        HtmlElement element1 = iterator1.next();
                        HtmlElement element2 = iterator2.next();
                        //Found a dissimilarity
                        if(!element1.identifierValue.equals(element2.identifierValue))
                        {
                            return new SimilarityResult(false, interactables);
                        }
                    }
                    result = new SimilarityResult(true, interactables);
                }
                else
                {
                    result = new SimilarityResult(false, interactables);
                }
            }
            else
            {
                // Covers a similarity of 0.7 or lower, including exactly 0.7.
                result = new SimilarityResult(false, null);
            }
        }
        return result;
    }

    /**
     * A loaded page as seen by the prober; its statusCode also serves as the key in
     * executedElements.
     */
    public static final class PageState
    {
        public String url;
        public int statusCode;
        public List<HtmlElement> elements = new LinkedList();
        public HashMap<Integer, ElementList> actions = new LinkedHashMap();

        public PageState(int statusCode, String url)
        {
            this.url = url;
            this.statusCode = statusCode;
        }
    }

    /**
     * Runs on the Timer's own thread every 300 ms and decides when the current page counts as
     * loaded.
     */
    private class PageTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            if(!isActivityDead())
            {
                // Example: the 30000 ms limit is reached on tick 100, and the 10000 ms limit first
                // holds on tick 34, at 10200 ms.
                elapsedMillis += 300;
                //Page has finished loading and progress reached 100%
                if(pageFinished && progressComplete)
                {
                    // resetState cancels this very timer, so each started timer triggers
                    // onPageFinishLoading at most once.
                    resetState();
                    Logger2.i(getTag(), "Page finished loading completely");
                }
                //Stop waiting after 30 seconds
                else if(elapsedMillis >= 30000)
                {
                    resetState();
                    Logger2.i(getTag(), "Timer elapsed because page not loaded");
                }
                //Page did not start loading within 10 seconds
                else if(elapsedMillis >= 10000 && !pageStarted)
                {
                    resetState();
                    Logger2.i(getTag(), "Page not started within the grace period");
                }
                //Timer not elapsed yet and page either not started loading or not finished loading
                else
                {
                    // Still loading and within limits: skip the callback and wait for the next
                    // tick.
                    return;
                }
                onPageFinishLoading();
            }
            else
            {
                Logger2.e(getTag(), "Cancelling timer as activity is not alive");
                try
                {
                    // Stops further runs of this task once the activity has been destroyed.
                    cancel();
                }
                catch (Exception e)
                {
                    Logger2.e(getTag(), e.getMessage());
                }
            }
        }
    }


    /**
     * Marks the action set as executed, then evaluates each action's script in list order. If any
     * action is a completion action, the page script reports completion through the bridge and no
     * timer is started.
     */
    public final void executeActions(FHISConfig.Actions actions)
    {
        actions.isActionExecuted = true;
        //Set when a completion action reports back, in which case no page load timer is started
        boolean onetimeStarted = false;
        
        for (FHISConfig.Action action : actions.actionList)
        {
            String js = action.action;
            if(action.completionAction)
            {
                // The marker becomes a call to the "pageScript" bridge, whose actionsCompleted
                // calls onJSScriptsFinished.
                js = js.replace("$ACTIONS_COMPLETED$", "window.pageScript.actionsCompleted();");
                onetimeStarted = true;
            }
            if (!StringUtils.isNullOrEmpty(action.placeholder))
            {
                // Applied after the marker replacement, so the placeholder sees the final script
                // text.
                js = PlaceholderHelper.applyPlaceholder(action.placeholder, js);
            }
            Logger2.i(getTag(), String.format("Executing action : %s", js));
            evalJS(js);
        }

        // Without a completion signal, the page-load timer is what eventually calls
        // onPageFinishLoading.
        if (!onetimeStarted)
        {
            startTimer();
        }
        else
        {
            Logger2.i(getTag(), "Not starting page load timer since completion actions are present");
        }
    }

    /**
     * Records the elements under the current page's statusCode, starts the load timer, then runs
     * each element's clicker script, applying its placeholder first when it has one.
     */
    public final void executeProbeActions(List<HtmlElement> elements)
    {
        executedElements.put(pageState.statusCode, elements);
        // Started before the scripts so that a page they fail to load still ends in a timeout;
        // onPageStarted restarts the timer if they do trigger a load.
        startTimer();
        for (HtmlElement element : elements)
        {
            String js = element.clickerJs;
            Logger2.i(getTag(), String.format("Element : %s, JS = %s", element.htmlElementType, js));
            if (!StringUtils.isNullOrEmpty(js))
            {
                String actualJS;
                if (!StringUtils.isNullOrEmpty(element.placeHolderType))
                {
                    Logger2.i(getTag(), String.format("Placeholder = %s", element.placeHolderType));
                    actualJS = PlaceholderHelper.applyPlaceholder(element.placeHolderType, element.clickerJs);
                }
                else
                {
                    actualJS = element.clickerJs;
                }
                evalJS(actualJS);
            }
            else
            {
                // Elements with a null or empty script are logged and skipped, so they run
                // nothing.
                Logger2.i(getTag(), "Empty JS!");
            }
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fhis_webview);

        // Lets an external abort broadcast reach this activity for its whole lifetime.
        registerReceiver(abortReceiver, new IntentFilter("com.smcore.auth.fhis.ABORT_FHIS2"));
        webView = (WebView) findViewById(ViewIds.webkit);
        // A scale of 0 leaves the initial zoom to the WebView default.
        webView.setInitialScale(0);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new PageWebViewClient());
        // Scripts reach the JsBridge methods as window.pageScript, which is the name that
        // executeActions and retrieveHTML rely on.
        webView.addJavascriptInterface(new JsBridge(), "pageScript");

        if (AppUtils.isDebuggable(getApplicationContext()))
        {
            //Enable remote debugging in case of a debuggable app
            WebView.setWebContentsDebuggingEnabled(true);
        }
        //Clear webview cache and cookies
        webView.clearCache(true);
        webView.clearHistory();
        getApplicationContext().deleteDatabase("webview.db");
        getApplicationContext().deleteDatabase("webviewCache.db");
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        // Set before applyIntent and any script evaluation, so placeholders can read the stored
        // values.
        PlaceholderHelper.preferences = getApplicationContext().getSharedPreferences("randomizedValues", Context.MODE_PRIVATE);
        applyIntent(getIntent());
        // Keeps the activity running behind other tasks while the WebView works unseen.
        moveTaskToBack(true);
    }

    /**
     * Sleeps for 2 s on whichever thread calls it: the main thread from onNewIntent, or a
     * ParseHtmlTask worker on retries. It then loads the bundled jQuery asset into the page and
     * asks the page to send its HTML back through the bridge.
     */
    public final void retrieveHTML()
    {
        delay(2000);

        String js = "";
        try
        {
            AssetManager assetManager = getResources().getAssets();
            InputStream hmacStream = assetManager.open("scripts/jquery-2.1.3.min.js");
            BufferedReader reader = new BufferedReader(new InputStreamReader(hmacStream));
            StringBuilder builder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null)
            {
                builder.append(line);
                builder.append("\n");
            }
            reader.close();
            hmacStream.close();
            js = builder.toString();
        }
        catch (Exception e)
        {
            // On a read failure js stays empty, and that empty script is still evaluated.
            Logger2.e(getTag(), e.getMessage());
        }
        evalJS(js);
        // innerHTML omits the root element's own tags, so they are added back before the markup is
        // sent to parseHtml.
        evalJS("window.pageScript.parseHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
    }

    /**
     * The outcome comes back through onTestAmIOnCallback, which forwards it to onAmIOnComplete, a
     * method subclasses may override.
     */
    public final void testAmIOn(int statusCode)
    {
        if(!isActivityDead())
        {
            AmIOnTester testAmIOn = new AmIOnTester();
            testAmIOn.listener = this;
            testAmIOn.testConnection(getApplicationContext(), statusCode, 10, true);
        }
    }

    public void onAmIOnComplete(AmIOnTester.AmIOnStatus testStatus, int statusCode)
    {
        //Default no op
    }

    @Override
    public void onTestAmIOnCallback(AmIOnTester.AmIOnStatus testStatus, int statusCode)
    {
        onAmIOnComplete(testStatus, statusCode);
    }

    private class PageWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            if(!isActivityDead())
            {
                Logger2.i(getTag(), "Page finished: " + url);
                super.onPageFinished(view, url);
                pageFinished = true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            if(!isActivityDead())
            {
                Logger2.i(getTag(), "Page started : " + url);
                startTimer();
                super.onPageStarted(view, url, favicon);
                pageFinished = false;
                pageStarted = true;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            if(!isActivityDead())
            {
                // Example: SSL_EXPIRED maps to TrustStatus.EXPIRED and error code 4, SSL_UNTRUSTED
                // to UNTRUSTED and 5, and every other error to INVALID and 6.
                int primaryError = error.getPrimaryError();
                Logger2.e(getTag(), String.format("SSL Error : %s", error.toString()));
                GlobalPolicyManager.TrustStatus status;
                int errorCode;
                switch (primaryError)
                {
                    case SslError.SSL_EXPIRED:
                        Logger2.e(getTag(), "Expired SSL certificate found");
                        status = GlobalPolicyManager.TrustStatus.EXPIRED;
                        errorCode = 4;
                        break;
                    case SslError.SSL_UNTRUSTED:
                        Logger2.e(getTag(), "Untrusted SSL found");
                        status = GlobalPolicyManager.TrustStatus.UNTRUSTED;
                        errorCode = 5;
                        break;
                    default:
                        Logger2.e(getTag(), "Invalid SSL configuration found");
                        status = GlobalPolicyManager.TrustStatus.INVALID;
                        errorCode = 6;
                        break;
                }
                // The policy manager decides per network ssid whether this kind of certificate
                // problem is accepted.
                boolean shouldContinue = CMPolicyManager.getInstance().shouldProcessError(ssid, status);

                if (shouldContinue)
                {
                    handler.proceed();
                }
                else
                {
                    // Cancelling the request aborts the load, and the subclass is told why through
                    // the mapped code.
                    handler.cancel();
                    Logger2.e(getTag(), "cancelling the request");
                    performFailedActions(errorCode);
                }
            }
        }
    }

    private class ProgressChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            if(!isActivityDead())
            {
                // Only a report of exactly 100 sets the flag; lower values leave it as it is.
                if(newProgress == 100)
                {
                    progressComplete = true;
                }
                super.onProgressChanged(view, newProgress);
            }

        }
    }

    /**
     * Clears the three loading flags and the elapsed time, then cancels and purges the current
     * timer. It is called from the timer thread itself, from startTimer and from finishActivity.
     */
    public final void resetState()
    {
        try
        {
            pageFinished = false;
            progressComplete = false;
            pageStarted = false;
            elapsedMillis = 0;
            // Shares LOCK with startTimer, so cancelling and replacing the timer field never
            // interleave.
            synchronized (LOCK)
            {
                if(timer != null)
                {
                    timer.cancel();
                    timer.purge();
                }
            }
        }
        catch (Exception e)
        {
            Logger2.e(getTag(), e.getMessage());
        }
    }

    /**
     * Discards any running timer through resetState, then starts a new Timer, so each instance has
     * one live page timer at a time.
     */
    public void startTimer()
    {
        try
        {
            resetState();
            synchronized (LOCK)
            {
                timer = new Timer();
                pageTimer = new PageTimerTask();
                // The first tick comes after 300 ms and then one every 300 ms, which matches the
                // step added to elapsedMillis.
                timer.schedule(pageTimer, 300, 300);
            }
        }
        catch (Exception e)
        {
            Logger2.e(getTag(), e.getMessage());
        }
    }

    public void onAbortReceived()
    {

    }

    /**
     * Exposed to page scripts as "pageScript"; these methods run on the WebView's JavaScript
     * bridge thread, not on the UI thread.
     */
    private class JsBridge
    {
        @JavascriptInterface
        public void parseHtml(String pageHtml)
        {
           // Parsing, and the possible 2 s retry sleep, run on a fresh thread so the bridge thread
           // is not blocked.
           new Thread(new ParseHtmlTask(FhisWebActivity.this, pageHtml)).start();
        }

        /**
         * Called from the page script once the completion actions are done.
         */
        @JavascriptInterface
        public void actionsCompleted()
        {
            onJSScriptsFinished();
        }
    }

    /**
     * Builds a snapshot while holding the pageStates lock: the serialized executed actions, plus
     * each page state's url and the forms found by scanning that string.
     */
    public final ProbeInfo getInfo()
    {
        synchronized (pageStates)
        {
            ProbeInfo info = new ProbeInfo();
            info.executedActions = getExecutedActions();
            for(Map.Entry<Integer, PageState> entry : pageStates.entrySet())
            {
                // The value stored here is the page state's url field.
                String pageHtml = entry.getValue().url;
                info.urlsById.put(entry.getKey(), pageHtml);
                info.forms.addAll(InteractableScanner.getForms(pageHtml));
            }
            return info;
        }
    }

    /**
     * Prefers the probe-executed elements, serialized as config JSON; when there are none it falls
     * back to the intent's config actions, and otherwise returns an empty string.
     */
    public final String getExecutedActions()
    {
        if (executedElements != null && executedElements.size() > 0)
        {
            try
            {
                return FHISConfig.fhisConfigFromActions(executedElements);
            }
            catch (JSONException e)
            {
                // A serialization failure falls through to the empty string, not to
                // config.actionsJson.
                Logger2.e(getTag(), e.getMessage());
            }
        }
        else if (config != null)
        {
            return config.actionsJson;
        }
        return "";
    }

    public final void finishActivity()
    {
        // The timer is cancelled first so that no tick fires into a finishing activity.
        resetState();
        finish();
    }

    /**
     * Overwrites the fields from the intent's extras; a missing string or list extra yields null
     * and replaces any earlier value.
     */
    public final void applyIntent(Intent intent)
    {
        if (intent != null)
        {
            ssid = intent.getStringExtra("ssid");
            config = intent.getParcelableExtra("config");
            initialUrl = intent.getStringExtra("initialUrl");
            intent.getStringExtra("un");
            intent.getStringExtra("pwd");
            action = intent.getStringExtra("action");
            regexes = intent.getStringArrayListExtra("regexes");
        }
    }

    public void moveTaskToFront()
    {
        Intent intent = new Intent(this, this.getClass());
        // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
        // creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        applyIntent(intent);
        // Only the "login" action starts HTML retrieval; any other value, or none, is just logged.
        if(action != null && action.equals("login"))
        {
            retrieveHTML();
        }
        else
        {
            Logger2.i(getTag(), "Action : ", action);
        }
    }

    public final void loadPage(String url)
    {
        if(isActivityDead())
        {
            Logger2.e(getTag(), "Activity dead!");
            return;
        }
        // WebView methods must be called on its UI thread, so the load is posted there.
        runOnUiThread(new LoadUrlTask(this, url));
    }

    public void delay(int duration)
    {
        try
        {
            Thread.sleep(duration);
        }
        catch (InterruptedException e)
        {
            Logger2.e(getTag(), e.getMessage());
        }
    }

    /**
     * Runs a script on the UI thread, directly when already on the main looper and otherwise
     * posted through runOnUiThread; a destroyed activity runs nothing.
     */
    public final void evalJS(String js)
    {
        if(isActivityDead())
        {
            Logger2.e(getTag(), "Activity dead!!");
            return;
        }
        try
        {
            //Activity is alive hence we can execute the scripts
            if(Looper.myLooper() != getApplicationContext().getMainLooper())
            {
                runOnUiThread(new ShowMessageTask(this, js));
            }
            else
            {
                //We're already on the main thread so just run the script
                runScript(js);
            }
        }
        catch (Exception e)
        {
            Logger2.e(getTag(), e.getMessage());
        }
    }

    /**
     * Broadcasts the probe completion event with the connection result.
     */
    public void broadcastStatusEvent(boolean connected, int errorCode, ProbeInfo info)
    {
        try
        {
            FHIS2Authenticator.FHIS2ProbeCompleteEvent fhis2ProbeCompleteEvent = new FHIS2Authenticator.FHIS2ProbeCompleteEvent(errorCode, info, connected);
            EventCenter.getInstance().broadcast(fhis2ProbeCompleteEvent);
        }
        catch (Exception e)
        {
            Logger2.e(getTag(), e.getMessage());
        }
    }

    public final void runScript(String js)
    {
        // Passing a null callback discards the value the script returns.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Returns true once the activity has been destroyed.
     */
    public boolean isActivityDead()
    {
        return destroyed;
    }

    @Override
    public void onDestroy()
    {
        // Set before teardown so that timer ticks and WebView callbacks arriving afterwards do
        // nothing.
        destroyed = true;
        Logger2.i(getTag(), "Activity destroyed!");
        unregisterReceiver(abortReceiver);
        super.onDestroy();
    }

    /**
     * Broadcasts the probe result as an event before finishing, so listeners get it even though
     * the activity then closes.
     */
    public final void notifyActionsComplete(boolean connected, int errorCode, ProbeInfo info)
    {
        Logger2.i(getTag(), String.format("All actions complete! Connected = %s with %d errorCode", connected, errorCode));
        broadcastStatusEvent(connected, errorCode, info);
        finishActivity();
    }
}
