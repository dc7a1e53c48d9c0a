/*
 * Pairs a state with the number of seconds after its entry at which its timeout fires.
 */
package app.statemachine2;

public final class StateTimeout {

    public State state;
    public int seconds;

    public StateTimeout(int seconds, State state) {
        this.seconds = seconds;
        this.state = state;
    }
}
