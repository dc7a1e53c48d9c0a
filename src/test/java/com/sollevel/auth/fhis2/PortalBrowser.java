package com.sollevel.auth.fhis2;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.PortalServices;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: a stand-in for the WebView host, which under Robolectric loads no page and runs no
 * script. It loads the pages the activity asks for over HTTP, reports page start, progress and
 * finish to the activity's clients, answers the page script's {@code pageScript.parseHtml} call
 * with the page's HTML, follows navigation scripts ({@code location.href='...'}) and passes a completion
 * action's {@code pageScript.actionsCompleted} call to the activity. While the
 * stand-in portal is walled it answers every page outside it with the portal, as a captive network
 * does.
 */
public class PortalBrowser {
    private static final String DONE = "/* handled */";
    private static final Pattern NAVIGATION = Pattern.compile("location\\.href\\s*=\\s*'([^']*)'");

    private final WebView view;
    private final ShadowWebView shadow;
    private String lastUrl;
    private String html = "";

    public PortalBrowser(WebView view) {
        this.view = view;
        this.shadow = shadowOf(view);
    }

    /**
     * Runs the main looper (moving the clock on, so delayed state machine messages come due) and
     * serves what the activity asked for since the last step.
     */
    public void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        String url = shadow.getLastLoadedUrl();
        if (url != null && !url.equals(lastUrl)) {
            lastUrl = url;
            load(url);
        }
        String js = shadow.getLastEvaluatedJavascript();
        if (js != null && !DONE.equals(js)) {
            view.evaluateJavascript(DONE, null);
            run(js);
        }
    }

    private void load(String url) throws IOException {
        String fetched = url;
        if (!PortalServices.isOnline() && !url.startsWith(StubServer.BASE + "/portal/")) {
            fetched = StubServer.BASE + "/portal/amion";
        }
        try (InputStream in = new URL(fetched).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException refused) {
            html = "<html><body>Error</body></html>";
        }
        shadow.getWebViewClient().onPageStarted(view, url, null);
        shadow.getWebChromeClient().onProgressChanged(view, 100);
        shadow.getWebViewClient().onPageFinished(view, url);
    }

    private void run(String js) throws Exception {
        Object bridge = shadow.getJavascriptInterface("pageScript");
        if (js.contains("pageScript.parseHtml")) {
            Method parse = bridge.getClass().getDeclaredMethod("parseHtml", String.class);
            parse.setAccessible(true);
            parse.invoke(bridge, html);
            return;
        }
        Matcher navigation = NAVIGATION.matcher(js);
        if (navigation.find()) {
            view.loadUrl(navigation.group(1));
        }
        if (js.contains("pageScript.actionsCompleted")) {
            Method completed = bridge.getClass().getDeclaredMethod("actionsCompleted");
            completed.setAccessible(true);
            completed.invoke(bridge);
        }
    }
}
