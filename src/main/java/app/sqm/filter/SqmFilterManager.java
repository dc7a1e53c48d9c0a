package app.sqm.filter;

import android.content.Context;

import app.config.Config;
import app.device.state.Logger2;
import app.sqm.SqmRecord;

import java.util.ArrayList;

public class SqmFilterManager
{
	public static SqmFilterManager instance;
	public Context context;

	// Returns the SQM filters from the config, or null if none are configured.
	public final ArrayList<SqmFilter> getFilters()
	{
		ArrayList<SqmFilter> sqmFilterList = null;
		if (Config.getInstance(context).sqmFilters!=null)
		sqmFilterList = Config.getInstance(context).sqmFilters.records;
		
		return sqmFilterList;
	}

	/** Applies SQMFilter to the provided sqmRecord if the rules apply for this recType.
	 *  NOTE: This class will modify the provided sqmRecord,
	 *  hence caller is advised to pass in a copy
	 *  @param sqmRecord    the record on which the SQMFilter rules are applied
	 */
	public void applyFilter(SqmRecord sqmRecord)
	{
		try 
		{
			ArrayList<SqmFilter> filters = getFilters();
			if (filters==null)
			{
				return;
			}
		
			for (SqmFilter filter: filters)
			{
				if (filter.recordType.equalsIgnoreCase(sqmRecord.getRecType()))
				{
					Logger2.info("SQMFilters", "record found applying SQMFilters on "+filter.recordType);
					filter.applyFilter(sqmRecord);
					break;
				}
			}

		} 
		catch (Exception e)
		{
			Logger2.error("SQMFilters", "Exception in applying sqmFilter:", e.getMessage());
		}
	}

	/** checks if there are conditions for discarding records configured.If a discard sqm
	 *  rule is missing ,then recording is enabled by default. Also if discard tag is present with empty string,recording
	 * is disabled
	 *  @param sqmRecord    the record on verifying the discard conditions
	 */
	public boolean isRecordingDisabled(SqmRecord sqmRecord) {
		boolean discardingRecord = false;
		String recordType = sqmRecord.getRecType();
		ArrayList<SqmFilter> sqmFilters = getFilters();
		if (sqmFilters == null)
			return discardingRecord;
		for (SqmFilter sqmFilter : sqmFilters) {
			if (sqmFilter.recordType.equalsIgnoreCase(recordType)) {
				String subrecType = sqmRecord.getSubRecType();
				if(sqmFilter.discardValue!=null&&sqmFilter.discardValue.equalsIgnoreCase(""))
					return true;
				for (SqmFilterRule sqmFilterRule : sqmFilter.filterRules) {
					if (sqmFilterRule.getType() != null && sqmFilterRule.getType() == FilterAction.discard) {
						discardingRecord = sqmFilterRule.checkConditions(sqmRecord, subrecType);
						break;
					}
				}
				break;
			}
		}
		return discardingRecord;
	}

	public SqmFilterManager(Context context)
	{
		this.context = context;
	}
	
	public static SqmFilterManager getInstance(Context context)
	{
		if (instance == null)
	    {
	        synchronized(SqmFilterManager.class)
	        {
	            if (instance == null)
	            {
	            	instance = new SqmFilterManager(context);
	            }
	        }
	    }
		
		return instance;
	}
}
