/*
 * Rejects every record, so any rule that holds this condition never applies.
 */
package app.sqm.filter;

import app.sqm.SqmRecord;

public class NeverSatisfiedCondition extends FilterCondition{
    @Override
    public boolean isConditionSatisfied(SqmRecord sqmRecord, String subrecType) {
        return false;
    }
}
