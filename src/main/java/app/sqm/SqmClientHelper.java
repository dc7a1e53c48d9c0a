/*
 * Collects app, device, profile and network-directory details into an SQM client record. It
 * uploads the record whenever a connection reaches CONNECTED, but only when the record differs
 * from the stored copy. The constructor subscribes to connection progress events, registers the
 * client-ID receiver and installs a ClientMessageHandler as the static handler. sendClientRecord
 * populates, filters and formats the record, compares it with the stored one and starts an HTTP
 * request. ClientHttpCallback retries a failed request once; on 200 it posts a message so the
 * handler stores the record. pendingCount, compared with pendingLimit of 1, keeps at most one
 * upload in flight.
 */
package app.sqm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMEvent;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.NetworkDirectoryParser;
import app.config.UserPrefs;
import app.device.state.AppUtils;
import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.events.EventCenter;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;
import app.receiver.EventListener;
import app.resources2.RawResIds;
import app.resources2.StringResIds;
import app.sqm.filter.SqmFilterManager;
import app.wlan.types.ConnectionEventType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class to collect client data and uploads to a server via SQM http
 * interface.
 */
public class SqmClientHelper {

    private static final String TAG = "OM.SQMClientHelper";

    /**
     * A single record reused across sends; populateRecord overwrites its attributes each time.
     */
    public ClientRecord clientRecord = new ClientRecord();

    public Context context;

    /**
     * First line of the raw build resource, refreshed by every populateRecord call.
     */
    public String buildInfo = "";

    /**
     * GMT time of the last profile update, or buildInfo when no update is recorded.
     */
    public String lastUpdated = "";

    /**
     * Bundle key and value that the HTTP callback and the message handler agree on to mean "store
     * the record".
     */
    public static String recordKey = "writeRec";

    public static String writeValue = "write";

    /**
     * Maximum uploads in flight; sendClientRecord returns early once pendingCount reaches it.
     */
    public int pendingLimit = 1;

    /**
     * Uploads started but not finished. It rises before a request is sent and falls after the
     * handler stores the record or after a final failed retry.
     */
    public AtomicInteger pendingCount = new AtomicInteger();

    public ClientEventListener eventListener;

    /**
     * Text of the last record sent, shared with the handler that stores it after a successful
     * upload.
     */
    public String formattedRecord;

    /**
     * Static, so each new helper replaces the handler every callback posts to.
     */
    public static Handler handler;

    public BroadcastReceiver clientIdReceiver = new ClientIDReceiver(this);

    /**
     * Helper class to collect client data and uploads to a server via SQM http
     * interface.
     *
     */
    public SqmClientHelper(Context context) {
        this.context = context;
        // Created with no explicit looper, so the helper must be built on a thread that has one;
        // stored messages are handled on that thread.
        handler = new ClientMessageHandler(this);

        // register for connection state events
        eventListener = new ClientEventListener();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, eventListener);

        // register for client Id events
        Logger2.info(TAG, "registering for client id intent");
        IntentFilter clientIDIntentFilter = new IntentFilter();
        clientIDIntentFilter.addAction("com.iPass.OpenMobile.ClientIDReceived");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach the
        // receiver.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(clientIdReceiver,
                clientIDIntentFilter);

    }

    private class ClientEventListener extends EventListener {
        @Override
        public void onEvent(OMEvent e) {
            // The cast relies on this listener being subscribed only to OMConnectionProgressEvent,
            // as the constructor does.
            OMConnectionProgressEvent connEvent = (OMConnectionProgressEvent) e;
            handleConnectionProgress(connEvent);
        }
    }

    /**
     * Sends the client record when a connection has been established.
     */
    public final void handleConnectionProgress(OMConnectionProgressEvent connEvent) {
        // Every other connection phase is ignored.
        if (connEvent.connectionPhase == ConnectionEventType.CONNECTED) {
            sendClientRecord();
        }
    }

    /**
     * The timestamp is read from preferences at each call, so formatting twice can give different
     * text if the preference changed in between.
     */
    public final String formatRecord(Context context) {
        String clientIDtimestamp = UserPrefs.getInstance(this.context).getClientIDTimestamp();
        clientRecord.setAttribute("timestamp", clientIDtimestamp);
        return clientRecord.getFormattedRecord(context);
    }

    /**
     * Populates SQMClientRecord object with data.
     *
     */
    public final void populateRecord(Context context) {
        // Each attribute is set from current app, config and device state, replacing the previous
        // values.
        ApplicationPrefs ap = ApplicationPrefs.getInstance(context);
        String clientID = ap.getClientID();

        clientRecord.setAttribute("clientId", clientID);

        Config cfg = Config.getInstance(this.context);
        clientRecord.setAttribute("companyId", cfg.getCompanyID());
        clientRecord.setAttribute("installid", DeviceInfoUtil.getSecuredDeviceId(this.context));

        Locale locale = Locale.getDefault();

        clientRecord.setAttribute("locale", locale.toString());
        clientRecord.setAttribute("os", "Android");
        clientRecord.setAttribute("osVersion", Build.VERSION.RELEASE);

        // Stays "unknown" if the package lookup fails.
        String apkVersionName = "unknown";
        try {
            String pkgName = context.getPackageName();
            int flags = 0;
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, flags);
            apkVersionName = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        String buildInfo = "";
        InputStream in = null;
        // This uses the context parameter, while most other lookups use the helper's own context.
        if (context != null) {
            Resources res = context.getResources();
            in = res.openRawResource(RawResIds.build);
        }

        if (in != null) {
            try {
                BufferedReader b = new BufferedReader(new InputStreamReader(in));
                // Only the first line of the resource is used as build information.
                buildInfo = b.readLine();
                b.close();
                in.close();
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
                e.printStackTrace();
            }
        } else {
            Logger2.error(TAG, " build.txt file not found");
        }
        this.buildInfo = buildInfo;

        // last profile update
        long hasBeenUpdated = ap.getLastUpdate();
        String lastUpdated = "";
        // Zero means no recorded update; lastUpdated then stays empty and falls back to buildInfo
        // below.
        if (hasBeenUpdated != 0) {
            Date lastUpdateDate = new Date(ap.getLastUpdate());
            // Formatted in GMT, so 86400000 milliseconds becomes "01/02/1970 00:00:00".
            SimpleDateFormat simpleDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            simpleDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            lastUpdateDate.toGMTString();
            lastUpdated = simpleDate.format(lastUpdateDate);
        }

        this.lastUpdated = lastUpdated;
        Logger2.info(TAG, "Last updated profile " + lastUpdated);

        //fallback
        if (lastUpdated.equals("")) {
            // The fallback affects only the profile's lastUpdated; product and components always
            // use buildInfo.
            lastUpdated = buildInfo;
            this.lastUpdated = lastUpdated;
        }

        // product
        String product = String.format(
                "<id>%s</id>" + "<version>%s</version>" + "<lastUpdated>%s</lastUpdated>",
                this.context.getString(StringResIds.entity_name), apkVersionName, buildInfo);
        // product holds id, APK version name and build info as inner XML elements.
        clientRecord.setAttribute("product", product);

        // productComponents
        String productComponents = String.format(
                "<components>"
                + "<component>"
                + "<id>" + String.format("%s.apk", this.context.getString(StringResIds.entity_name)) + "</id>"
                + "<version>%s</version>" + "<lastUpdated>%s</lastUpdated>"
                + "</component>" + "</components>",
                apkVersionName, buildInfo);
        // The component id is the entity name with ".apk" appended.
        clientRecord.setAttribute("productcomponents", productComponents);

        // profiles
        String profiles = "";
        String profileid = cfg.getProfileID();
        String profileVersion = cfg.getProfileVersion();
        // The id element is omitted when the profile ID is null or empty; version and lastUpdated
        // are always written.
        profiles = "<profile>";
        if (!StringUtils.isNullOrEmpty(profileid)) {
            profiles += "<id>" + profileid + "</id>";
        }

        profiles += "<version>" + profileVersion + "</version>" + "<lastUpdated>" + lastUpdated
                + "</lastUpdated>" + "</profile>";
        clientRecord.setAttribute("profiles", profiles);

        // network directories
        StringBuilder networkDirectories = new StringBuilder(500);
        // Adds one networkDirectory element per parsed directory, in list order; an empty list
        // gives an empty attribute.
        for (NetworkDirectoryParser ndParser : cfg.directoryXmlList) {
            networkDirectories.append(String.format(
                    "<networkDirectory>" + "<id>%s</id>" + "<version>%s</version>"
                            + "</networkDirectory>",
                    ndParser.id, ndParser.version));
        }

        clientRecord.setAttribute("networkDirectories", networkDirectories.toString());

        // host device
        String hostDevice = String.format(
                "<manufacturer>%s</manufacturer>" + "<model>%s</model>",
                StringUtils.XmlEscape(Build.MANUFACTURER),
                StringUtils.XmlEscape(Build.MODEL));

        // Manufacturer and model are XML-escaped before insertion, unlike the other values.
        clientRecord.setAttribute("hostDevice", hostDevice);

    }

    /**
     * Send the SQM client record to server, but check to make sure it hasn't changed since
     * the last time we sent it before doing so.
     */
    synchronized public void sendClientRecord() {

        // Returns while an upload is still in flight, so concurrent triggers do not send
        // duplicates.
        if (pendingCount.get() == pendingLimit) {
            Logger2.info(TAG, "already processing a record");
            return;
        }

        populateRecord(context);
        // recType is set before the filter check and formatting, so both see a "client" record.
        clientRecord.recType = "client";
        // filter support for the sqm client subrecord
        if (SqmFilterManager.getInstance(context).isRecordingDisabled(clientRecord)) {
            Logger2.info(TAG, "SQMFilters has turned off recording of "
                    + clientRecord.recType);
            return;
        }

        // A client ID of "00000" stops here, before anything is formatted or sent.
        if (ApplicationPrefs.getInstance(context).getClientID()
                .equals("00000")) {
            return;
        }

        // The filter runs before formatting, so both the compared text and the sent text are
        // filtered.
        SqmFilterManager.getInstance(context).applyFilter(clientRecord);
        formattedRecord = formatRecord(context);
        SqmDataCollector writer = SqmDataCollector.getInstance(context);

        // With no stored record, currentRecord stays "" and any formatted record counts as new.
        boolean recordExists = writer.recordExists(clientRecord);
        String currentRecord = "";

        if (recordExists) {
            currentRecord = writer.readRecord(clientRecord);
        }

        if (!formattedRecord.equals(currentRecord)) {
            Logger2.info(TAG, "Creating new client record");

            // When a differing record is already stored, the "timestamp" preference is set to the
            // string "null" before reformatting, so the sent text reflects preferences after that
            // reset.
            if (recordExists) {
                // reset the stored client id timestamp
                SharedPreferences.Editor sp = UserPrefs.getInstance(this.context).getEditor();
                sp.putString("timestamp", "null");
                sp.commit();
            }

            // format again before sending
            formattedRecord = formatRecord(context);
            String clientUrl = Config.getInstance(context).getSqmClientUrl();
            // With no URL nothing is sent and pendingCount is left unchanged.
            if (clientUrl != null) {
                // Incremented before sending so that further calls return at the pending check
                // until the handler or the callback decrements it.
                pendingCount.getAndIncrement();
                ClientHttpCallback c = new ClientHttpCallback("ExampleSQM");
                c.httpRequest.contentType = "text/xml";
                c.httpRequest.sendHttpRequest(clientUrl,
                        1, formattedRecord,
                        0);
            } else {
                Logger2.error(TAG, "SQM client URL is null");
            }

            Logger2.logFiltered(1, TAG, AppUtils.addEncDelimiter(formattedRecord));

        } else {
            Logger2.info(TAG, "Client record unchanged");
        }
    }

    private class ClientHttpCallback implements HttpInterfaceCallback {
        public OMHttpClient httpRequest = null;

        public ClientHttpCallback(String txnId) {
            httpRequest = new OMHttpClient(this, txnId);
        }

        @Override
        public void httpInterfaceCallback(RequestData req) {
            // Locks this callback object, not the helper, so it does not wait on sendClientRecord.
            synchronized (this) {
                // Ignores responses when no upload is counted as pending.
                if (pendingCount.get() != pendingLimit)
                    return;

                if (httpRequest.getStatusCode() == 200) {
                    Message m = new Message();
                    Bundle b = new Bundle();
                    b.putString(recordKey, writeValue);
                    m.setData(b);
                    // Storing happens on the handler's thread, which also decrements pendingCount
                    // afterwards.
                    handler.sendMessage(m);

                } else {
                    String errMsg = String.format(
                            "Failed to upload SQM client record: HTTP status=%d",
                            httpRequest.getStatusCode());
                    Logger2.error(TAG, errMsg);
                    if (httpRequest.getResponseData() != null) {
                        Logger2.error(TAG, httpRequest.getResponseData());
                    }
                    // A request with attempts at 0 is retried once, with attempts set to 1; a
                    // failure at 1 or more gives up and frees the pending slot.
                    if (req.attempts < 1) {
                        Logger2.info(TAG, "Retrying...");
                        req.attempts++;
                        // The retry reuses this client and callback, so the same checks run on its
                        // response.
                        httpRequest.requestInfo = req;
                        httpRequest.startThread();
                    } else {
                        pendingCount.getAndDecrement();
                    }
                }
            }
        }
    }

}
