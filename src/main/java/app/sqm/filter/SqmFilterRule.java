package app.sqm.filter;

import app.sqm.SqmRecord;

import java.util.ArrayList;

public class SqmFilterRule
{
	public String logTag = "SqmFilter";			// Log tag used while applying this rule
	public String dataSource;
	public String sourceName;
	public String encoding;
	public String encryptionPrefix = "";				// Prepended to the encrypted text if sqmFilter encoding mode is "encrypted"
	public String hashPrefix = "";						// Prepended to the hashed text if sqmFilter encoding mode is "hashed"
    public FilterAction action;
    public ArrayList<FilterCondition> conditions= new ArrayList<FilterCondition>();


    /** Returns false if any one of the conditions are not satisfied.
	 *  @param sqmRecord    Required component of a SqmFilterCondition
	 *  @param subrecType   Required component of a SqmFilterCondition
	 */
	public boolean checkConditions(SqmRecord sqmRecord, String subrecType)
	{
		boolean conditionsSatisfied = true;
		for (FilterCondition condition : conditions)
		{
			if (conditionsSatisfied && condition.isConditionSatisfied(sqmRecord,subrecType))
			{
				continue;
			}
			else
			{
				conditionsSatisfied = false;
			}
		}
		
		return conditionsSatisfied;
	}

	public FilterAction getType()
	{
		return this.action;
	}
}
