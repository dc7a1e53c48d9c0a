/*
 * Holds a source and a target state; the machine moves to the target when a matching event is
 * accepted.
 */
package app.statemachine2;

public final class StateTransition {

    public State from;
    public State to;

    public StateTransition(State from, State to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public String toString() {
        return new StringBuilder("from: ").append(from.getName()).append("").append(to.getName()).toString();
    }
}
