/*
 * Class with no fields or methods; it holds no state or behavior.
 */
package app.statemachine.login;

public class ProbeEventSink {
}
