/*
 * Matches a record on its connectionStatusCode attribute. A condition value of "inherited" matches
 * only code 14407, and "clientinitiated" matches any other code. A blank condition value, a
 * missing attribute or any other condition value never matches.
 */
package app.sqm.filter;

import app.device.state.StringUtils;
import app.sqm.SqmRecord;

public class ConnectionStatusCondition extends FilterCondition{

    @Override
    public boolean isConditionSatisfied(SqmRecord sqmRecord,String subrecType) {
        boolean result=false;
        String conditionValue=this.conditionValue;
        if(!StringUtils.isNullOrEmpty(conditionValue)&&sqmRecord.containsAttribute("connectionStatusCode")) {
            String connecdtionStatusCode = sqmRecord.getAtrributeValue("connectionStatusCode");
              // Both sides are compared ignoring case, so "Inherited" and "INHERITED" both take
              // the 14407 branch.
              if((conditionValue.equalsIgnoreCase("inherited")&&connecdtionStatusCode.equalsIgnoreCase("14407"))
                          ||(conditionValue.equalsIgnoreCase("clientinitiated")&&!connecdtionStatusCode.equalsIgnoreCase("14407")))
                   result=true;

        }
        return result;
    }
}
