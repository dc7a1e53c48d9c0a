/*
 * Lists four record actions: start, stop, merge and restart.
 */
package app.demeter;

public enum RecordAction
{
	START,
	STOP,
	MERGE,
	RESTART
	
}
