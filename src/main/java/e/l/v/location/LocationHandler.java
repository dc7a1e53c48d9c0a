package e.l.v.location;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.device.state.Logger2;

/**
 * Message handler for location operations.
 * These operations are asynchronous so the caller needs to listen
 * to specific LocationEvents in order to receive the result.
 */
public class LocationHandler extends Handler {
    /**
     * This is the helper, not the LocationService; the service is looked up from it when each
     * message is handled.
     */
    public final LocationHelper service;

    /**
     * Creates a new instance of this handler.
     *
     * @param service The LocationHelper whose location service handles
     * received messages.
     * @param looper The looper the messages are processed on.
     */
    public LocationHandler(LocationHelper service, Looper looper) {
        super(looper);
        this.service = service;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleMessage(Message message)
    {
        // Codes: 1 = connect, 2 = register (obj is a Boolean mono flag), 3 = unregister. These
        // must match the values sent by LocationHelper.
        switch (message.what)
        {
            case 1:
                try {
                    LocationHelper.getService(service).connect();
                } catch (Exception e) {
                    Logger2.error("OM.LocationHelper", e.getMessage());
                }
                break;
            case 2:
                Logger2.info("OM.LocationHelper", "register");
                try {
                    // A missing or non-Boolean obj throws here, and the exception is caught and
                    // logged below.
                    boolean monoMode = (Boolean)message.obj;
                    LocationHelper.getService(service).registerUpdates(monoMode);
                } catch (Exception e) {
                    Logger2.error("OM.LocationHelper", e.getMessage());
                }
                break;
            case 3:
                Logger2.info("OM.LocationHelper", "unregister");
                try {
                    LocationHelper.getService(service).unregisterUpdates();
                } catch (Exception e) {
                    Logger2.error("OM.LocationHelper", e.getMessage());
                }
                break;
            default:
                // Unknown codes are only logged.
                Logger2.error("OM.LocationHelper", "received:", message.what);
                break;
        }
    }
}
