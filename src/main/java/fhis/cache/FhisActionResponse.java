/*
 * Describes how a step's result is judged: a response type and regex, plus the IDs of the actions
 * to run on success or on failure. When parseBlob builds one, at least one of the two IDs is
 * non-empty. It is Serializable so that a serialized FhisAction can carry it.
 */
package fhis.cache;

import java.io.Serializable;

// FHIS Response data container
public final class FhisActionResponse implements Serializable
{
    public String getmResponseType()
    {
        return mResponseType;
    }

    @Override
    public String toString()
    {
        StringBuilder output = new StringBuilder();
        output.append("FhisActionResponse [mResponseType=").append(mResponseType).append(", mResponseRegex=").append(mResponseRegex).append(", mResponseSuccessActionId=").append(mResponseSuccessActionId).append(", mResponseFailureActionId=");
        output.append(mResponseFailureActionId).append("]");
        return output.toString();
    }

    public FhisActionResponse(String responseType, String responseRegex, String successActionId, String failureActionId)
    {
        mResponseType = responseType;
        mResponseRegex = responseRegex;
        mResponseSuccessActionId = successActionId;
        mResponseFailureActionId = failureActionId;
    }

    public String mResponseType;
    public String mResponseRegex;
    public String mResponseSuccessActionId;
    public String mResponseFailureActionId;
}
