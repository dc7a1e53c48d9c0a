/*
 * Starts latency, TCP and flash transfer tests on one shared ScanManager and turns finished test
 * records into SpeedTestRecord results. Each start method registers a new TestSession with a
 * random id and sets the scan manager's label to that id. It then creates the matching TestRecord
 * and a listener wrapper, parses the configuration string through SpeedTestConfigFactory and
 * launches the scan. Parse and state errors go to the caller's onError with a null session, and
 * the method returns null. The static helpers give other classes access to buildResult and the
 * session map.
 */
package app.speedtest;

import sdk.measurement.ErrorInfo;
import sdk.measurement.SpeedTestManager.FinishListener;
import app.scan.ScanManager;
import app.scan.config.PingConfiguration;
import app.scan.config.TcpConfiguration;
import net.dalvetix.result.LatencyTestRecord;
import net.dalvetix.result.TcpTestRecord;
import net.dalvetix.result.TestRecord;
import net.dalvetix.result.UdpTestRecord;
import app.speedtest.model.LatencyRecord;
import app.speedtest.model.SpeedTestRecord;
import app.speedtest.model.TcpRecord;
import app.speedtest.model.UdpRecord;
import com.google.gson.JsonSyntaxException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class SpeedTestManager implements TestListener {
    public static final String TAG = "o";
    public ScanManager scanManager;
    /**
     * Sessions keyed by id. This class only adds entries, and a session stays here even when its
     * start fails.
     */
    public HashMap<String, TestSession> tests;

    public SpeedTestManager() {
        this.tests = new HashMap();
        this.scanManager = new ScanManager();
    }

    /**
     * Ids are decimal strings from "0" to "999", so the retry loop needs at least one free value
     * before it can end.
     */
    public final TestSession createTest(TestType testType) {
        // pick a random id that is not used by a running test
        String id = Integer.toString(new Random().nextInt(1000));
        while (this.tests.containsKey(id)) {
            id = Integer.toString(new Random().nextInt(1000));
        }
        // The start time is taken here, before any configuration is parsed, so durations include
        // parsing and scan startup.
        TestSession test = new TestSession(id, this.scanManager, testType, System.currentTimeMillis(), null);
        this.tests.put(id, test);
        return test;
    }

    public TestSession startPingTest(String configString, LatencyTestCallback callback, FinishListener finishListener) {
        TestSession test = createTest(TestType.latency);
        // The label is set before parsing, so a failed start still leaves the scan manager
        // labelled with this session's id; each start overwrites the previous label.
        this.scanManager.label = test.id;
        LatencyTestRecord testRecord = new LatencyTestRecord();
        // The wrapper gets the manager, session, record and both callbacks, and it goes to the
        // factory along with the configuration string and test type.
        TestResultHandler listenerWrapper = new TestResultHandler(this, test, testRecord, callback, finishListener);
        try {
            SpeedTestConfigFactory speedTestConfigFactory = new SpeedTestConfigFactory(configString, test.type, listenerWrapper);
            testRecord.name = speedTestConfigFactory.getSpeedTestConfigName();
            // The cast expects the factory to return a PingConfiguration for TestType.latency; a
            // ClassCastException is not among the caught exceptions, so it would propagate.
            this.scanManager.startPing((PingConfiguration) speedTestConfigFactory.getConfiguration());
            return test;
        } catch (JsonSyntaxException | IllegalStateException e) {
            callback.onError(null,
                    new ErrorInfo(e instanceof JsonSyntaxException ? "Could not parse Configuration" : e.getMessage()));
            return null;
        }
    }

    public TestSession startTCPFlashTest(String configString, TestCallback callback, TransferDirection transferDirection, FinishListener finishListener) {
        // Only download maps to flashDownload; any other direction, null included, gives
        // flashUpload.
        TestSession test = createTest(transferDirection == TransferDirection.download ?
                TestType.flashDownload : TestType.flashUpload);
        String testId = test.id;
        this.scanManager.label = testId;
        TcpTestRecord testRecord = new TcpTestRecord();
        // Flash tests use TestProgressListener while startTCPTest uses TestCompletionListener;
        // both get the test id as a separate argument.
        TestProgressListener listenerWrapper = new TestProgressListener(this, test, callback, testRecord, finishListener, testId);
        try {
            SpeedTestConfigFactory speedTestConfigFactory = new SpeedTestConfigFactory(configString, test.type,
                    listenerWrapper);
            TcpConfiguration config = (TcpConfiguration) speedTestConfigFactory.getConfiguration();
            testRecord.name = speedTestConfigFactory.getSpeedTestConfigName();
            if (transferDirection == TransferDirection.download) {
                this.scanManager.startFlashDownload(null, config);
            } else {
                this.scanManager.startFlashUpload(null, config);
            }
            return test;
        } catch (JsonSyntaxException | IllegalStateException e) {
            callback.onError(null,
                    new ErrorInfo(e instanceof JsonSyntaxException ? "Could not parse Configuration" : e.getMessage()));
            return null;
        }
    }

    public TestSession startTCPTest(String configString, TestCallback callback, TransferDirection transferDirection, FinishListener finishListener) {
        TestSession test = createTest(transferDirection == TransferDirection.download ?
                TestType.tcpDownload : TestType.tcpUpload);
        String testId = test.id;
        this.scanManager.label = testId;
        TcpTestRecord testRecord = new TcpTestRecord();
        TestCompletionListener listenerWrapper = new TestCompletionListener(this, test, callback, testRecord, finishListener, testId);
        try {
            SpeedTestConfigFactory speedTestConfigFactory = new SpeedTestConfigFactory(configString, test.type,
                    listenerWrapper);
            TcpConfiguration config = (TcpConfiguration) speedTestConfigFactory.getConfiguration();
            testRecord.name = speedTestConfigFactory.getSpeedTestConfigName();
            if (transferDirection == TransferDirection.download) {
                this.scanManager.startDownload(null, config);
            } else {
                this.scanManager.startUpload(null, config);
            }
            return test;
        } catch (JsonSyntaxException | IllegalStateException e) {
            callback.onError(null,
                    new ErrorInfo(e instanceof JsonSyntaxException ? "Could not parse Configuration" : e.getMessage()));
            return null;
        }
    }

    /**
     * Starts every part of the result with placeholders (-1 counts, single-element [-1.0] lists or
     * nulls) and then replaces only the part that matches test.type. flashUpload, flashDownload,
     * udpUpload, udpDownload and websiteTest take the default branch and keep every placeholder.
     * The record must be the subclass the type implies, for example a TcpTestRecord for tcpUpload,
     * or the cast throws. Example: a tcpDownload session started at 1000 ms and built at 11000 ms
     * gets duration 10000, a real tcpDownload part and a placeholder tcpUpload.
     */
    public final SpeedTestRecord buildResult(TestSession test, TestRecord testRecord) {
        LatencyRecord latency = new LatencyRecord(new LatencyRecord.Builder(), null);
        TcpRecord tcpUpload = new TcpRecord(-1, null,
                Collections.singletonList(Float.valueOf(-1.0f)), Collections.singletonList(Float.valueOf(-1.0f)), null);
        TcpRecord tcpDownload = new TcpRecord(-1, null,
                Collections.singletonList(Float.valueOf(-1.0f)), Collections.singletonList(Float.valueOf(-1.0f)), null);
        UdpRecord udpUpload = new UdpRecord(-1, null, null, null, null, null, null);
        UdpRecord udpDownload = new UdpRecord(-1, null, null, null, null, null, null);
        // The top-level duration is read once here, but each case reads the clock again, so a
        // part's own duration can be a few milliseconds larger.
        int duration = test.getDuration(System.currentTimeMillis());
        switch (test.type) {
            case latency:
                latency = ((LatencyTestRecord) testRecord).getLatencyRecord(test.getDuration(System.currentTimeMillis()));
                break;
            // A roundTrip result fills the udpDownload slot; udpUpload always keeps its
            // placeholder.
            case roundTrip:
                udpDownload = ((UdpTestRecord) testRecord).getUdpRecord((long) test.getDuration(System.currentTimeMillis()));
                break;
            case tcpUpload:
                tcpUpload = ((TcpTestRecord) testRecord).getTcpRecord((long) test.getDuration(System.currentTimeMillis()));
                break;
            case tcpDownload:
                tcpDownload = ((TcpTestRecord) testRecord).getTcpRecord((long) test.getDuration(System.currentTimeMillis()));
                break;
            default:
                break;
        }
        return new SpeedTestRecord(test.startTime, duration, latency, tcpUpload, tcpDownload, udpUpload, udpDownload, false, null, "0");
    }

    public static SpeedTestRecord buildResultFor(SpeedTestManager manager, TestSession test, TestRecord testRecord) {
        return manager.buildResult(test, testRecord);
    }

    /**
     * Returns the live map, not a copy, so changes made through it reach this manager.
     */
    public static HashMap getTests(SpeedTestManager manager) {
        return manager.tests;
    }
}
