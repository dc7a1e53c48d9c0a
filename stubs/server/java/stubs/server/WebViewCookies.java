/*
 * Stand-in for the phone's WebView cookie store (a host): Robolectric's store throws on a null
 * cookie value where a device's does not set it; app/gc/states/AuthenticateState hands the cookie
 * it read back to setCookie. Registered by the start command and the tests that need it.
 */
package stubs.server;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;

/**
 * The WebView cookie store as the device's behaves for a null cookie value: it is not set,
 * where Robolectric's store throws.
 */
@Implements(CookieManager.class)
public class WebViewCookies extends ShadowCookieManager {
    private static CookieManager store;

    @Implementation
    protected static synchronized CookieManager getInstance() {
        if (store == null) {
            store = new RoboCookieManager() {
                @Override
                public void setCookie(String url, String value) {
                    if (value != null) {
                        super.setCookie(url, value);
                    }
                }
            };
        }
        return store;
    }
}
