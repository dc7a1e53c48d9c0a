/*
 * Holds a test's id, type and start time for SpeedTestManager.
 */
package app.speedtest;

import app.scan.ScanManager;

public class TestSession {
    public String id;
    public TestType type;
    public long startTime;

    public TestSession(String id, ScanManager scanManager, TestType testType, long startTime, ResultExtras extras) {
        this.id = id;
        this.type = testType;
        this.startTime = startTime;
    }

    /**
     * Milliseconds from startTime to currentTime, truncated to int; a currentTime earlier than
     * startTime gives a negative value.
     */
    public int getDuration(long currentTime) {
        return (int) (currentTime - this.startTime);
    }
}
