/*
 * Holds one step parsed from a FHIS blob: its type, the action text, an optional response rule, a
 * method and a response regex. The fields are public and also set through the constructor, and
 * only the action and the response have getters.
 */
package fhis.cache;

import java.io.Serializable;

// Fhis action data container
public final class FhisAction implements Serializable
{
    public String getAction()
    {
        return mAction;
    }

    public FhisActionResponse getFhisActionResponse()
    {
        return mFhisActionResponse;
    }

    public String toString()
    {
        StringBuilder output = new StringBuilder();
        // A null response or field is appended as the text null by StringBuilder.
        output.append("FhisAction [mActionType=").append(mActionType).append(", mAction=").append(mAction).append(", mFhisActionResponse=").append(mFhisActionResponse).append(", mMethod=").append(mMethod).append(", mResponseRegex=");
        output.append(mResponseRegex).append("]");
        return output.toString();
    }

    public FhisAction(String actionType, String action, FhisActionResponse fhisActionResponse, String method, String responseRegex)
    {
        mActionType = actionType;
        mAction = action;
        mFhisActionResponse = fhisActionResponse;
        mMethod = method;
        mResponseRegex = responseRegex;
    }

    // Fields that make up an action
    public String mActionType;
    public String mAction;
    public FhisActionResponse mFhisActionResponse;
    public String mMethod;
    public String mResponseRegex;
}
