package app.speedtest.model;

/**
 * Holds no state. UdpRecord takes it, and default records pass null.
 */
@SuppressWarnings("unused")
public class TestFlags {
}
