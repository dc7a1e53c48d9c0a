package app.scan;

/**
 * Creates a speed test tied to the listener that will receive its results.
 */
public interface TestFactory {

    SpeedTest createTest(TestListener listner);

}
