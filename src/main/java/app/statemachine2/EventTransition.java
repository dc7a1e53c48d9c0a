/*
 * Binds an event class to the state transition it triggers, both fixed at construction. toString
 * prints the event class's full name, a space and then the transition's text.
 */
package app.statemachine2;

import com.sollevel.statemachine.StateMachineEvent;

public final class EventTransition {

    public final Class<? extends StateMachineEvent> eventClass;
    public final StateTransition transition;

    public EventTransition(Class<? extends StateMachineEvent> eventClass, StateTransition transition) {
        this.eventClass = eventClass;
        this.transition = transition;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(eventClass.getName()).append(" ").append(transition.toString()).toString();
    }
}
