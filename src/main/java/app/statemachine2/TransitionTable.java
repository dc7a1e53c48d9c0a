package app.statemachine2;

import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import logging.connection.ConnectionLogger;

/**
 *
 * @exclude
 *
 * A class used to hold a list of {@link EventTransition}s. It contains methods
 * for retrieving the {@link StateTransition} supplied in an {@link EventTransition}
 *
 */
public final class TransitionTable {
    /**
     * Tag passed to every log call from this table.
     */
    private final String OM_TRANSITION_TABLE = "OM.TransitionTable";

    public HashMap<String, EventTransition> transitions;
    public List<Class <? extends StateMachineEvent>> eventClasses;

    /**
     * Create a new TrasitionTable instance.
     */
    public TransitionTable () {
        transitions = new HashMap<String, EventTransition>();
        eventClasses = new ArrayList<Class <? extends StateMachineEvent>>();
    }

    /**
     * Add a new {@link StateTransition} to the Hash Table.
     *
     * @param transition
     * @param type - type of event
     */
    public void addTransitionForEvent(StateTransition transition,
            Class <? extends StateMachineEvent> type) {
        // Key is the event class name, a dot, then the from-state as text, e.g.
        // "a.b.LoginEvent.Idle". getNextTransition builds the same key from the current state, so
        // both must render the state the same way.
        String evtTransitionKey = String.format("%s.%s",
                type.getName(), transition.from);
        // The first transition registered for a key wins. Later ones are logged and dropped, and
        // eventClasses is left unchanged.
        if (transitions.containsKey(evtTransitionKey)) {
            ConnectionLogger.error(OM_TRANSITION_TABLE,
                    String.format("ignoring duplicate transition: key %s exists already",
                            evtTransitionKey));
            return;
        }

        EventTransition eventTransition = new EventTransition(type, transition);
        transitions.put(evtTransitionKey, eventTransition);
        // Each event type is kept once, in order of first registration.
        if (eventClasses.contains(type) == false) {
            eventClasses.add(type);
        }
    }

    /**
     * Method used to get the next {@link StateTransition} based upon the Event/Current
     * {@link State} information retrieved from the {@link StateMachineEvent}
     * object.
     *
     * @param state - current state
     * @param event - current event
     * @return {@link StateTransition}
     */
    public StateTransition getNextTransition(State state,
            StateMachineEvent event) {
        EventTransition eventTransition;

        StateTransition stateTransition = null;

        // An empty table returns null without the "no transition" log below.
        if (transitions.isEmpty()) {
            return null;
        }

        String eventName = event.getClass().getName();
        String evtTransitionKey = String.format("%s.%s", eventName, state);
        eventTransition = transitions.get(evtTransitionKey);

        // An exact state match takes precedence. Only when none exists is the same event's
        // "AnyState" entry tried as a fallback.
        if (eventTransition == null) {
            // if no error try AnyState if supported
            evtTransitionKey = String.format("%s.%s",
                                             eventName, "AnyState");
            eventTransition = transitions.get(evtTransitionKey);
        }

        if (eventTransition != null) {
            stateTransition = eventTransition.transition;
        }

        // Callers receive null here and must handle it.
        if (stateTransition == null) {
            ConnectionLogger.info(OM_TRANSITION_TABLE, String.format("no transition from current state: %s for event %s"
                    , state.getName(), event.getName()));
        }
        return stateTransition;
    }

    public String toString () {
        StringBuffer buffer = new StringBuffer();
        // HashMap iteration order, so the lines come out in no defined order.
        Iterator<String> it = transitions.keySet().iterator();

        while (it.hasNext()) {
            String key = it.next();
            EventTransition evtTransition = transitions.get(key);

            if (evtTransition != null) {
                buffer.append("Evt: " + evtTransition.eventClass.getName()
                        + " " + evtTransition.transition.toString());
            } else {
                buffer.append("\n MISSING EVENT-TRANSITION PAIR");
            }
            buffer.append("\n");
        }
        return buffer.toString();
    }
}
