/*
 * State payload carrying an integer error code and an optional object payload on top of the
 * trigger and network.
 */
package net.rentarex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import wifi.network.WiFiNetwork;
import app.wlan.types.AccessType;
import app.wlan.types.CaptivePortalCheck;
import app.wlan.types.ConnectionTrigger;

public class CodedRequest extends NetworkRequest2 {
    public final int code;
    public final Object payload;

    public CodedRequest(int errorCode, @NonNull final ConnectionTrigger trigger, @NonNull final AccessType authMethod, @NonNull final WiFiNetwork net, @NonNull final CaptivePortalCheck captivePortal, @Nullable Object portalKey) {
        super(trigger, net);
        code = errorCode;
        // The portal key may be null, as its annotation allows, so payload can be null.
        payload = portalKey;
    }
}
