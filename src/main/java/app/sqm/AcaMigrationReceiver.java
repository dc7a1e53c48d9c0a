/*
 * Receives ACA migration recording events. For each non-null event it starts an
 * AcaMigrationRecordTask with action CREATE and the event's payload, so the diagnostic record is
 * built and written on a separate thread. An event of another type throws ClassCastException at
 * the cast.
 */
package app.sqm;

import android.content.Context;

import com.sollevel.aca.OMAcaMigrationRecordingEvent;
import com.sollevel.events.OMEvent;

import aca.registration.AcaResponse;
import app.receiver.EventListener;

public class AcaMigrationReceiver extends EventListener
{

    public final Context context;

    public AcaMigrationReceiver(Context context)
    {
        this.context = context;
    }

    public void onEvent(OMEvent omevent)
    {
        OMAcaMigrationRecordingEvent omacamigrationrecordingevent = (OMAcaMigrationRecordingEvent) omevent;
        if (omacamigrationrecordingevent != null)
        {
            SqmHelper.RecordAction recordaction = SqmHelper.RecordAction.CREATE;
            AcaResponse acaresponse = omacamigrationrecordingevent.payload;
            (new AcaMigrationRecordTask(recordaction, acaresponse, context)).start();
        }
    }

}
