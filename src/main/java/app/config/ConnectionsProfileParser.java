/*
 * Parses a connections-profiler XML document, one event at a time, into a ProfilerSettings and two
 * lists of server URLs. processXml is called once per pull-parser event. Start tags create
 * application thresholds, score ranges, quality probes with their grades, server URLs and transfer
 * limits. End tags attach element text as test names and commit the probe being built. A Param
 * start tag opens currentParameter, each Grade start tag inside it adds a graded sample, and the
 * closing Grades tag appends it to the profile, so the document must keep this order. Durations
 * arrive as HH:mm:ss strings and are stored as milliseconds.
 */
package app.config;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import app.device.state.Logger2;
import app.device.state.NumberParser;
import app.device.state.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConnectionsProfileParser extends XmlConfigParser {
    public static final PolicyFileName tag = new PolicyFileName("ConnectionsProfiler", "XML");
    /**
     * Each array is an element path from the ConnectionsProfiler root, and processXml tests them
     * with isCurrentPath. Each occurrence of an Application, Range Value, Grade or Server element
     * adds one entry, so these elements may repeat.
     */
    public final String[] applicationsPath = {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Applications", "Application"};
    public final String[] downloadServersPath = {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "DownloadServers", "Server"};
    public final String[] fullTestPath = {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "FullTest"};
    public final String[] gradePath = {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Params", "Param", "Grades", "Grade"};
    public final String[] gradesPath = {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Params", "Param", "Grades"};
    public final String[] manualTestPath = {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "ManualTest"};
    public final String[] miniTestPath = {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "MiniTest"};
    public final String[] paramPath = {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Params", "Param"};
    public final String[] profilerPath = {"ConnectionsProfiler", "MonitorQuality"};
    public final String[] rangePath = {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Range", "Value"};
    public final String[] uploadServersPath = {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "UploadServers", "Server"};
    /**
     * Probe under construction: created on a Param start tag, filled by Grade start tags, and
     * appended to profile.parameters when the Grades element closes. It is null until the first
     * Param.
     */
    public QualityProbe currentParameter;
    /**
     * Result of the parse; nothing here removes from its lists, so one instance collects a single
     * document.
     */
    public ProfilerSettings profile;
    /**
     * Upload server URLs from UploadServers/Server elements, in document order; malformed ones are
     * logged and left out.
     */
    public ArrayList<URL> uploadUrls;
    /**
     * Download server URLs, filled the same way from DownloadServers/Server elements.
     */
    public ArrayList<URL> urls;

    /**
     * Unit of a Grade threshold, taken from its Unit attribute without regard to case.
     * MEGABITSPERSECOND, ms and PERCENT map to the three named units, and anything else maps to
     * NONE.
     */
    public enum MetricUnit {
        NONE,
        MEGABITSPERSEC,
        MILLISEC,
        PERCENT
    }

    /**
     * Application category from the Type attribute, matched case-insensitively against the
     * constant names, so "video" gives VIDEO and an unknown type gives NONE.
     */
    public enum TestType {
        NONE,
        EMAIL,
        WEBBROWSING,
        VOICE,
        VIDEO
    }

    /**
     * Mode handed to each TransferLimits: Manual, Mini and Full come from the matching HTTP test
     * elements.
     */
    public enum ProfileMode {
        Auto,
        Manual,
        Mini,
        Full
    }

    /**
     * Starts with no probe in progress and empty result containers.
     */
    public ConnectionsProfileParser() {
        this.currentParameter = null;
        this.profile = new ProfilerSettings();
        this.urls = new ArrayList<>();
        this.uploadUrls = new ArrayList<>();
    }

    /**
     * Turns an HH:mm:ss string into milliseconds, returning -1 on a ParseException or
     * IllegalArgumentException.
     */
    public final long parseDurationMillis(String value) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            // Parsing in UTC makes the epoch-based time equal the duration itself; in a local zone
            // the zone offset would shift the result.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // Example: "01:02:03" parses to 1970-01-01T01:02:03Z, whose getTime is 3,723,000.
                return simpleDateFormat.parse(value).getTime();
            } catch (ParseException e) {
                Logger2.e("OM.ConnectionProfiler", "Exception: ", e.getMessage());
                return -1;
            }
        } catch (IllegalArgumentException e2) {
            Logger2.i("OM.ConnectionProfiler", "IllegalArgumentException: ", e2.getMessage());
            return -1;
        }
    }

    /**
     * Builds limits for a Mini or Full test from MaxDownloadTime and MaxUploadTime. An absent or
     * empty attribute leaves -1, the same value a parse failure gives, so the two cannot be told
     * apart. No size attributes are read here.
     */
    public final TransferLimits readTransferLimits(XmlPullParser p, ProfileMode req) {
        long downloadMillis = -1L;
        String maxDownloadTime = p.getAttributeValue(null, "MaxDownloadTime");
        if (!StringUtils.isNullOrEmpty(maxDownloadTime)) {
            downloadMillis = parseDurationMillis(maxDownloadTime);
        }
        long uploadMillis = -1L;
        String maxUploadTime = p.getAttributeValue(null, "MaxUploadTime");
        if (!StringUtils.isNullOrEmpty(maxUploadTime)) {
            uploadMillis = parseDurationMillis(maxUploadTime);
        }
        return new TransferLimits(req, downloadMillis, uploadMillis);
    }

    /**
     * Scans profile.parameters in order and returns the first probe whose metric type equals the
     * argument, or null when none does. It only sees probes whose Grades element has already
     * closed.
     */
    public QualityProbe getParameter(QualityProbe.QualityType type) {
        Iterator it = this.profile.parameters.iterator();
        while (it.hasNext()) {
            QualityProbe item = (QualityProbe) it.next();
            if (type == item.metricType) {
                return item;
            }
        }
        return null;
    }

    /**
     * Maps a Param Type string to a QualityType by comparing it case-insensitively with the enum
     * names. "Latency" gives LATENCY, and an unrecognized string gives NONE. The string must not
     * be null.
     */
    private QualityProbe.QualityType mapMatrixInfo(String metric) {
        QualityProbe.QualityType result = QualityProbe.QualityType.NONE;
        String strDpiType_DOWNLOAD = QualityProbe.QualityType.DOWNLOAD.toString();
        String strDpiType_UPLOAD = QualityProbe.QualityType.UPLOAD.toString();
        String strDpiType_LATENCY = QualityProbe.QualityType.LATENCY.toString();
        String strDpiType_PACKETLOSS = QualityProbe.QualityType.PACKETLOSS.toString();
        if (metric.equalsIgnoreCase(strDpiType_DOWNLOAD)) {
            result = QualityProbe.QualityType.DOWNLOAD;
        } else if (metric.equalsIgnoreCase(strDpiType_UPLOAD)) {
            result = QualityProbe.QualityType.UPLOAD;
        } else if (metric.equalsIgnoreCase(strDpiType_LATENCY)) {
            result = QualityProbe.QualityType.LATENCY;
        } else if (metric.equalsIgnoreCase(strDpiType_PACKETLOSS)) {
            result = QualityProbe.QualityType.PACKETLOSS;
        }
        return result;
    }

    @Override
    public boolean processXml(XmlPullParser p) throws XmlPullParserException {
        // Attributes are read on the start tag and element text on the end tag.
        switch (p.getEventType()) {
            // Branches are tried in order and the first matching path wins; every start tag,
            // matched or not, returns true.
            case XmlPullParser.START_TAG:
                if (isCurrentPath(this.profilerPath)) {
                    "no".equalsIgnoreCase(p.getAttributeValue(null, "EnableManualTest"));
                } else if (isCurrentPath(this.applicationsPath)) {
                    // Application elements need a Type attribute, since its value is dereferenced
                    // below.
                    String at = p.getAttributeValue(null, "Type");
                    TestType ttype = TestType.NONE;
                    String strTestyType_EMAIL = TestType.EMAIL.toString();
                    String strTestyType_VIDEO = TestType.VIDEO.toString();
                    String strTestyType_VOICE = TestType.VOICE.toString();
                    String strTestyType_WEB = TestType.WEBBROWSING.toString();
                    if (at.equalsIgnoreCase(strTestyType_EMAIL)) {
                        ttype = TestType.EMAIL;
                    } else if (at.equalsIgnoreCase(strTestyType_VIDEO)) {
                        ttype = TestType.VIDEO;
                    } else if (at.equalsIgnoreCase(strTestyType_VOICE)) {
                        ttype = TestType.VOICE;
                    } else if (at.equalsIgnoreCase(strTestyType_WEB)) {
                        ttype = TestType.WEBBROWSING;
                    }
                    String maxlat = p.getAttributeValue(null, "MaxLatencyMS");
                    String minDown = p.getAttributeValue(null, "MinDownloadKilobitsPerSecond");
                    String minUp = p.getAttributeValue(null, "MinUploadKilobitsPerSecond");
                    String maxPercentPktLoss = p.getAttributeValue(null, "MaxPktLossPercent");
                    // Each threshold keeps ScheduleEntry.UNSET when its attribute is missing or
                    // empty.
                    int maxLatencyMsThreshold = ScheduleEntry.UNSET;
                    int minDownloadKBpsThreshold = ScheduleEntry.UNSET;
                    int minUploadKBpsThreshold = ScheduleEntry.UNSET;
                    int maxPercentPktLossThreshold = ScheduleEntry.UNSET;
                    // kilobits per second are stored as bytes per second
                    if (minDown != null) {
                        // Example: MinDownloadKilobitsPerSecond="512" gives 512*1024/8 = 65,536.
                        // The product uses int arithmetic, so values from 2,097,152 upward
                        // overflow before the division.
                        minDownloadKBpsThreshold = (NumberParser.getInteger(minDown) * 1024) / 8;
                    }
                    if (!StringUtils.isNullOrEmpty(maxlat)) {
                        maxLatencyMsThreshold = NumberParser.getInteger(maxlat);
                    }
                    if (!StringUtils.isNullOrEmpty(minUp)) {
                        minUploadKBpsThreshold = (NumberParser.getInteger(minUp) * 1024) / 8;
                    }
                    if (!StringUtils.isNullOrEmpty(maxPercentPktLoss)) {
                        maxPercentPktLossThreshold = NumberParser.getInteger(maxPercentPktLoss);
                    }
                    // One ScheduleEntry is appended per Application element, keeping document
                    // order.
                    ScheduleEntry item = new ScheduleEntry(ttype, maxLatencyMsThreshold, minDownloadKBpsThreshold, minUploadKBpsThreshold, maxPercentPktLossThreshold);
                    this.profile.applications.add(item);
                } else if (isCurrentPath(this.rangePath)) {
                    String rangeType = p.getAttributeValue(null, "Type");
                    // Each Range Value adds a NameRank that pairs the Type with its MinScore.
                    Integer minScore = Integer.valueOf(NumberParser.getInteger(p.getAttributeValue(null, "MinScore")));
                    this.profile.scores.add(new NameRank(rangeType, minScore.intValue()));
                } else if (isCurrentPath(this.paramPath)) {
                    String strDpiType = p.getAttributeValue(null, "Type");
                    Float w = Float.valueOf(NumberParser.getFloat(p.getAttributeValue(null, "Weight")));
                    QualityProbe.QualityType mtype = mapMatrixInfo(strDpiType);
                    // Replaces any earlier probe; an earlier one survives only if its Grades end
                    // tag already added it to the profile.
                    this.currentParameter = new QualityProbe(mtype, w.floatValue());
                } else if (isCurrentPath(this.gradePath)) {
                    // Each Grade adds one threshold-and-score sample to the probe opened by the
                    // enclosing Param.
                    String minThreshold = p.getAttributeValue(null, "MinThreshold");
                    String pstr = p.getAttributeValue(null, "Score");
                    String ustr = p.getAttributeValue(null, "Unit");
                    Float t = Float.valueOf(NumberParser.getFloat(minThreshold));
                    Integer score = Integer.valueOf(NumberParser.getInteger(pstr));
                    // Grade elements need a Unit attribute, since its value is dereferenced below;
                    // an unknown unit leaves NONE.
                    MetricUnit units = MetricUnit.NONE;
                    if (ustr.equalsIgnoreCase("MEGABITSPERSECOND")) {
                        units = MetricUnit.MEGABITSPERSEC;
                    } else if (ustr.equalsIgnoreCase("ms")) {
                        units = MetricUnit.MILLISEC;
                    } else if (ustr.equalsIgnoreCase("PERCENT")) {
                        units = MetricUnit.PERCENT;
                    }
                    RankedItem ri = new RankedItem(t.floatValue(), score.intValue(), units);
                    // Requires a Param start tag before the first Grade, since currentParameter
                    // starts out null.
                    this.currentParameter.samples.add(ri);
                } else if (isCurrentPath(this.downloadServersPath)) {
                    // Both server lists read only the URL attribute; a MalformedURLException is
                    // logged and that server is skipped.
                    String surl = p.getAttributeValue(null, "URL");
                    try {
                        this.urls.add(new URL(surl));
                    } catch (MalformedURLException e) {
                        Logger2.e("OM.ConnectionProfiler", "MalformedURLException", e.getMessage());
                    }
                } else if (isCurrentPath(this.uploadServersPath)) {
                    String surl = p.getAttributeValue(null, "URL");
                    try {
                        this.uploadUrls.add(new URL(surl));
                    } catch (MalformedURLException e) {
                        Logger2.e("OM.ConnectionProfiler", "MalformedURLException", e.getMessage());
                    }
                } else if (isCurrentPath(this.manualTestPath)) {
                    // Only the manual test also reads transfer sizes; its times default to -1, as
                    // in readTransferLimits.
                    String maxDownloadTime = p.getAttributeValue(null, "MaxDownloadTime");
                    long downloadMs = -1;
                    if (!StringUtils.isNullOrEmpty(maxDownloadTime)) {
                        downloadMs = parseDurationMillis(maxDownloadTime);
                    }
                    String maxUploadTime = p.getAttributeValue(null, "MaxUploadTime");
                    long uploadMs = -1;
                    if (!StringUtils.isNullOrEmpty(maxUploadTime)) {
                        uploadMs = parseDurationMillis(maxUploadTime);
                    }
                    String downloadSizeMb = p.getAttributeValue(null, "DownloadSizeMB");
                    int downloadSize = -1;
                    if (!StringUtils.isNullOrEmpty(downloadSizeMb)) {
                        // Megabytes become bytes: DownloadSizeMB="5" gives 5,242,880. The int
                        // arithmetic overflows from 2,048 upward.
                        downloadSize = NumberParser.getInteger(downloadSizeMb) * 1024 * 1024;
                    }
                    String uploadSizeMb = p.getAttributeValue(null, "UploadSizeMB");
                    int uploadSize = -1;
                    if (!StringUtils.isNullOrEmpty(uploadSizeMb)) {
                        uploadSize = NumberParser.getInteger(uploadSizeMb) * 1024 * 1024;
                    }
                    // TransferLimits stores this upload size, which is in bytes, in its
                    // maxUploadSizeMb field.
                    this.profile.manualTest = new TransferLimits(ProfileMode.Manual, downloadMs, uploadMs, downloadSize, uploadSize);
                } else if (isCurrentPath(this.miniTestPath)) {
                    // Mini and Full tests carry only times, read by the shared helper.
                    this.profile.miniTest = readTransferLimits(p, ProfileMode.Mini);
                } else if (isCurrentPath(this.fullTestPath)) {
                    this.profile.fullTest = readTransferLimits(p, ProfileMode.Full);
                }
                return true;
            // End tags set the test names from the element text and commit the current probe.
            case XmlPullParser.END_TAG:
                if (isCurrentPath(this.manualTestPath)) {
                    // Relies on the start tag of the same element having created manualTest; the
                    // same holds for miniTest and fullTest below.
                    this.profile.manualTest.name = this.currentText;
                } else if (isCurrentPath(this.miniTestPath)) {
                    this.profile.miniTest.name = this.currentText;
                } else if (isCurrentPath(this.fullTestPath)) {
                    this.profile.fullTest.name = this.currentText;
                } else if (isCurrentPath(this.gradesPath)) {
                    // Appends the probe built since its Param start tag. A Param with no Grades
                    // element is never added, and one with two Grades elements is added twice.
                    this.profile.parameters.add(this.currentParameter);
                }
                return true;
            // Other event types are accepted and ignored.
            default:
                return true;
        }
    }
}
