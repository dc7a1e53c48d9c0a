/*
 * Defines one SQM record: a record type and subtype, string attributes set and read by name, and
 * the file name, formatted text and log file name built from a Context, plus whether output
 * appends.
 */
package app.sqm;

import android.content.Context;

public interface SqmRecord
{
    public enum SqmRecordResult
    {
        ERR_SUCCESS,
        ERR_FAIL,
        ERR_FAIL_DATA_COLLECTOR_NOT_INITIALIZED,
        ERR_FAIL_INVALID_INPUT_PARAMS,
        ERR_FAIL_MANDATORY_PARAMS_NOT_AVAILABLE
    }

    public String getRecType();
    public String getSubRecType();

    public boolean containsAttribute(String name);

    public SqmRecordResult setAttribute(String name, String value);

    public String getAtrributeValue(String name);

    public String getFileName(Context ctx);

    public String getFormattedRecord(Context ctx);

    public String getSQMLogFileName(Context ctx);

    public boolean appendFile();
}
