/*
 * Matches when the sub-record type equals the condition value, ignoring case.
 */
package app.sqm.filter;

import app.sqm.SqmRecord;

public class EqualsCondition extends FilterCondition{

    @Override
    public boolean isConditionSatisfied(SqmRecord sqmRecord, String subrecType) {
        return conditionValue.equalsIgnoreCase(subrecType);
    }
}
