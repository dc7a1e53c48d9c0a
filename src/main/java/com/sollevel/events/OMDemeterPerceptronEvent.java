package com.sollevel.events;

import wifi.network.WiFiNetwork;
import app.demeter.RecordAction;

import java.util.List;

/**
 * Event message carrying a list of networks and the action to be taken on them.
 * 
 */
public class OMDemeterPerceptronEvent extends OMEvent {

	/**
	 * Input list of WiFiNetworks
	 */
	public List<WiFiNetwork> items;
	public String location;
	public String sessionId;
	/**
	 * Action to be taken
	 */
	public RecordAction perceptron;
	public int count;
	
	/**
	 * count takes setNumber; items is kept as the same list reference, not copied.
	 */
	public OMDemeterPerceptronEvent(RecordAction perceptron, List<WiFiNetwork> items, double partnerCount, String sessionId, String location, int setNumber){

		this.perceptron = perceptron;
		this.items = items;
		this.sessionId = sessionId;
		this.location = location;		
		this.count = setNumber;
	}
}
