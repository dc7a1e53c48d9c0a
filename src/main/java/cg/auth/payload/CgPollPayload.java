/*
 * Poll payload that keeps the parsed gateway message and hands its preLoginResultsUrl to
 * PollUrlPayload as the first poll URL.
 */
package cg.auth.payload;

import gis.auth.payload.PollUrlPayload;
import gis.message.PreLoginMessage;

public class CgPollPayload extends PollUrlPayload {
    public final PreLoginMessage cgInfo;

    public CgPollPayload(PreLoginMessage cgInfo) {
        super(cgInfo.preLoginResultsUrl);
        this.cgInfo = cgInfo;
    }
}
