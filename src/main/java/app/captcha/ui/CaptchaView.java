package app.captcha.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCNetwork;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.telekom.premiumwifi.R;

import app.wifi.ui.list.WifiListAdapter;
import app.device.state.Logger2;
import app.diagnostics.LogMarker;
import app.util.AppHelpers;

/**
 * Hosts the captcha page in a WebView and tells the processor the captcha was resolved once the
 * SDK reports a handled Wi-Fi status.
 */
public class CaptchaView extends ConstraintLayout implements SMCConnectionManager.ISMCConnectionListener {

    public LogMarker processor;
    /*
    Core components of a captive portal.
     */
    public ProgressBar progressBar;
    private long startTimer;
    public WebView webView;
    private boolean listenerEnabled;
    private boolean listenerRegistered;

    /**
     * Status updates are registered only if the SDK check passes; otherwise the page still loads
     * but onConnectionStatusChanged is never called.
     */
    public CaptchaView(Context context) {
        super(context);
        try {
            SolleVel.checkSdkInitialization();
            SolleVel.sSMCConnectionManager.registerConnectionStatusListener(this);
            listenerEnabled = true;
            listenerRegistered = true;
        } catch (SMCException e) {
            // SDK not initialised: no connection status updates
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listenerEnabled && !listenerRegistered) {
            SolleVel.sSMCConnectionManager.registerConnectionStatusListener(this);
            listenerRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (listenerRegistered) {
            SolleVel.sSMCConnectionManager.removeConnectionListener(this);
            listenerRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Listens for connection status changes. When the Wi-Fi network reaches one of the handled states,
     * the processor is told that the captcha was resolved.
     *
     * @param network The network whose status changed.
     */
    @Override
    public void onConnectionStatusChanged(int status, int retryAttempt, SMCNetwork network, int error, int requestId, Object object) {

        if (network instanceof SMCWiFiNetwork) {
            // processor must already be set by initCaptureProcessor and be a CaptchaProcessor when
            // one of these statuses arrives, or the cast or the call throws. Statuses 116, 118,
            // 119 and 120 all take the same path; any other status, and any non-Wi-Fi network, is
            // ignored.
            switch (status) {
                case 118:
                case 119:
                case 116:
                case 120:
                    ((WifiListAdapter) processor).captchaWasResolved((SMCWiFiNetwork) network);
                    ((WifiListAdapter) processor).captchaShowing = false;
                default:
                    break;
            }
        }

    }


    @SuppressLint("SetJavaScriptEnabled")
    public void initCaptureProcessor(String url, LogMarker processor) {
        // Inflation has to come first, because the findViewById calls below find this layout's
        // children only after it.
        inflate(getContext(), R.layout.content_captureprocessor, this);
        this.processor = processor;
        progressBar = findViewById(R.id.progress_bar);
        /*
        Prepare the webView
         */
        webView = findViewById(R.id.captchawebView);
        // Scale 0 keeps the default scale, so with overview mode and the wide viewport the page is
        // fitted to the view width.
        webView.setInitialScale(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // The client is set before loadUrl so the first navigation already goes through it.
        webView.setWebViewClient(new CaptchaWebClient());
        webView.loadUrl(url);
    }


    /*
    Inner webviewClient that is responsible to load the web page.
     */
    class CaptchaWebClient extends WebViewClient {
        /**
         * This is an optional method. Invoked when all the resource of a web page is loaded. Note that the image of the
         * page may or may not be downloaded yet as both works on different threads.
         *
         * @param view - Reference to the WebView on which the web page is loaded.
         * @param url  - Url of the loaded web page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Logger2.info(CaptchaWebClient.class.getCanonicalName(),
                    AppHelpers.concatStrings("Finished loading page", url));
            super.onPageFinished(view, url);
            startTimer = SystemClock.elapsedRealtime();
            try {
                // The progress bar is hidden after the first finished page, and later pages skip
                // this step. A failure while switching visibility is logged, not rethrown.
                if (progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                }
                webView.setVisibility(View.VISIBLE);
            } catch (Exception exception) {
                Logger2.error(CaptchaWebClient.class.getCanonicalName(),
                        AppHelpers.appendExceptionMessage(exception, AppHelpers.wrapStringBuilder("Exeption: ")));
            }
        }

        /**
         * This is an optional method. Invoked when the web page loading begins. When loading of the page fails this
         * may be called multiple times. If the page do not use any frames, we can ignore the repeated calls. While
         * using frames, ignore urls of the frames you are not interested in and call {@link WebView#stopLoading()
         * stopLoading()} to prevent showing your own error message. In that case you should also start the loading of
         * your own error message inside this callback and return.
         *
         * @param view    - Reference to the WebView on which the web page is loaded.
         * @param url     - Url of the loaded web page.
         * @param favicon - The favicon for this page if it already exists in the database.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Loads every requested url in the same WebView.
         *
         * @param view - Reference to the WebView on which the web page is loaded.
         * @param url  - Url of the requested web page.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Report an error to the host application. These errors are unrecoverable (i.e. the main resource is
         * unavailable). The errorCode parameter corresponds to one of the ERROR_* constants. @param errorCode The
         * error code corresponding to an ERROR_* value. @param description A String describing the error. @param
         * failingUrl The url that failed to load.
         *
         * @param view - Reference to the WebView on which the web page is loaded.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The error is only logged; nothing is retried.
            Logger2.error(CaptchaWebClient.class.getCanonicalName(), "Error:" + errorCode + " " + description + "URL:"
                    + failingUrl);
        }
    }
}
