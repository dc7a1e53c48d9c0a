/*
 * Empty public class with no fields, constructors or methods declared.
 */
package inflight.united;

public class FlightStubB {}
