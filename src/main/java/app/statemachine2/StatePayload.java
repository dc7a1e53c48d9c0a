/*
 * Empty base type for payload data that an event hands to the state it enters.
 */
package app.statemachine2;

public abstract class StatePayload {  // NO_UCD
}
