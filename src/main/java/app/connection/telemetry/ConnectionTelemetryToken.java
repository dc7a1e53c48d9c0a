/*
 * Declares an empty public class that holds no fields or methods.
 */
package app.connection.telemetry;

public class ConnectionTelemetryToken {}
