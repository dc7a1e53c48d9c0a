/*
 * Result codes that repeat the constants of SqmRecord.SqmRecordResult as a standalone enum.
 */
package app.sqm;

public enum SqmResultCode
{
    ERR_SUCCESS,
    ERR_FAIL,
    ERR_FAIL_DATA_COLLECTOR_NOT_INITIALIZED,
    ERR_FAIL_INVALID_INPUT_PARAMS,
    ERR_FAIL_MANDATORY_PARAMS_NOT_AVAILABLE;
}
