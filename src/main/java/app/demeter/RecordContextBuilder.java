/*
 * Turns collected device, cell, WiFi, traffic and diagnostic state into telemetry record objects.
 * Each build method gets a typed builder, either passed in by the caller or from
 * RecordUtils.createRecord with a numeric kind, copies values into it from a state holder, an
 * Accumulator tree or a WiFiNetwork, and constructs the record. Many of them log and return null
 * when there is no builder, while buildContextRecord, buildConnectionRecord and buildTrafficRecord
 * use the builder unchecked. buildActiveRecord only copies finished pieces out of RecordContext,
 * so the start, auth, scan and other records have to be built and stored there first, and
 * buildAuthRecord and buildAmIOnRecord also write their results back into the state objects they
 * are given.
 */
package app.demeter;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorNode;
import telemetry.records.ActionRecord;
import telemetry.records.ActiveRecord;
import telemetry.records.ActiveStartRecord;
import telemetry.records.ActivityRecognitionRecord;
import telemetry.records.AmIOnAttemptsRecord;
import telemetry.records.AmIOnRecord;
import telemetry.records.AssociationRecord;
import telemetry.records.AuthAttemptRecord;
import telemetry.records.AuthRecord;
import telemetry.records.CdmaIdentityRecord;
import telemetry.records.CdmaRecord;
import telemetry.records.CdmaSignalRecord;
import telemetry.records.CellIdentityRecord;
import telemetry.records.CellUsageRecord;
import telemetry.records.CurationRecord;
import telemetry.records.DeviceRecord;
import telemetry.records.FlightInfoRecord;
import telemetry.records.GeoRecord;
import telemetry.records.GsmIdentityRecord;
import telemetry.records.GsmRecord;
import telemetry.records.GsmRecord2;
import telemetry.records.GsmSignalRecord;
import telemetry.records.IpStackRecord;
import telemetry.records.KronosResponseRecord;
import telemetry.records.LteIdentityRecord;
import telemetry.records.LteSignalRecord;
import telemetry.records.MobileRecord;
import telemetry.records.NetworkRecord;
import telemetry.records.NetworkRecordList;
import telemetry.records.PageSourceRecord;
import telemetry.records.ScanRecord;
import telemetry.records.SignalRecord;
import telemetry.records.SpeedRecord;
import telemetry.records.VpnRecord;
import telemetry.records.WcdmaRecord;
import telemetry.records.WiFiUsageRecord;
import net.zallalio.MdsUtil;
import wifi.network.WiFiNetwork;
import app.network.NetworkService;
import app.sqm2.ClientUtil;
import app.device.state.Logger2;
import app.device.state.NumberParser;
import app.device.state.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Builds telemetry records from collected state.
 */
public class RecordContextBuilder {

    /**
     * Log tag passed to the Logger2.error calls in this class.
     */
    public static String TAG = "OM.RecordContextBuilder";


    /**
     * Device information
     */
    public static class DeviceInfo {
        public String networkOperator;
        /**
         * buildDeviceRecord passes this to builder.addMobileCarrierNumber; networkOperator is not
         * read by any method here.
         */
        public String simOperator;
        /**
         * 1 yes, 0 no, -1 not checked (API level below 23).
         */
        public int locationPermission;
        /**
         * Copied as is into the device record's wifiBandOrder field by buildDeviceRecord.
         */
        public int batteryOptimization;
        /**
         * buildDeviceRecord maps these fields onto differently named builder fields: deviceId to
         * installId, productName to appName, productVersion to packageVersion, locale to language,
         * model to mediationLayer, and profileId and profileVersion to platformId and
         * platformVersion.
         */
        public String deviceId;
        public String productName;
        public String productVersion;
        public String locale;
        public String osVersion;
        public String profileId;
        public String profileVersion;
        public String manufacturer;
        public String model;
        public String sdkVersion;
        public String packageName;
        /**
         * The "-1" default is what buildDeviceRecord sends when no Devicescape uuid is stored.
         */
        public String deviceUuid = "-1";
        /**
         * Like deviceUuid, this starts as "-1" and is sent as parentPackageId; the three fields
         * below go to parentPackageVersion, parentPackageName and parentPackageType and stay null
         * unless a caller sets them.
         */
        public String preferenceProfileId = "-1";
        public String preferenceProfileVersion;
        public String preferenceProfileName;
        public String preferenceProfileMode;
    }


    /**
     * Cell information
     */
    static class CellInfo2 {
        /**
         * Shared by the four cell info subclasses; each cell build method copies it unchanged into
         * the record's timestamp.
         */
        public long timestamp;
    }


    /**
     * GSM network info
     */
    public static class GsmInfo extends CellInfo2 {
        /**
         * buildGSMRecord copies signal into GsmRecord2.signal and identity into its cellIdentity
         * field.
         */
        public GsmSignalRecord signal;
        public GsmIdentityRecord identity;
    }


    /**
     * CDMA network info
     */
    public static class CdmaInfo extends CellInfo2 {
        /**
         * buildCdmaRecord copies signal into CdmaRecord.cdmaSignal and identity into its identity
         * field.
         */
        public CdmaSignalRecord signal;
        public CdmaIdentityRecord identity;
    }


    /**
     * LTE network info
     */
    public static class LteInfo extends CellInfo2 {
        /**
         * buildLteRecord reads these two fields and puts them into a GsmRecord as signalRecord and
         * identityRecord.
         */
        public LteSignalRecord signal;
        public LteIdentityRecord identity;
    }


    /**
     * WCDMA network info
     */
    public static class WcdmaInfo extends CellInfo2 {
        /**
         * Unlike the other cell info classes, these use the general SignalRecord and
         * CellIdentityRecord types; buildWcdmaRecord copies both unchanged.
         */
        public SignalRecord signal;
        public CellIdentityRecord identity;
    }


    /**
     * WiFi information
     */
    public static class WifiInfo2 {
        /**
         * Read by buildConnectionRecord, which turns it into a VpnRecord; startTime and endTime
         * are copied unchanged.
         */
        public long startTime;
        public long endTime;
        public String host;
        public String vpnName;
        public String provider;
        public String source;
        public boolean connectionStatus;
        public String description;
        public double bandwidth;
        public double networkLoad;
        public double cpuCount;
    }


    /**
     * Location information
     */
    public static class LocationInfo {

        public double longitude;
        public double latitude;
        public float accuracy;
        public String source;
        public long elapsedRealtimeNanos;

        public double altitude;
        public float speed;
        public float bearing;
    }

    /**
     * Per-session holder; buildActiveRecord copies each of its top-level fields into an
     * ActiveRecord. The state classes are inner, not static, so they are created through an
     * existing RecordContext instance, for example ctx.new AuthState().
     */
    public static class RecordContext {

        public class AmIOnState {

            /**
             * buildAmIOnRecord sends result as the record's result and method as its reason.
             */
            public int result;
            public String method;
            /**
             * Replaced by buildAmIOnRecord when the trace has at least one non-null entry;
             * otherwise it keeps whatever the caller set, null included.
             */
            public List<AmIOnAttemptsRecord> attempts;
            public long startTime;
            public long endTime;
        };

        // state for the ActiveStartRecord
        public class ActiveState {

            /**
             * buildActiveStartRecord maps startTime to timestamp, sessionMode to connectionState,
             * baseSessionId to bsid, authMethod to auth, networkType to dataSource and
             * qoeActionCode to connectionRate.
             */
            public long startTime;
            public String sessionMode;
            public String baseSessionId;
            public String authMethod;
            public int networkType;
            public ScanRecord scanRecord;
            public NetworkRecord networkRecord;
            public int qoeActionCode;
            public DeviceRecord deviceRecord;
            /**
             * Truncated to int and sent as signalStrength.
             */
            public double frequency;
            /**
             * Starts empty so that keyRecords is an empty list rather than null unless a caller
             * replaces it.
             */
            public List<KronosResponseRecord> kronosResponseRecordList = new ArrayList<>();

            public ActiveState() {
                // -1 is sent as the network type when the caller never sets one.
                this.networkType = -1; // default
            }
        };

        public class AuthState {

            /**
             * Defaults to construction time; buildAuthRecord overwrites it only when the root
             * accumulator has a non-empty loginStartTimeMillis.
             */
            public long loginStartTime;
            public int result;
            /**
             * buildAuthRecord does not fill associationRecord, amIOnRecord or flightInfoRecord; it
             * copies whatever the caller stored, null included.
             */
            public AssociationRecord associationRecord;
            /**
             * buildAuthRecord replaces this with a new list on each call, so a second call does
             * not add to the attempts of the first.
             */
            public List<AuthAttemptRecord> authAttempts;
            public AmIOnRecord amIOnRecord;
            public FlightInfoRecord flightInfoRecord;
            public int statusCode;
            /**
             * Sent as the auth record's flags value.
             */
            public int inheritSource;

            public AuthState() {
                this.loginStartTime = System.currentTimeMillis();
            }
        };

        public class AssociationState {
            /**
             * buildAssociationRecord uses dhcpAcquiredTime as the end time, status as responseCode
             * and frequency truncated to int as signalStrength; dhcpRecord has the type
             * buildDhcpRecord returns.
             */
            public long startTime;
            public long dhcpAcquiredTime;
            public String status;
            public IpStackRecord dhcpRecord;
            public double frequency;
        };

        /**
         * buildActiveRecord sends activeStartRecord as start, networkRecord as net, speedRecords
         * as speeds, authRecord as auth, locationRecord as gp and scanRecords as scans.
         */
        public ActiveStartRecord activeStartRecord;
        public AuthRecord authRecord;
        public List<ScanRecord> scanRecords;

        public long endTime;
        public List<SpeedRecord> speedRecords;
        public NetworkRecord networkRecord;
        public GeoRecord locationRecord;
        /**
         * Sent as the active record's dataRate.
         */
        public int extraValue;

        public RecordContext() {
            // Both lists start empty, so scans and speeds are empty rather than null unless
            // records are added or the fields are replaced.
            this.scanRecords = new ArrayList();
            this.speedRecords = new ArrayList();
            // -1 is sent as the extra value until a caller sets one.
            this.extraValue = -1;
        }
    }

    /**
     * Uses the kind 32 builder without a null check and fills it from the telephony service and
     * the cell counter.
     */
    public static CellUsageRecord buildContextRecord (Context context, TrafficCounters trafficCounters) {
        CellUsageRecord.CellUsageRecordBuilder builder =
                (CellUsageRecord.CellUsageRecordBuilder)RecordUtils.createRecord(32);

        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // getSystemService can return null; carrier and radioType then keep the builder defaults.
        if (telephonyManager != null) {

            String carrier = telephonyManager.getNetworkOperatorName();
            // A null or empty operator name is skipped, so the builder's default carrier stays in
            // place.
            if (!StringUtils.isNullOrEmpty(carrier)) {
                builder.carrier = carrier;
            }
            builder.radioType = MdsUtil.getDetailedNetworkClass(context);
        }

        // set counter values
        builder.rxBytes = trafficCounters.cellCounter.updateBytesRx();
        builder.txBytes = trafficCounters.cellCounter.updateBytesTx();

        // set the cell counter state
        builder.rxCount = trafficCounters.cellCounter.rxBytes;
        builder.txCount = trafficCounters.cellCounter.txBytes;
        // The usage window runs from the counter's last reset to its last update.
        builder.startTime = trafficCounters.cellCounter.lastResetTime;
        builder.endTime = trafficCounters.cellCounter.lastUpdateTime;

        return new CellUsageRecord(builder);
    }

    //-------------------------- ACTIVE RECORD ------------------------------------------

    public static ActiveRecord buildActiveRecord (RecordContext context) {
        // Active event record
        ActiveRecord.ActiveRecordBuilder builder =
                (ActiveRecord.ActiveRecordBuilder)RecordUtils.createRecord(2);

        ActiveRecord activeRecord = null;

        // If createRecord returns no builder, the failure is logged and null is returned, so
        // callers must handle a null ActiveRecord.
        if (builder != null) {
            builder.start = context.activeStartRecord;
            builder.net = context.networkRecord;
            builder.speeds = context.speedRecords;
            builder.auth = context.authRecord;
            builder.gp = context.locationRecord;
            builder.scans = context.scanRecords;
            // With the constructor default, dataRate is -1 unless a caller set extraValue.
            builder.dataRate = context.extraValue;
            builder.endTime = context.endTime;
            activeRecord = new ActiveRecord(builder);
        }
        else
            Logger2.error(TAG, "active rec builder cannot be null");

        return activeRecord;
    }

    //--------------------------- ACTIVESTART RECORD --------------------------------------------

    public static ActiveStartRecord buildActiveStartRecord (RecordContext.ActiveState state) {

        // Kind 11 builder; a missing builder is logged and null is returned.
        ActiveStartRecord.ActiveStartRecordBuilder builder =
                (ActiveStartRecord.ActiveStartRecordBuilder)RecordUtils.createRecord(11);

        ActiveStartRecord activeStartRecord = null;

        if (builder != null) {
            builder.timestamp = state.startTime;
            builder.net = state.networkRecord;
            builder.connectionState = state.sessionMode;
            builder.scan = state.scanRecord;
            builder.device = state.deviceRecord;
            builder.bsid = state.baseSessionId;
            builder.auth = state.authMethod;
            builder.dataSource = state.networkType;
            builder.keyRecords = state.kronosResponseRecordList;
            builder.connectionRate = state.qoeActionCode;
            // The cast truncates toward zero; for example 2437.9 becomes 2437.
            builder.signalStrength = (int) state.frequency;
            activeStartRecord = new ActiveStartRecord(builder);
        }
        else
            Logger2.error(TAG, "builder cannot be null");

        return activeStartRecord;
    }

    //-------------------------- AmIOnRecord --------------------------------------------

    public static AmIOnRecord buildAmIOnRecord (RecordContext.AmIOnState amIOnState,
        boolean isPageCompressed, Accumulator root) {

        // Kind 3 builder; if it is null the method returns null without logging and without
        // reading the trace.
        AmIOnRecord.AmIOnRecordBuilder builder =
                (AmIOnRecord.AmIOnRecordBuilder)RecordUtils.createRecord(3);

        AmIOnAttemptsRecord attemptsRecord;
        List<AmIOnAttemptsRecord> attemptList = new ArrayList<>();
        PageSourceRecord pageSourceRecord = null;
        String responseData;
        boolean manualRedirect;
        int responseCode;
        String uri;
        String userAgent;
        int statusCode;
        String traceStartTime;
        String traceEndTime;

        AmIOnRecord amIOn = null;

        if (builder != null) {

            // Each AmIOnTrace accumulator under root becomes one attempt record, in the order
            // getAllAccumulators returns them; null entries are skipped.
            List<Accumulator> trace = root.getAllAccumulators("AmIOnTrace");
            if (trace != null) {

                for (Accumulator traceEntry : trace) {
                    if (traceEntry != null) {
                        // The attempt builder (kind 4) and the page builder (kind 8) are used
                        // without null checks.
                        AmIOnAttemptsRecord.AmIOnAttemptsRecordBuilder attemptsBuilder =
                                (AmIOnAttemptsRecord.AmIOnAttemptsRecordBuilder)RecordUtils.createRecord(4);

                        PageSourceRecord.PageSourceRecordBuilder pageBuilder =
                                (PageSourceRecord.PageSourceRecordBuilder)RecordUtils.createRecord(8);

                        manualRedirect = Boolean.parseBoolean(traceEntry.getValue("manualRedirect"));
                        // Boolean.parseBoolean is true only for "true" in any case, so a missing
                        // or other value counts as no manual redirect and gives responseCode 1; a
                        // manual redirect gives 0.
                        responseCode = (manualRedirect == true) ? 0 : 1;
                        uri = traceEntry.getValue("URL");
                        userAgent = traceEntry.getValue("UserAgent");
                        responseData = traceEntry.getValue("ResponseData");
                        // StatusCode is read with NumberParser, so a missing or non-numeric value
                        // does not end the whole build.
                        statusCode = NumberParser.getInteger(traceEntry.getValue("StatusCode"));
                        traceStartTime = traceEntry.getValue("traceStartMillis");
                        traceEndTime = traceEntry.getValue("traceEndMillis");


                        // When compression is requested, the body is gzip-compressed and Base64
                        // encoded without line breaks, and this encoded text replaces
                        // responseData.
                        if (isPageCompressed) {
                            // gzip the page
                            byte[] zip = ClientUtil.gzipCompress(responseData);
                            responseData = Base64.encodeToString(zip, Base64.NO_WRAP);
                        }

                        pageBuilder.userAgent = userAgent;
                        pageBuilder.responseCode = responseCode;
                        // The response body, compressed or plain, is stored in the page record's
                        // contentType field.
                        pageBuilder.contentType = responseData;
                        pageSourceRecord = new PageSourceRecord(pageBuilder);

                        // Start and end come from the trace's millisecond strings, parsed with
                        // NumberParser rather than Long.parseLong.
                        long start = NumberParser.getLong(traceStartTime);
                        long end = NumberParser.getLong(traceEndTime);
                        attemptsBuilder.startTime = start;
                        attemptsBuilder.endTime = end;
                        attemptsBuilder.url = uri;
                        attemptsBuilder.pageSource = pageSourceRecord;
                        attemptsBuilder.statusCode = statusCode;
                        attemptsRecord = new AmIOnAttemptsRecord(attemptsBuilder);
                        attemptList.add(attemptsRecord);
                        // Assigned on every pass, so after the loop the state holds the full list
                        // of attempts.
                        amIOnState.attempts = attemptList;
                    }
                }
            }

            // The record's overall start and end times come from the state, not from the trace
            // entries.
            builder.startTime = amIOnState.startTime;
            builder.endTime = amIOnState.endTime;
            builder.attempts = amIOnState.attempts;
            builder.result = amIOnState.result;
            builder.reason = amIOnState.method;
            amIOn = new AmIOnRecord(builder);
        }
        return amIOn;
    }


    //-------------------------- ASSOCIATION RECORD ------------------------------------------

    public static AssociationRecord buildAssociationRecord (RecordContext.AssociationState state) {

        AssociationRecord.AssociationRecordBuilder builder =
                (AssociationRecord.AssociationRecordBuilder)RecordUtils.createRecord(5);

        AssociationRecord assocRecord = null;

        if (builder != null) {
            builder.startTime = state.startTime;
            builder.endTime = state.dhcpAcquiredTime;
            builder.ips = state.dhcpRecord;
            builder.responseCode = state.status;
            builder.signalStrength = (int) state.frequency;
            assocRecord = new AssociationRecord(builder);
        }
        else
            Logger2.error(TAG, "assoc builder cannot be null");

        return assocRecord;
    }


    //-------------------------- AUTHRECORD ------------------------------------------

    public static AuthRecord buildAuthRecord (RecordContext.AuthState authState, Accumulator root) {

        // Kind 9 builder; it is checked only at the end, so the attempt loop still runs and
        // updates authState even when the builder is null.
        AuthRecord.AuthRecordBuilder builder =
                (AuthRecord.AuthRecordBuilder)RecordUtils.createRecord(9);

        String methodName; // authentication module
        String value;

        Accumulator authentication;
        Accumulator authAttempt;
        AuthAttemptRecord authAttemptRecord;
        Accumulator fhis2Info;

        List<AccumulatorNode> children; // login attempts
        int cntChild;

        // endTime starts as now and is replaced only by an attempt's ConnectionEndTimeMillis, so
        // an attempt without one reuses the previous attempt's value; for example, attempt A ends
        // at 5000 and attempt B has no value, so B and the auth record both end at 5000.
        long startTime = 0;
        long endTime = System.currentTimeMillis();
        int result;
        int statusCode;
        String sessionId;
        int gisRedirectCount = 0;
        List<CurationRecord> curationRecords;
        ActionRecord actionRecord;
        String blob; // action record blob
        String blobId; // action record blob id
        String dsLoginSequence;

        authAttemptRecord = null;
        // Clearing here means a null root still gives an empty attempt list rather than null.
        authState.authAttempts = new ArrayList<>();

        // With a null root, the record holds only the caller's state fields, no attempts, and an
        // end time of now.
        if (root != null) {

            authentication = root.getAccumulator("Authentication");

            // The top-level connectionStatus is only an initial value; each attempt's own
            // connectionStatus overwrites authState.result, so the last attempt decides the
            // result. The top-level status code is not overwritten.
            result = NumberParser.getInteger(root.getValue("connectionStatus"));
            authState.result = result;

            statusCode =
                    NumberParser.getInteger(root.getValue("connectionStatusCode"));
            authState.statusCode = statusCode;

            value = root.getValue("loginStartTimeMillis");
            // Without a value, loginStartTime keeps the time the AuthState was created.
            if (!StringUtils.isNullOrEmpty(value)) {
                authState.loginStartTime = NumberParser.getLong(value);
            }

            // there is auth attempt
            if (authentication != null) {

                // Each child of the Authentication node is one login attempt; the cast below means
                // every child must be an Accumulator or a ClassCastException ends the build.
                children = authentication.children;

                // go through auth attempts
                for (cntChild = 0; cntChild < children.size(); cntChild++) {

                    authAttempt = (Accumulator) children.get(cntChild);

                    AuthAttemptRecord.AuthAttemptRecordBuilder attemptBuilder =
                            (AuthAttemptRecord.AuthAttemptRecordBuilder)RecordUtils.createRecord(10);

                    value = authAttempt.getValue("loginStartTimeMillis");
                    startTime = NumberParser.getLong(value);

                    methodName = authAttempt.getValue("authMethod");
                    // The raw authMethod is turned into a label; when the label is "8021x" the
                    // attempt's accessProcedure value is reported instead.
                    methodName = ReportUtils.getAccessTypeLabel(methodName);

                    if (methodName.equals("8021x")) {
                        methodName = authAttempt.getValue("accessProcedure");
                    }

                    authState.result = NumberParser.getInteger(authAttempt.getValue("connectionStatus"));

                    // an override status code takes precedence over the reported one
                    value = authAttempt.getValue("ConnectionStatusCodeOverride");
                    // The plain status code is used only when the override is null or empty.
                    if (StringUtils.isNullOrEmpty(value)) {
                        value = authAttempt.getValue("connectionStatusCode");
                    }

                    statusCode = NumberParser.getInteger(value);
                    sessionId = authAttempt.getValue("sessionId");

                    value = authAttempt.getValue("ConnectionEndTimeMillis");
                    if (!StringUtils.isNullOrEmpty(value)) {
                        endTime = (Long)NumberParser.getLong(value);
                    }

                    dsLoginSequence = authAttempt.getValue("dsLoginSequence");

                    value = authAttempt.getValue("GISRedirectCount");

                    // A missing or empty GISRedirectCount counts as 1; "3" gives 3. Both branches
                    // assign, so the value never carries over from the previous attempt.
                    if (!StringUtils.isNullOrEmpty(value)) {
                        gisRedirectCount = NumberParser.getInteger(value);
                    }
                    else {
                        // no redirect count means just 1
                        gisRedirectCount = 1;
                    }

                    attemptBuilder.startTime = startTime;
                    attemptBuilder.endTime = endTime;

                    // fhis2LoginInfo is optional; without it the attempt gets no curations, frames
                    // or page sources from this block.
                    fhis2Info = authAttempt.getAccumulator("fhis2LoginInfo");
                    curationRecords = new LinkedList<>();

                    if (fhis2Info != null) {
                        List<CurationRecord> zipActionRecords = new LinkedList<>();
                        CurationRecord.CurationRecordBuilder curationRecordBuilder;
                        List<Accumulator> fhis2Children = fhis2Info.getAllAccumulators("fhis2Attempt");

                        if (fhis2Children != null) {

                            for (Accumulator fhis2Attempt : fhis2Children) {

                                // Curation builders are created directly, not through
                                // RecordUtils.createRecord.
                                curationRecordBuilder = new CurationRecord.CurationRecordBuilder();
                                blob = fhis2Attempt.getValue("blob");
                                blobId = fhis2Attempt.getValue("blobID");

                                value = fhis2Attempt.getValue("errorCode");
                                // The attempt's errorCode is sent as the curation's score.
                                curationRecordBuilder.score = NumberParser.getInteger(value);

                                // A non-empty blob is parsed as a JSON array into an ActionRecord
                                // of type "js"; malformed JSON is logged, the block stays unset,
                                // and the curation is still added.
                                if (!StringUtils.isNullOrEmpty(blob)) {

                                    try {
                                        // create action from blob
                                        ActionRecord.ActionRecordBuilder actionRecordBuilder =
                                                new ActionRecord.ActionRecordBuilder();
                                        actionRecordBuilder.actionType = "js";
                                        actionRecordBuilder.actions = new JSONArray(blob);
                                        actionRecord = new ActionRecord(actionRecordBuilder, null);
                                        curationRecordBuilder.block = actionRecord;
                                    } catch (JSONException e) {
                                        Logger2.error(TAG, e.getMessage());
                                    }
                                }

                                // A missing or non-numeric blobID is logged and leaves the
                                // builder's blob id as it is, so the build goes on.
                                try {
                                    double blobIdNum = Double.parseDouble(blobId);
                                    curationRecordBuilder.blbId = blobIdNum;
                                } catch (NumberFormatException | NullPointerException e) {
                                    Logger2.error(TAG, "invalid blob id");
                                }
                                // One curation record is added per fhis2Attempt, whether or not
                                // its blob or blob id parsed.
                                zipActionRecords.add(new CurationRecord(curationRecordBuilder));
                            }
                        }

                        // add curation records of the attempts
                        curationRecords.addAll(zipActionRecords);

                        // Each form and each page is gzip-compressed, Base64 encoded without line
                        // breaks, and appended in the order getAllValues returns them.
                        List<String> forms = fhis2Info.getAllValues("forms");
                        List<String> pages = fhis2Info.getAllValues("pages");

                        // add forms to auth attempt
                        // compress the forms
                        String zippedSrc;
                        if (forms != null) {
                            for (String form : forms) {
                                byte[] zip = ClientUtil.gzipCompress(form);
                                // encode to base64
                                zippedSrc = Base64.encodeToString(zip, Base64.NO_WRAP);
                                attemptBuilder.frames.add(zippedSrc);
                            }
                        }

                        // add pages to auth attempt
                        if (pages != null) {
                            for (String page : pages) {
                                byte[] zip = ClientUtil.gzipCompress(page);
                                // encode to base64
                                zippedSrc = Base64.encodeToString(zip, Base64.NO_WRAP);
                                attemptBuilder.pageSources.add(zippedSrc);
                            }
                        }
                    }

                    attemptBuilder.action = methodName;
                    attemptBuilder.statusCode = statusCode;
                    attemptBuilder.userSessionId = sessionId;
                    attemptBuilder.numberRetries = gisRedirectCount;
                    // Each attempt carries its own connectionStatus, which was just written to
                    // authState.result.
                    attemptBuilder.result = authState.result;
                    attemptBuilder.deviceSessionId = dsLoginSequence;

                    // The curation list is set only when non-empty, so an attempt without
                    // curations keeps the builder's default.
                    if (curationRecords.size() > 0) {
                        attemptBuilder.curations = curationRecords;
                    }

                    authAttemptRecord = new AuthAttemptRecord(attemptBuilder);
                    authState.authAttempts.add(authAttemptRecord);
                }
            }
        }

        AuthRecord authRecord = null;

        // A null builder gives a null AuthRecord, with no log entry, even though the attempts were
        // built and stored in authState.
        if (builder != null) {
            builder.startTime = authState.loginStartTime;
            builder.endTime = endTime; // this is set in the attempt loop
            builder.association = authState.associationRecord;
            builder.amIOn = authState.amIOnRecord;
            builder.authAttempts = authState.authAttempts;
            builder.result = authState.result;
            builder.firstIn = authState.flightInfoRecord;
            builder.statusCode = authState.statusCode;
            builder.flags = authState.inheritSource;
            authRecord = new AuthRecord(builder);
        }

        return authRecord;
    }


    //---------------------------- CDMA ---------------------------------------------


    public static CdmaRecord buildCdmaRecord (CdmaRecord.CdmaRecordBuilder builder, CdmaInfo info) {

        // The caller supplies the builder; a null builder is logged and null is returned, while
        // info is dereferenced without a check.
        CdmaRecord record = null;

        if (builder != null) {
            builder.timestamp = info.timestamp;
            builder.identity = info.identity;
            builder.cdmaSignal = info.signal;

            record = new CdmaRecord(builder);
        }
        else
            Logger2.error(TAG, "builder cannot be null");

        return record;
    }

    //-------------------------- DEVICE RECORD ------------------------------------------

    public static DeviceRecord buildDeviceRecord (DeviceRecord.DeviceRecordBuilder builder, DeviceInfo info) {

        DeviceRecord record = null;

        if (builder != null) {
            // The timestamp is the time of this call, not a time taken from info.
            builder.timestamp = System.currentTimeMillis();
            builder.installId = info.deviceId;
            builder.appName = info.productName;
            builder.packageName = info.packageName;
            builder.packageVersion = info.productVersion;
            builder.language = info.locale;
            builder.osVersion = info.osVersion;
            builder.manufacturer = info.manufacturer;
            builder.mediationLayer = info.model;
            builder.sdkVersion = info.sdkVersion;
            builder.platformId = info.profileId;
            builder.platformVersion = info.profileVersion;
            builder.parentPackageId = info.preferenceProfileId;
            builder.parentPackageVersion = info.preferenceProfileVersion;
            builder.parentPackageName = info.preferenceProfileName;
            builder.parentPackageType = info.preferenceProfileMode;
            builder.addMobileCarrierNumber(info.simOperator);
            builder.lookupPeriod = info.locationPermission;
            builder.wifiBandOrder = info.batteryOptimization;
            builder.deviceSuid = info.deviceUuid;

            // This record is made with builder.build(), while the other builders here are passed
            // to the record's constructor.
            record = builder.build();
        }
        else
            Logger2.error(TAG, "builder cannot be null");

        return record;
    }


    //---------------------------- GSM 2 ---------------------------------------------


    public static GsmRecord2 buildGSMRecord (GsmRecord2.GsmRecordBuilder builder, GsmInfo info) {

        // The caller supplies the builder; info is not null-checked.
        GsmRecord2 record = null;

        if (builder != null) {
            builder.timestamp = info.timestamp;
            builder.cellIdentity = info.identity;
            builder.signal = info.signal;

            record = new GsmRecord2(builder);
        }
        else
            Logger2.error(TAG, "builder cannot be null");

        return record;
    }


    //---------------------------- LTE ---------------------------------------------

    public static GsmRecord buildLteRecord (GsmRecord.GsmRecordBuilder builder, LteInfo info) {

        // LTE data is put into a GsmRecord rather than a type of its own.
        GsmRecord record = null;

        if (builder != null) {
            builder.timestamp = info.timestamp;
            builder.identityRecord = info.identity;
            builder.signalRecord = info.signal;

            record = new GsmRecord(builder);
        }
        else
            Logger2.error(TAG, "builder cannot be null");

        return record;
    }

    //--------------------------- NETWORK RECORD ---------------------------------------

    public static NetworkRecord buildNetworkRecord(WiFiNetwork wifiNetwork, Accumulator network) {

        // Kind 7 builder; wifiNetwork is dereferenced without a check, while network may be null.
        NetworkRecord.NetworkRecordBuilder builder =
                (NetworkRecord.NetworkRecordBuilder)RecordUtils.createRecord(7);

        String speed;
        String frequency;
        String authMethod;

        NetworkRecord record = null;

        if (builder != null) {
            speed = getLinkSpeed(network);

            if (network != null) {
                // A value such as "2437MHz" becomes "2437:MHz"; "2437 MHz" becomes "2437 :MHz",
                // because the text before the unit is kept as it is. A value without "MHz" is kept
                // unchanged.
                frequency = network.getValue("frequency");

                if (frequency != null) {
                    int freqIdx = frequency.indexOf("MHz");

                    if (freqIdx != -1) {
                        frequency = frequency.substring(0, freqIdx) + ":MHz";
                    }
                }
            }
            else {
                frequency = null;
            }

            // Falls back to the scan frequency formatted by ReportUtils.getFrequency when there is
            // no accumulator or it has no frequency.
            if (frequency == null) {
                frequency = ReportUtils.getFrequency(wifiNetwork.frequency);
            }

            // The auth label comes from the network's best configured record, and is "Other" when
            // it has none.
            app.config.NetworkRecord bestNwRecord = wifiNetwork.getBestNwRecord();
            if (bestNwRecord != null) {
                authMethod = getAuthMethodFromNwRecord(bestNwRecord);
            }
            else {
                authMethod = "Other";
            }

            builder.ssid = wifiNetwork.ssid;
            builder.bssid = wifiNetwork.bssid;
            builder.securityType = wifiNetwork.capabilities;
            builder.frequencyChannel = frequency;
            // signalLevel is sent as signalTime and failureReason as connectionRank.
            builder.signalTime = wifiNetwork.signalLevel;
            builder.localSubnet = speed;  // set link speed
            builder.connectionRank = wifiNetwork.failureReason;
            builder.authType = authMethod;

            record = new NetworkRecord(builder);
        }
        else
            Logger2.error(TAG, "builder cannot be null");

        return record;
    }


    // return list of network records, one per access point of the given networks
    public static List<NetworkRecord> buildNetworkRecordList(List<WiFiNetwork> wiFiNetworkList) {
        // Builds one record per access point, not per network, so ssid, capabilities, auth label
        // and failureReason repeat across the access points of a network. An empty input list
        // gives an empty result.
        List<NetworkRecord> recordList = new ArrayList<>();
        NetworkRecord record;

        for (WiFiNetwork wifiNetwork: wiFiNetworkList) {

            Collection<WiFiNetwork.AccessPoint> allAps = wifiNetwork.getAccessPointList();
            for (WiFiNetwork.AccessPoint ap  : allAps) {

                String bssid = ap.bssid;
                int signal = ap.signalStrength;
                double frequency = ap.frequency;

                NetworkRecord.NetworkRecordBuilder builder =
                        (NetworkRecord.NetworkRecordBuilder)RecordUtils.createRecord(7);

                String speed;
                String authMethod;
                String frequencyStr;

                record = null;

                if (builder != null) {
                    // getLinkSpeed(null) always returns null, so localSubnet is null for every
                    // access-point record.
                    speed = getLinkSpeed(null);

                    // The frequency here is the access point's own numeric value, formatted by
                    // ReportUtils.getFrequency.
                    frequencyStr = ReportUtils.getFrequency(frequency);

                    app.config.NetworkRecord bestNwRecord = wifiNetwork.getBestNwRecord();
                    if (bestNwRecord != null) {
                        authMethod = getAuthMethodFromNwRecord(bestNwRecord);
                    }
                    else {
                        authMethod = "Other";
                    }

                    builder.ssid = wifiNetwork.ssid;
                    builder.bssid = bssid;
                    builder.securityType = wifiNetwork.capabilities;
                    builder.frequencyChannel = frequencyStr;
                    builder.signalTime = signal;
                            builder.localSubnet = speed;  // set link speed
                    builder.connectionRank = wifiNetwork.failureReason;
                    builder.authType = authMethod;

                    record = new NetworkRecord(builder);
                }
                else
                    Logger2.error(TAG, "builder cannot be null");

                // The record is added even when the builder was null, so the list can hold nulls
                // and its size always equals the number of access points.
                recordList.add(record);
            }
        }

        return recordList;
    }


    //------------------------------ NETWORKLIST RECORD --------------------------------------------


    public static NetworkRecordList buildScanListRecord (List<NetworkRecord> networks) {

        // Kind 13 builder; the list is stored as given.
        NetworkRecordList.NetworkRecordListBuilder builder =
                (NetworkRecordList.NetworkRecordListBuilder)RecordUtils.createRecord(13);

        NetworkRecordList record = null;

        if (builder != null) {
            builder.networkRecords = networks;
            record = new NetworkRecordList(builder);
        }
        else
            Logger2.error(TAG, "builder cannot be null");

        return record;
    }


    //------------------------------ SCAN RECORD --------------------------------------------

    public static ScanRecord buildScanRecord (NetworkRecordList list,
          GeoRecord gpsRecord, MobileRecord mobileRecord, ActivityRecognitionRecord activity) {

        ScanRecord.ScanRecordBuilder builder =
                (ScanRecord.ScanRecordBuilder)RecordUtils.createRecord(12);

        ScanRecord record = null;

        if (builder != null) {
            // The scan timestamp is the time of this call.
            builder.timestamp = System.currentTimeMillis();
            builder.scanList = list;
            builder.gps = gpsRecord;
            builder.mobile = mobileRecord;
            builder.activity = activity;
            record = new ScanRecord(builder);
        }
        else
            Logger2.error(TAG, "builder cannot be null");

        return record;
    }

    //---------------------------- WCDMA ---------------------------------------------


    public static WcdmaRecord buildWcdmaRecord (WcdmaRecord.WcdmaRecordBuilder builder, WcdmaInfo info) {

        // The caller supplies the builder; info is not null-checked.
        WcdmaRecord record = null;

        if (builder != null) {
            builder.timestamp = info.timestamp;
            builder.identity = info.identity;
            builder.signal = info.signal;

            record = new WcdmaRecord(builder);
        }
        else
            Logger2.error(TAG, "builder cannot be null");

        return record;
    }


    //------------------------------------------------------------------------------------------------

    public static String getAuthMethodFromNwRecord(final app.config.NetworkRecord record) {

        // Prefers oldAuthMethod and falls back to authMethod when it is null or empty, then turns
        // the result into a report label; record must not be null.
        String oldMeth = record.oldAuthMethod;
        String meth = record.authMethod;

        if (StringUtils.isNullOrEmpty(oldMeth)) {
            oldMeth = meth;
        }

        return ReportUtils.getAccessTypeLabel(oldMeth);
    }

    // return list of network records for all networks known to the network service
    public static List<NetworkRecord> getNetworkRecordList (Context context) {

        // Uses the shared NetworkService instance and turns every network in its collection into
        // per-access-point records.
        NetworkService server = NetworkService.getInstance(context);

        // all available networks around the device
        List<WiFiNetwork> wiFiNetworkList = server.getNetworkCollection().getAllNetworks();

        // build record list
        return buildNetworkRecordList(wiFiNetworkList);
    }


    /**
     * Get the DHCP information from the latest log of telemetry data
     * @param telemetryMsgs the latest telemetry data log
     */
    public static IpStackRecord buildDhcpRecord(Accumulator telemetryMsgs, boolean isWiFi) {

        // Kind 6 builder; null is returned, without logging, when the builder is missing, there
        // are no DHCPInfo entries, or every entry is null.
        IpStackRecord.IpStackRecordBuilder ipsBuilder =
                (IpStackRecord.IpStackRecordBuilder)RecordUtils.createRecord(6);

        IpStackRecord ipStackRecord = null;

        if (ipsBuilder != null) {
            // most recent DHCP info
            List<Accumulator> allEntries = telemetryMsgs.getAllAccumulators("DHCPInfo");

            if (allEntries != null) {
                Accumulator entry;

                // Each non-null entry overwrites the builder fields and builds a new record, so
                // the record returned comes from the last non-null entry in list order;
                // telemetryMsgs must not be null.
                for (int i = 0; i < allEntries.size(); i++) {
                    entry = allEntries.get(i);
                    if (entry != null) {

                        ipsBuilder.dns1 = entry.getValue("DNS1");
                        ipsBuilder.dns2 = entry.getValue("DNS2");

                        // ipAddress is set only for WiFi; for other links it keeps the builder's
                        // value.
                        if (isWiFi) {
                            ipsBuilder.ipAddress = entry.getValue("NIC");
                        }

                        ipsBuilder.gateway = entry.getValue("Gateway");

                        ipStackRecord = new IpStackRecord(ipsBuilder);
                    }
                }
            }
        }
        return ipStackRecord;
    }


    public static VpnRecord buildConnectionRecord(WifiInfo2 info) {
        VpnRecord record;
        // The builder is used without a null check.
        VpnRecord.VpnRecordBuilder builder =
                (VpnRecord.VpnRecordBuilder)RecordUtils.createRecord(34);

        // vpnName goes to name, host to hostname, provider to provider and source to cipherSuite.
        builder.name = info.vpnName;
        builder.hostname = info.host;
        builder.provider = info.provider;
        builder.cipherSuite = info.source;
        // The connection status is sent as 1 or 0.
        builder.vpnStatus = info.connectionStatus ? 1 : 0;
        // description is sent as routes, cpuCount as dataRate, bandwidth as rxBytes and
        // networkLoad as txBytes.
        builder.routes = info.description;
        builder.dataRate = info.cpuCount;
        builder.rxBytes = info.bandwidth;
        builder.txBytes = info.networkLoad;
        builder.startTime = info.startTime;
        builder.endTime = info.endTime;
        // The VpnRecord constructor takes a second argument, which is passed as null here.
        record = new VpnRecord(builder, null);

        return record;
    }


    /**
     * Kind 33 builder, used unchecked; reads the WiFi counter's current totals without updating or
     * resetting it, and sets no start or end times.
     */
    public static WiFiUsageRecord buildTrafficRecord(TrafficCounters counters) {

        WiFiUsageRecord.WiFiUsageRecordBuilder builder =
                (WiFiUsageRecord.WiFiUsageRecordBuilder)RecordUtils.createRecord(33);

        builder.rxBytes = counters.wifiCounter.getBytesRx();
        builder.txBytes = counters.wifiCounter.getBytesTx();
        return new WiFiUsageRecord(builder);
    }

    /**
     * Returns the accumulator's linkSpeed with the unit marked by a colon, for example "54Mbps"
     * becomes "54:Mbps"; a value without "Mbps" is returned unchanged, and a null network gives
     * null.
     */
    public static String getLinkSpeed (Accumulator network) {
        String speed;

        if (network != null) {

            speed = network.getValue("linkSpeed");
            if (speed != null) {
                int speedIdx = speed.indexOf("Mbps");
                if (speedIdx != -1) {
                    speed = speed.substring(0, speedIdx) + ":Mbps";
                }
            }
        }
        else
            speed = null;

        return speed;
    }

    /**
     * A null network gives an empty string; otherwise the raw connectionStatusCode value is
     * returned unparsed.
     */
    public static String getConnStatusCode (Accumulator network) {
        String code;

        if (network != null) {
            code = network.getValue("connectionStatusCode");
        }
        else
            code = "";

        return code;
    }
}
