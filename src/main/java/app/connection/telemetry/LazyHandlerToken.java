package app.connection.telemetry;

/**
 * Token type taken by the constructors of LazySsidManager's inner classes
 */
public class LazyHandlerToken {}
