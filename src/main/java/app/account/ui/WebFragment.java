/*
 * Shows one web page in a WebView. newInstance stores a WebPage's string-resource id in the
 * arguments, and onStart resolves that id to a URL and loads it with JavaScript enabled. A "uri"
 * argument is used instead when no id is present.
 */
package app.account.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.telekom.premiumwifi.R;

public class WebFragment extends Fragment {

    public static WebFragment newInstance(WebFragment.WebPage page) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putInt("resID", page.resId);
        fragment.setArguments(args);
        // This is a static setting, so it turns off debugging for every WebView in the app, not
        // only this one.
        WebView.setWebContentsDebuggingEnabled(false);
        return fragment;
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        // Without arguments, or before the view exists, nothing is loaded.
        if (args == null || null == getView()) {
            return;
        }
        WebView wv = getView().findViewById(R.id.web_view);
        wv.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView.
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(new WebChromeClient());
        if (args.containsKey("resID")) {
            wv.loadUrl(getString(args.getInt("resID")));
        } else if (args.containsKey("uri")) {
            wv.loadUrl(args.getString("uri"));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web, container, false);
    }


    /**
     * Each page maps to a string resource that holds its URI, which onStart loads.
     */
    public enum WebPage {
        GTC(R.string.uri_local_gtc),
        FAQ(R.string.uri_local_faq),
        PRIVACY(R.string.uri_local_privacy),
        IMPRINT(R.string.uri_local_imprint),
        AD_ID(R.string.uri_local_adId);
        public final int resId;

        WebPage(int resId) {
            this.resId = resId;
        }
    }
}
