package app.demeter;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import app.device.state.AppUtils;
import app.sqm.BaseRecord;
import app.sqm.SqmRecord;

/**
 * One encoded Demeter record (a telemetry record's toEncoded text) with its SQM attributes. Each
 * record is written to its own file in the Demeter/Queued/Records folder, which DemeterUploader
 * sends as one {@code <sqmList>} and deletes on success.
 */
public class DemeterRecord extends BaseRecord implements SqmRecord
{
	/** Set by DemeterRecorder: false keeps records from being stored. */
	public static boolean dbSave = true;
	private static final AtomicInteger counter = new AtomicInteger();

	public String recType;
	public String subRecType = "";
	public final String payload;
	private final String fileName;

	public DemeterRecord(String payload)
	{
		this.payload = payload;
		this.fileName = "rec-" + System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".xml";
	}

	@Override
	public String getRecType()
	{
		return recType;
	}

	@Override
	public String getSubRecType()
	{
		return subRecType;
	}

	@Override
	public boolean containsAttribute(String name)
	{
		return containsKey(name);
	}

	@Override
	public String getAtrributeValue(String name)
	{
		return get(name);
	}

	@Override
	public String getFileName(Context ctx)
	{
		File dir = AppUtils.getSubDirectory(ctx, DemeterConstants.RECORD_DIR, DemeterConstants.RECORD_SUBDIR);
		return new File(dir, fileName).toString();
	}

	/** writeToDisk keeps its rolling copy of all records in SQM/demeter_records.txt. */
	@Override
	public String getSQMLogFileName(Context ctx)
	{
		return new File(ctx.getDir("SQM", Context.MODE_PRIVATE), "demeter_records").toString();
	}

	@Override
	public boolean appendFile()
	{
		return false;
	}

	/**
	 * {@code <demeter type="hb"><extAttr1>..</extAttr1>..<payload>BASE64</payload></demeter>}; null
	 * (nothing written) when saving is off or there is no payload.
	 */
	@Override
	public String getFormattedRecord(Context ctx)
	{
		if (!dbSave || payload == null || payload.length() == 0)
		{
			return null;
		}
		StringBuilder data = new StringBuilder();
		for (int i = 1; i <= 5; i++)
		{
			String name = "extAttr" + i;
			if (containsKey(name))
			{
				data.append(String.format("<%s>%s</%s>", name, getAttribute(name), name));
			}
		}
		data.append("<payload>").append(payload).append("</payload>");
		return String.format("<demeter type=\"%s\">%s</demeter>", recType == null ? "" : recType, data);
	}
}
