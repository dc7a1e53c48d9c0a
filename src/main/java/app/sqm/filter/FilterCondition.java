/*
 * Base for a rule test; each subclass judges a record against conditionValue.
 */
package app.sqm.filter;

import app.sqm.SqmRecord;

public abstract class FilterCondition
{
    public String conditionValue;
    public abstract boolean isConditionSatisfied(SqmRecord sqmRecord, String subrecType);
}
