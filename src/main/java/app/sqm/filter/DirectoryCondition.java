/*
 * Matches a record on whether it carries a directoryId. A condition value of "personal" matches
 * records without one, and "provisioned" matches records that have one, ignoring case. A blank or
 * other condition value never matches.
 */
package app.sqm.filter;

import app.device.state.StringUtils;
import app.sqm.SqmRecord;

public class DirectoryCondition extends FilterCondition{

    @Override
    public boolean isConditionSatisfied(SqmRecord sqmRecord,String subrecType) {
        boolean result=false;
        String conditionValue=this.conditionValue;
        if(!StringUtils.isNullOrEmpty(conditionValue)) {
            if(conditionValue.equalsIgnoreCase("personal")) {
                if(!hasDirectoryId(sqmRecord))
                    result=true;
            }
            else if(conditionValue.equalsIgnoreCase("provisioned")) {
                if(hasDirectoryId(sqmRecord))
                    result=true;
            }
        }
        return result;
    }

    /**
     * True only when the attribute is present and non-empty, so a record with an empty directoryId
     * counts as "personal".
     */
    public final boolean hasDirectoryId(SqmRecord sqmRecord) {
        boolean result=false;
        if(sqmRecord.containsAttribute("directoryId")&&!StringUtils.isNullOrEmpty(sqmRecord.getAtrributeValue("directoryId")))
            result=true;
        return result;
    }
}
