package com.sollevel.aca;

import android.content.Context;

import app.events.EventCenter;
import app.sqm.AcaMigrationReceiver;

// Stands in for the SDK's ACA migration manager: started once after provisioning, it has ACA migration results recorded for SQM.
public class AcaMigrationManager
{
	public static enum AcaResponseKind
	{
		SUCCESS,
		FAILURE
	}

	public static AcaMigrationManager sInstance;
	public final AcaMigrationReceiver recordReceiver;

	public AcaMigrationManager(Context context)
	{
		recordReceiver = new AcaMigrationReceiver(context);
		EventCenter.getInstance().subscribe(OMAcaMigrationRecordingEvent.class, recordReceiver);
	}

	public static synchronized AcaMigrationManager getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new AcaMigrationManager(context.getApplicationContext());
		}
		return sInstance;
	}
}
