/*
 * An empty public class that declares no state or behaviour.
 */
package app.device.state;

public class DummyArg {

}
