/*
 * Abstract base for connectivity state-machine events that passes each subclass's type name on to
 * StateMachineEvent.
 */
package com.sollevel.conn.events;

import com.sollevel.statemachine.StateMachineEvent;

public abstract class ConnectivityEvent extends StateMachineEvent {

	public ConnectivityEvent(String type) {
		super(type);
	}

}
