/*
 * Turns the phone's current cell information into a MobileRecord telemetry object. getMobileRecord
 * checks for a telephony manager, a SIM operator and location permission, registers one shared
 * phone-state listener, and passes either its cached cell list or
 * TelephonyManager.getAllCellInfo() to parseCellInfos. That method keeps registered cells, sorts
 * them by radio type, fills an identity and a signal builder for each, and wraps both with a
 * timestamp through RecordContextBuilder. assembleMobileRecord then adds roaming, carrier and
 * radio technology to the four per-type lists. All builders are created once in the constructor
 * and reused for every cell and call.
 */
package app.demeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.permission.PermissionManager;
import net.zallalio.MdsUtil;

import telemetry.records.CdmaIdentityRecord;
import telemetry.records.CdmaRecord;
import telemetry.records.CdmaSignalRecord;
import telemetry.records.CellIdentityRecord;
import telemetry.records.GsmIdentityRecord;
import telemetry.records.GsmRecord;
import telemetry.records.GsmRecord2;
import telemetry.records.GsmSignalRecord;
import telemetry.records.LteIdentityRecord;
import telemetry.records.LteSignalRecord;
import telemetry.records.MobileRecord;
import telemetry.records.SignalRecord;
import telemetry.records.WcdmaRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * This class helps create telemetry records for mobile connection
 */
public class MobileRecordHelper {
    /**
     * Tag for this class's own log lines; the missing-builder errors are logged under
     * RecordContextBuilder.TAG instead.
     */
    public static String TAG = "OM.MobileRecordHelper";
    public Context context;
    /**
     * Stays null below API 18, and then getMobileRecord and assembleMobileRecord both return null.
     */
    public TelephonyManager telephonyManager = null;
    /**
     * Static, so the first getMobileRecord call on any instance registers it, and every later
     * instance reads this same listener's cellInfoList and signalStrength.
     */
    public static CustomPhoneStateListener cellListener;
    /**
     * Identity builders, one per radio type, set in the constructor; when one is null the matching
     * build method logs an error and returns null instead of throwing.
     */
    public GsmIdentityRecord.GsmIdentityRecordBuilder gsmIdentityBuilder;
    public LteIdentityRecord.LteIdentityRecordBuilder lteIdentityBuilder;
    public CellIdentityRecord.CellIdentityRecordBuilder wcdmaIdentityBuilder;
    public CdmaIdentityRecord.CdmaIdentityRecordBuilder cdmaIdentityBuilder;


    /**
     * Signal builders; the GSM and WCDMA ones are filled inline in parseCellInfos, the LTE and
     * CDMA ones through buildLteSignal and buildCdmaSignal.
     */
    public GsmSignalRecord.GsmSignalRecordBuilder gsmSignalBuilder;
    public LteSignalRecord.LteSignalRecordBuilder lteSignalBuilder;
    public SignalRecord.SignalRecordBuilder wcdmaSignalBuilder;
    public CdmaSignalRecord.CdmaSignalRecordBuilder cdmaSignalBuilder;

    /**
     * Per-cell wrapper builders handed to RecordContextBuilder; the LTE wrapper has the GsmRecord
     * builder type, which is why parseCellInfos collects LTE results in a List of GsmRecord.
     */
    public GsmRecord2.GsmRecordBuilder gsmRecordBuilder;
    public GsmRecord.GsmRecordBuilder lteRecordBuilder;
    public WcdmaRecord.WcdmaRecordBuilder wcdmaRecordBuilder;
    public CdmaRecord.CdmaRecordBuilder cdmaRecordBuilder;
    /**
     * Top-level builder that assembleMobileRecord fills with the four per-type lists and the
     * network fields.
     */
    public MobileRecord.MobileRecordBuilder mobileRecordBuilder;
    /**
     * Reads CDMA and EVDO dBm and levels plus the CDMA Ec/Io from the cell's signal strength and
     * sets them on the shared CDMA signal builder, returning null with an error log when that
     * builder is missing.
     */
    public final CdmaSignalRecord buildCdmaSignal(CellSignalStrengthCdma info) {
        int signalRecord = info.getCdmaDbm();
        int evdo = info.getEvdoDbm();
        int cdmaLevel = info.getCdmaLevel();
        int evdoLevel = info.getEvdoLevel();
        int cdmaEcio = info.getCdmaEcio();
        int evdoSnr = info.getEvdoSnr();
        CdmaSignalRecord signalCdmaRecord = null;
        if(cdmaSignalBuilder != null){
            cdmaSignalBuilder.addSignalStrength(signalRecord);
            cdmaSignalBuilder.addEVSignalStrength(evdo);
            cdmaSignalBuilder.addSignalLevel(cdmaLevel);
            cdmaSignalBuilder.addEvSignalLevel(evdoLevel);
            cdmaSignalBuilder.addEvDBSignalLevel(cdmaEcio);
            signalCdmaRecord = cdmaSignalBuilder.build();
        }else{
            Logger2.error(RecordContextBuilder.TAG,"builder cannot be null");
        }
        return signalCdmaRecord;
    }
    /**
     * Copies cell id, area code, MCC and MNC from the GSM identity into gsmIdentityBuilder; every
     * call sets all four fields before build(), and a missing builder yields null with an error
     * log.
     */
    public GsmIdentityRecord createGSMIdentityRecord(CellIdentityGsm cellIdentityGsm) {
        int cid =  cellIdentityGsm.getCid();
        int lac = cellIdentityGsm.getLac();
        int mcc = cellIdentityGsm.getMcc();
        int mnc = cellIdentityGsm.getMnc();
        GsmIdentityRecord record = null;
        if(gsmIdentityBuilder != null){
            gsmIdentityBuilder.addCellId(cid);
            gsmIdentityBuilder.addAreaCode(lac);
            gsmIdentityBuilder.addCountryCode(mcc);
            gsmIdentityBuilder.addNetworkCode(mnc);
            record = gsmIdentityBuilder.build();
        }else{
            Logger2.error(RecordContextBuilder.TAG,"builder cannot be null");
        }
        return record;
    }

    /**
     * Returns null unless three checks pass, in this order: a telephony manager exists, the SIM
     * operator string is non-empty, and PermissionManager reports location permission.
     * getAllCellInfo needs location permission, which the third check establishes before the
     * lint-suppressed call is reached.
     */
    @SuppressLint("MissingPermission")
    public MobileRecord getMobileRecord(){
        if (telephonyManager == null) {
            return null;
        }

        if (StringUtils.isNullOrEmpty(this.telephonyManager.getSimOperator())) {
            return null;
        }

        PermissionManager permissionManager = PermissionManager.getInstance(context);
        if(!permissionManager.hasLocationPermission()) {
            return null;
        }


        // Registers for cell info, signal strength and cell location updates; the null test on the
        // static field keeps repeated calls from registering the listener again.
        if (cellListener == null) {
            cellListener = new CustomPhoneStateListener(context);
            telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_INFO |
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                    PhoneStateListener.LISTEN_CELL_LOCATION);
        }
        // Prefers the listener's cached cell list and queries the manager directly when that list
        // is null or empty. The listener's last SignalStrength is passed either way and may be
        // null, which buildLteSignal handles through its fallback branches.
        if (cellListener.cellInfoList != null && !cellListener.cellInfoList.isEmpty()) {
            return parseCellInfos(cellListener.cellInfoList, cellListener.signalStrength);
        } else {
            return parseCellInfos(telephonyManager.getAllCellInfo(), cellListener.signalStrength);
        }

    }
    /**
     * Copies the LTE identity fields into lteIdentityBuilder; returns null with an error log when
     * the builder is missing.
     */
    public final LteIdentityRecord buildLteIdentity(CellIdentityLte info) {
        LteIdentityRecord identityRecord = null;

        int cID =  info.getCi();
        int lac = info.getTac();
        int mcc = info.getMcc();
        int mnc = info.getMnc();
        int pci = info.getPci();
        int tac = info.getTac();
        // getEarfcn exists only from API 24, so on older devices the field is sent as
        // Integer.MAX_VALUE, the value Android uses for an unavailable cell field.
        int ear = Integer.MAX_VALUE;

        if (DeviceInfoUtil.getAndroidSdkVersion() >= 24) {
            ear = info.getEarfcn();
        }

        if(lteIdentityBuilder != null){
            lteIdentityBuilder.addCellId(cID);
            lteIdentityBuilder.addAreaCode(lac);
            lteIdentityBuilder.addCountryCode(mcc);
            lteIdentityBuilder.addNetworkCode(mnc);
            lteIdentityBuilder.addPhysicalCellId(pci);
            lteIdentityBuilder.addTrackingAreaCode(tac);
            lteIdentityBuilder.addEarfcn(ear);
            identityRecord = lteIdentityBuilder.build();
        }else{
            Logger2.error(RecordContextBuilder.TAG,"builder cannot be null");
        }

        return identityRecord;
    }
    /**
     * Copies base station, network and system ids and the raw integer latitude and longitude from
     * the CDMA identity into cdmaIdentityBuilder; a missing builder yields null with an error log.
     */
    public final CdmaIdentityRecord buildCdmaIdentity(CellIdentityCdma info) {
        int baseStationId = info.getBasestationId();
        int netwoekId = info.getNetworkId();
        int systemId = info.getSystemId();
        int latitude = info.getLatitude();
        int longitude = info.getLongitude();
        CdmaIdentityRecord iRecord = null;
        if(cdmaIdentityBuilder != null){
            cdmaIdentityBuilder.addBaseStationId(baseStationId);
            cdmaIdentityBuilder.addNetworkId(netwoekId);
            cdmaIdentityBuilder.addSystemId(systemId);
            cdmaIdentityBuilder.addLatitude(latitude);
            cdmaIdentityBuilder.addLongitude(longitude);
            iRecord = cdmaIdentityBuilder.build();
        }else{
            Logger2.error(RecordContextBuilder.TAG,"builder cannot be null");
        }
        return iRecord;
    }
    /**
     * Below API 29, reads values from SignalStrength.toString() split on single spaces. Token 8 is
     * the ninth field, used as dBm; tokens 9, 10 and 11 are RSRP, RSRQ and RSSNR. Each value comes
     * from its token only when the string has that many fields.
     */
    public final LteSignalRecord buildLteSignal(CellSignalStrengthLte info, SignalStrength strength) {
        // With a null strength, or from API 29 on, where the text is no longer a list of numbers,
        // "".split(" ") gives a one-element array, so every value takes its fallback branch.
        String[] parsedStrength = (strength != null && DeviceInfoUtil.getAndroidSdkVersion() < Build.VERSION_CODES.Q) ? strength.toString().split(" ") : "".split(" ");
        // Example: text of 12 tokens supplies all four values, while text of 10 tokens gives
        // signal strength and RSRP from text and takes RSRQ and RSSNR from the getters. A
        // non-numeric token makes Integer.valueOf throw NumberFormatException, which leaves this
        // method and makes parseCellInfos return null for the whole record.
        int sings_strength;
        if (parsedStrength.length >= 9) {
            sings_strength = Integer.valueOf(parsedStrength[8]);
        } else {
            // Without enough tokens, the per-cell dBm from CellSignalStrengthLte is used.
            sings_strength = info.getDbm();
        }
        int signalLevel = info.getLevel();
        int asuLevel = info.getAsuLevel();
        int rsrp;
        if (parsedStrength.length >= 10) {
            rsrp = Integer.valueOf(parsedStrength[9]);
        } else if (DeviceInfoUtil.getAndroidSdkVersion() >= 26) {
            rsrp = info.getRsrp();
        } else {
            rsrp = 0;
        }

        int rsrq;
        if (parsedStrength.length >= 11) {
            rsrq = Integer.valueOf(parsedStrength[10]);
        } else if (DeviceInfoUtil.getAndroidSdkVersion() >= 26) {
            rsrq = info.getRsrq();
        } else {
            rsrq = Integer.MAX_VALUE;
        }

        int rssnr;
        if (parsedStrength.length >= 12) {
            rssnr = Integer.valueOf(parsedStrength[11]);
        } else if (DeviceInfoUtil.getAndroidSdkVersion() >= 26) {
            rssnr = info.getRssnr();
        } else {
            rssnr = Integer.MAX_VALUE;
        }
        // Logged for every LTE cell before the builder check, so the chosen values appear even
        // when no record is built.
        String record = String.format("SignalStrength %d,   Rsrp %d, Rsrq %d, Rssnr %d",
                sings_strength,
                rsrp,
                rsrq,
                rssnr);
        Logger2.info(TAG, record);
        LteSignalRecord signalRecord = null;
        if(lteSignalBuilder!=null){
            lteSignalBuilder.addSignalLevel(signalLevel);
            lteSignalBuilder.addAsuSignalLevel(asuLevel);
            lteSignalBuilder.addSignalStrength(sings_strength);
            lteSignalBuilder.addRsrpLevel(rsrp);
            lteSignalBuilder.addRsrqLevel(rsrq);
            lteSignalBuilder.addRssnrLevel(rssnr);
            signalRecord = lteSignalBuilder.build();
        }else{
            Logger2.error(RecordContextBuilder.TAG,"builder cannot be null");
        }
        return signalRecord;
    }

    /**
     * Builds the top-level record only when telephonyManager exists; otherwise returns null even
     * with filled lists. The lists are passed as given, so empty ones are included.
     */
    public final MobileRecord assembleMobileRecord(List<GsmRecord2> gsmRecords, List<GsmRecord> lteRecords, List<WcdmaRecord> wcdmaRecords, List<CdmaRecord> cdmaRecords) {
        MobileRecord mobileRecord = null;
        if (telephonyManager != null) {
            // Roaming is encoded as 1 when the network reports roaming and 0 otherwise.
            int roaming = telephonyManager.isNetworkRoaming()?1:0;
            String netoprator = this.telephonyManager.getNetworkOperator();
            String carrierNumer = null;
            // The carrier number is the trimmed network operator string and stays null when that
            // string is null or empty.
            if(!StringUtils.isNullOrEmpty(netoprator)){
                carrierNumer = netoprator.trim();
            }
            String radioTechnology = MdsUtil.getDetailedNetworkClass(context);
            if(mobileRecordBuilder != null){
                mobileRecordBuilder.addRoamingValue(roaming);
                mobileRecordBuilder.addRadioTechnology(radioTechnology);
                mobileRecordBuilder.addMobileCarrierNumber(carrierNumer);
                mobileRecordBuilder.addGsmRecords(gsmRecords);
                mobileRecordBuilder.addLteRecords(lteRecords);
                mobileRecordBuilder.addWcdmaRecords(wcdmaRecords);
                mobileRecordBuilder.addCdmaRecords(cdmaRecords);
                mobileRecord = mobileRecordBuilder.build();
            }else{
                Logger2.error(RecordContextBuilder.TAG,"builder cannot be null");
            }

        }
        return mobileRecord;
    }

    /**
     * Copies the WCDMA identity into wcdmaIdentityBuilder, with the primary scrambling code from
     * getPsc as the scrambling code; a missing builder yields null with an error log.
     */
    public final CellIdentityRecord buildWcdmaIdentity(CellIdentityWcdma info) {
        CellIdentityRecord record = null;
        int cid = info.getCid();
        int lac = info.getLac();
        int mcc = info.getMcc();
        int mnc = info.getMnc();
        int sc = info.getPsc();
        if(wcdmaIdentityBuilder != null){
            wcdmaIdentityBuilder.addCellId(cid);
            wcdmaIdentityBuilder.addAreaCode(lac);
            wcdmaIdentityBuilder.addCountryCode(mcc);
            wcdmaIdentityBuilder.addNetworkCode(mnc);
            wcdmaIdentityBuilder.addPhysicalCellId(0);//There is no option for pci
            wcdmaIdentityBuilder.addScramblingCode(sc);
            record = wcdmaIdentityBuilder.build();
        }else{
            Logger2.error(RecordContextBuilder.TAG,"builder cannot be null");
        }

        return record;
    }

    /**
     * Only registered cells become records, and cell types other than the four checked are
     * skipped. Example: one registered LTE cell and one unregistered GSM cell give an LTE list of
     * one and three empty lists. Any exception while building aborts everything: the catch logs
     * the message and null is returned, not a partial record.
     */
    public final MobileRecord parseCellInfos(List<CellInfo> cellInfo, SignalStrength signalStrength) {
        MobileRecord mobileRecord = null;

        try {
            //Since there may be multiple cell info for each of the 4
            //cell type, lets try to aggergate them
            List<GsmRecord2> gsmRecords = new ArrayList<>();
            List<GsmRecord> lteRecords = new ArrayList<>();
            List<WcdmaRecord> wcdmaRecords = new ArrayList<>();
            List<CdmaRecord> cdamRecords = new ArrayList<>();

            // A null list is only logged; the record is still assembled with four empty lists as
            // long as telephonyManager is set.
            if (cellInfo != null) {
                for (CellInfo info : cellInfo) {
                    boolean registered = info.isRegistered();
                    long timestamp = info.getTimeStamp();

                    // Entries the device is not registered to are dropped before any builder is
                    // touched.
                    if (!registered) {
                        continue;
                    }

                    if (info instanceof CellInfoGsm) {
                        CellIdentityGsm identity = ((CellInfoGsm) info).getCellIdentity();
                        CellSignalStrength signal = ((CellInfoGsm) info).getCellSignalStrength();

                        GsmIdentityRecord identityRecord = createGSMIdentityRecord(identity);

                        // GSM signal carries only dBm, level and ASU; a missing builder leaves the
                        // signal null, but the wrapper record is still built and added.
                        int signalStrengthDbm = signal.getDbm();
                        int level = signal.getLevel();
                        int asu = signal.getAsuLevel();
                        GsmSignalRecord signalRecord = null;
                        if(gsmSignalBuilder != null){
                            gsmSignalBuilder.addSignalLevel(level);
                            gsmSignalBuilder.addAsuSignalLevel(asu);
                            gsmSignalBuilder.addSignalStrength(signalStrengthDbm);
                            signalRecord = gsmSignalBuilder.build();
                        }else{
                            Logger2.error(RecordContextBuilder.TAG,"builder cannot be null");
                        }
                        RecordContextBuilder.GsmInfo gsmInfo = new RecordContextBuilder.GsmInfo();
                        gsmInfo.timestamp = timestamp;
                        gsmInfo.identity = identityRecord;
                        gsmInfo.signal = signalRecord;
                        // The shared wrapper builder and the per-cell holder go to
                        // RecordContextBuilder; the result is added without a null check.
                        GsmRecord2 gsmRecord = RecordContextBuilder.buildGSMRecord(gsmRecordBuilder, gsmInfo);
                        gsmRecords.add(gsmRecord);
                    } else if (info instanceof CellInfoLte) {
                        CellIdentityLte lteIdentity = ((CellInfoLte) info).getCellIdentity();
                        CellSignalStrengthLte lteSignal = ((CellInfoLte) info).getCellSignalStrength();
                        LteIdentityRecord identityRecord = buildLteIdentity(lteIdentity);
                        // The shared SignalStrength lets LTE values come from its text form below
                        // API 29.
                        LteSignalRecord signalRecord = buildLteSignal(lteSignal, signalStrength);
                        RecordContextBuilder.LteInfo lteInfo = new RecordContextBuilder.LteInfo();
                        lteInfo.timestamp = timestamp;
                        lteInfo.identity = identityRecord;
                        lteInfo.signal = signalRecord;
                        GsmRecord lteRecord = RecordContextBuilder.buildLteRecord(lteRecordBuilder, lteInfo);
                        lteRecords.add(lteRecord);
                    }  else if (info instanceof CellInfoWcdma) {
                        CellIdentityWcdma wcdma = ((CellInfoWcdma) info).getCellIdentity();
                        CellSignalStrengthWcdma wcdmaSignal = ((CellInfoWcdma) info).getCellSignalStrength();
                        CellIdentityRecord identityRecord = buildWcdmaIdentity(wcdma);

                        // WCDMA signal uses the same three fields as GSM, with the same
                        // null-builder handling.
                        int signalStrengthBd = wcdmaSignal.getDbm();
                        int level = wcdmaSignal.getLevel();
                        int asu = wcdmaSignal.getAsuLevel();
                        SignalRecord signalRecord = null;
                        if(wcdmaSignalBuilder != null){
                        wcdmaSignalBuilder.addSignalLevel(level);
                        wcdmaSignalBuilder.addAsuSignalLevel(asu);
                        wcdmaSignalBuilder.addSignalStrength(signalStrengthBd);
                        signalRecord = wcdmaSignalBuilder.build();
                        }else{
                            Logger2.error(RecordContextBuilder.TAG,"builder cannot be null");
                        }
                        RecordContextBuilder.WcdmaInfo wcdmaInfo = new RecordContextBuilder.WcdmaInfo();
                        wcdmaInfo.timestamp = timestamp;
                        wcdmaInfo.identity = identityRecord;
                        wcdmaInfo.signal = signalRecord;
                        WcdmaRecord wcdmaRecord = RecordContextBuilder.buildWcdmaRecord(wcdmaRecordBuilder, wcdmaInfo);
                        wcdmaRecords.add(wcdmaRecord);
                    } else if (info instanceof CellInfoCdma) {
                        CellIdentityCdma cdma = ((CellInfoCdma) info).getCellIdentity();
                        CellSignalStrengthCdma cdmaSignal = ((CellInfoCdma) info).getCellSignalStrength();
                        CdmaIdentityRecord identityRecord = buildCdmaIdentity(cdma);
                        // CDMA identity and signal come from the helper methods, each returning
                        // null when its builder is missing.
                        CdmaSignalRecord signalRecord =buildCdmaSignal(cdmaSignal);
                        RecordContextBuilder.CdmaInfo cdmaInfo = new RecordContextBuilder.CdmaInfo();
                        cdmaInfo.timestamp = timestamp;
                        cdmaInfo.identity = identityRecord;
                        cdmaInfo.signal = signalRecord;
                        CdmaRecord cdmaRecord = RecordContextBuilder.buildCdmaRecord(cdmaRecordBuilder, cdmaInfo);
                        cdamRecords.add(cdmaRecord);
                    }
                }
            } else {
                Logger2.info(TAG, "no cell info");
            }

            // Runs even when every list is empty, so a MobileRecord can carry only the network
            // fields.
            mobileRecord = assembleMobileRecord(gsmRecords, lteRecords, wcdmaRecords, cdamRecords);

        } catch (Exception e) {
            Logger2.error(TAG, "Exception", e.getMessage());
        }

        return mobileRecord;
    }



    /**
     * Gets the telephony service only from API 18, then creates every builder through
     * RecordUtils.createRecord with a fixed code and casts it to the field's type. A returned
     * object of another type throws ClassCastException here; a null result leaves that field null,
     * so the matching build step later logs an error.
     */
    public MobileRecordHelper(Context context) {
        this.context = context;
        if (DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        gsmIdentityBuilder = (GsmIdentityRecord.GsmIdentityRecordBuilder)RecordUtils.createRecord(15);
        lteIdentityBuilder =  (LteIdentityRecord.LteIdentityRecordBuilder)RecordUtils.createRecord(19);
        wcdmaIdentityBuilder = (CellIdentityRecord.CellIdentityRecordBuilder) RecordUtils.createRecord(21);
        cdmaIdentityBuilder = (CdmaIdentityRecord.CdmaIdentityRecordBuilder) RecordUtils.createRecord(17);
        gsmSignalBuilder = (GsmSignalRecord.GsmSignalRecordBuilder) RecordUtils.createRecord(16);
        lteSignalBuilder = (LteSignalRecord.LteSignalRecordBuilder) RecordUtils.createRecord(20);
        wcdmaSignalBuilder = (SignalRecord.SignalRecordBuilder) RecordUtils.createRecord(22);
        cdmaSignalBuilder = (CdmaSignalRecord.CdmaSignalRecordBuilder)RecordUtils.createRecord(18);
        gsmRecordBuilder = (GsmRecord2.GsmRecordBuilder) RecordUtils.createRecord(23);
        lteRecordBuilder = (GsmRecord.GsmRecordBuilder) RecordUtils.createRecord(24);
        wcdmaRecordBuilder = (WcdmaRecord.WcdmaRecordBuilder)RecordUtils.createRecord(25);
        cdmaRecordBuilder = (CdmaRecord.CdmaRecordBuilder) RecordUtils.createRecord(26);
        mobileRecordBuilder = (MobileRecord.MobileRecordBuilder) RecordUtils.createRecord(27);
    }


}
