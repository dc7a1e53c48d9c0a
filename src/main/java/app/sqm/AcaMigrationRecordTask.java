/*
 * Named thread that runs one SQM action on the shared AcaDiagnosticHelper.instance. CREATE writes
 * a diagnostic record from the given AcaResponse, and UPLOAD sends the pending records; any other
 * action does nothing. The two-argument constructor leaves record null, and only the UPLOAD path
 * does not read it. The first task to run creates the helper with its own context, and later tasks
 * reuse that helper.
 */
package app.sqm;

import android.content.Context;

import aca.registration.AcaResponse;
import app.device.state.NamedThread;

public class AcaMigrationRecordTask extends NamedThread
{

    public final SqmHelper.RecordAction type;
    public Context context;
    public AcaResponse record;

    public AcaMigrationRecordTask(SqmHelper.RecordAction recordaction, Context context)
    {
        super("OM.AcaMigrationRecordCreator");
        type = recordaction;
        this.context = context;
    }

    public AcaMigrationRecordTask(SqmHelper.RecordAction recordaction, AcaResponse acaresponse, Context context)
    {
        super("OM.AcaMigrationRecordCreator");
        type = recordaction;
        record = acaresponse;
        this.context = context;
    }

    public void run()
    {
        SqmHelper.RecordAction action = type;
        if (action == SqmHelper.RecordAction.CREATE)
        {
            // The helper must exist before createACADiagnosticRecord runs, because that method
            // does nothing while instance is null.
            if (AcaDiagnosticHelper.instance == null)
            {
                AcaDiagnosticHelper.instance = new AcaDiagnosticHelper(context);
            }
            AcaDiagnosticHelper.instance.createACADiagnosticRecord(record);
        } else if (action == SqmHelper.RecordAction.UPLOAD)
        {
            if (AcaDiagnosticHelper.instance == null)
            {
                AcaDiagnosticHelper.instance = new AcaDiagnosticHelper(context);
            }
            AcaDiagnosticHelper.instance.sendAcaDigRecords();
        }
    }
}
