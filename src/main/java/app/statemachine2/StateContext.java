/*
 * Empty base type for context data that an event passes to the state it enters.
 */
package app.statemachine2;

public abstract class StateContext {  // NO_UCD
}
