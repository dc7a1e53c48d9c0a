/*
 * Payload with one mutable WifiAction field; its protected constructor limits creation to
 * subclasses and this package.
 */
package net.rentarex;

import app.wlan.types.WifiAction;

public class MetadataRequest extends NetworkRequest2 {
    public WifiAction metadata;

    protected MetadataRequest() {
        super(null,null);
    }
}
