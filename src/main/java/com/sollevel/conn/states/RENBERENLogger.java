package com.sollevel.conn.states;

import android.os.Parcel;
import android.util.Log;

import com.renberen.log.Logger;

import app.connection.states.UILoggerCreator;

/**
 * Forwards UI log lines to the Android log under the fixed tag "RENBERENLogger".
 */
public class RENBERENLogger implements Logger
{

	@Override
	public void info(String message)
	{
		Log.i("RENBERENLogger", message);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * There is no state to write, so nothing is written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{

	}
	
	public static final Creator<Logger> CREATOR = new UILoggerCreator();
}
