/*
 * Holds a list of strings that the signal threshold parser fills with the Error texts of one
 * level.
 */
package app.config;

import java.util.ArrayList;

public class SignalNotificationConfig {
	public ArrayList<String> values = new ArrayList<String>();
	
	public void setMin(String min) {
	}
	public void setMax(String max) {
	}
	public void setNotificationId(String notificationId) {
	}
	public void setMessageId(String messageId) {
	}
}
