/*
 * A state named "AnyState" whose enter and exit hooks do nothing.
 */
package app.statemachine2;

public final class AnyState extends State {

    public AnyState(StateMachine owner) {
        super("AnyState", owner);
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void onExit() {
    }
}
