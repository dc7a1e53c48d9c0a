/*
 * Forwards log calls to Logger2, adding an "OM.Native." prefix to the tag of each message.
 */
package com.cytaren.utils;

import com.cytaren.proguard.NonObfuscateable;

import app.device.state.Logger2;
import app.util.AppHelpers;

public class NativeLogUtil implements NonObfuscateable{

	public static void log(int level, String tag, String message)
	{
		Logger2.logEx(level, AppHelpers.concatStrings("OM.Native.", tag), String.format("%s", message));
	}
	
	/**
	 * Uses apId, not tag, as the tag suffix. The exception message, or "None" when e is null, is
	 * joined with the other values into one space-separated line.
	 */
	public static void logException(int level, Exception e, String tag, String runId, String apId, String ecdh, String serial, String name) {
		String ex = null;
		if (e != null) {
			ex = e.getMessage();
		} else {
			ex = "None";
		}

		Logger2.logEx(level, AppHelpers.concatStrings("OM.Native.", apId), String.format("%s %s %s %s %s %s", ex, tag, runId, ecdh, serial, name));
	}
	
}
