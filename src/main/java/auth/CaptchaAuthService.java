/*
 * Adds to the GIS auth callbacks a reset of the captcha poll counter.
 */
package auth;

import gis.auth.GisAuthCallbacks;

public interface CaptchaAuthService extends GisAuthCallbacks {
    public void resetCaptchaPollCounter();
}
