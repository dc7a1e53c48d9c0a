/*
 * Launch payload that keeps the parsed gateway message and passes its preLoginUrl to UrlPayload as
 * the target URL.
 */
package cg.auth.payload;

import gis.auth.payload.UrlPayload;
import gis.message.PreLoginMessage;

public class CgLaunchPayload extends UrlPayload {
    public final PreLoginMessage cgInfo;

    public CgLaunchPayload(PreLoginMessage cgInfo) {
        super(cgInfo.preLoginUrl);
        this.cgInfo = cgInfo;
    }
}
