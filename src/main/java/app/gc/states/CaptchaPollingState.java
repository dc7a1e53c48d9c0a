/*
 * Runs the captcha polling step of a gateway login. Each polled HTTP response is scanned twice
 * into one parser: once for a WISPAccessGatewayParam block, and once for a CaptchaReply or
 * CaptchaPollReply element. The values found become one CaptchaMessage. onEnter resets the polling
 * counters inherited from the parent state, takes the poll URL from the PollUrlPayload and starts
 * polling. processHttpResponse then handles each response and either posts a GCCaptchaSuccessEvt,
 * polls again at redirectUrl, or reports a numeric failure code. redirectUrl and captchaRetryCount
 * carry over between responses until the state is entered again.
 */
package app.gc.states;

import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.statemachine.StateMachineEvent;

import raltalia.payload.CaptchaPayload;
import gis.auth.handler.CaptchaPollState;
import gis.message.CaptchaMessage;
import gis.message.GisAndCaptchaParser;
import gis.message.GisUtil;
import gis.auth.payload.PollUrlPayload;
import app.diagnostics.accumulator.LeafAccumulator;
import logging.connection.ConnectionLogger;
import app.net.http.HttpResponse2;
import app.statemachine2.StateMachine;
import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.device.state.StringUtils;

/**
 * This class extends the CaptchaPollState state.
 * It overrides the processHttpResponse method to parse GIS and captcha replies of the polled page.
 */

public class CaptchaPollingState extends CaptchaPollState
{
    /**
     * URL for the next poll and for the success event. It is set from the payload on entry and
     * replaced by a redirect URL or a loginResultsUrl found in a response.
     */
    public String redirectUrl;
    /**
     * Counts replies whose captcha response code is 100. It is reset on entry, and the 16th such
     * reply ends the flow with failure 20003.
     */
    public int captchaRetryCount;

    public CaptchaPollingState(final StateMachine sm)
    {
        super("GCCaptchaPollingState: ", sm);
    }

    @Override
    public void onEnter()
    {
        // The instanceof test also excludes null. With a payload of any other type, redirectUrl
        // keeps the value it already held.
        if ((mPayload != null) && (mPayload instanceof PollUrlPayload))
        {
            redirectUrl = ((PollUrlPayload) mPayload).pollUrl;
        }

        // reset the polling state before starting
        pollCount = 0;
        // Counts responses that yield no message at all; the 7th one ends polling with failure
        // 17502.
        redirectCount = 0;
        // amIOnPending stays false while startPolling runs and is set true only after it returns.
        amIOnPending = false;
        amIOnCheckCount = 0;
        // Start of this polling round, in milliseconds since the epoch.
        startTime = System.currentTimeMillis();
        // The poll entry configuration comes from the same payload that supplies the poll URL.
        amIOnConfig = ((PollUrlPayload) mPayload).pollEntry;

        startPolling((PollUrlPayload) mPayload);
        amIOnPending = true;
        // The captcha retry counter is cleared after polling has been started.
        captchaRetryCount = 0;
    }

    @Override
    public void continuePolling(String url)
    {
        // Adds no behaviour of its own. The calls inside this class go to super.continuePolling
        // directly.
        super.continuePolling(url);
    }

    @Override
    public void onTimeout()
    {
        // Running out of time while waiting for a reply is reported as captcha failure 20002.
        ConnectionLogger.i(TAG, CLASS_NAME, "Captcha timeout");
        notifyCaptchaFailure(20002);
    }

    /**
     * Parses the polled response for GIS and captcha tags and moves the captcha flow on.
     */
    @Override
    public void processHttpResponse(final HttpResponse2 aResponse)
    {
        // A null or empty body gives neither GIS nor captcha data, so it ends up on the redirect
        // path below.
        String response = aResponse.responseBody;
        ConnectionLogger.i(TAG, CLASS_NAME, "AP/Gateway response: ", AppUtils.getLogFilteredString(response, 1));

        // One parser collects both the GIS tag values and the captcha values. Its info, buffer and
        // captcha fields are read after both passes have run.
        GisAndCaptchaParser captchaParser = new GisAndCaptchaParser();
        // Used for its log tag and, when nothing is parsed, to find a redirect URL in the
        // response.
        GisUtil lGisUtil = new GisUtil(TAG);

        boolean gisOK = false;

        boolean isCaptchaPresent;
        if (StringUtils.isNullOrEmpty(response))
        {
            ConnectionLogger.e("OM.CaptchaMessageParser", "Not a valid captcha");
            isCaptchaPresent = false;
        }
        else
        {
            // An exact, case-sensitive substring search for either opening tag; the result only
            // decides the log line below.
            isCaptchaPresent = (response.indexOf("<CaptchaReply>") >= 0) || (response.indexOf("<CaptchaPollReply>") >= 0);
        }
        if (isCaptchaPresent == false)
        {
            ConnectionLogger.e(lGisUtil.logTag, "Captcha reply tags not present!");
        }

        // Stays empty unless the alternate parse finds a reply tag. An empty or null value skips
        // the fixed-tag extraction.
        String captchaXMLTag = "";

        ConnectionLogger.i("OM.CaptchaMessageParser", "Start CaptchaMessageParser.Parse");
        // Any exception during the GIS scan is logged and leaves gisOK false, and the captcha pass
        // still runs.
        try
        {

            // Parse for GIS tags
            Logger2.i("OM.GISMessageParser", "Start GISMessageParser.Parse");

            // Lets first deal with GIS-specific tags
            if ((response == null) || (response == ""))
            {
                // Nothing to parse!
                gisOK = false;
            }
            else
            {
                String xmlTag = "<WISPAccessGatewayParam";
                // The parser's buffer starts at the first occurrence of the opening tag; text
                // before it is dropped.
                int i = response.indexOf(xmlTag);

                if (i >= 0)
                {
                    captchaParser.buffer = response.substring(i);
                    boolean done = false;
                    // a malformed parameter block ends the parse without the closing log entry
                    parse:
                    {
                        // Moves forward one character at a time until the buffer starts with the
                        // opening tag, then reads the block. The loop stops when done is set or
                        // the buffer is used up.
                        while ((!done) && (captchaParser.buffer.length() > 0))
                        {
                            if (!captchaParser.compareBuffer(xmlTag))
                            {
                                // Skip forward one character
                                captchaParser.buffer = captchaParser.buffer.substring(1);
                            }
                            else
                            {
                                // Skips the attributes of the opening tag up to its '>' and the
                                // space after it, so the buffer should now begin with the first
                                // child element.
                                captchaParser.skipWhitespace();
                                captchaParser.skipPastChar('>');
                                captchaParser.skipInnerspace();
                                // The first child must be a well-formed start tag. Otherwise break
                                // parse leaves the labelled block, skipping the end log line and
                                // keeping gisOK false.
                                if (!captchaParser.compareBuffer("<"))
                                {
                                    break parse;
                                }
                                String tag = captchaParser.readToken();
                                if (tag.length() <= 0)
                                {
                                    break parse;
                                }
                                captchaParser.skipWhitespace();
                                if (!captchaParser.compareBuffer(">"))
                                {
                                    break parse;
                                }
                                captchaParser.skipInnerspace();
                                // Children are read until the first child's closing tag. For a
                                // first child <Abc>, the loop runs until the buffer starts with
                                // </Abc>.
                                String endxml = "</" + tag;
                                while ((!captchaParser.compareBuffer(endxml)) && (captchaParser.buffer.length() > 0))
                                {
                                    // A pass that consumes nothing is caught by comparing against
                                    // this length, and the one-character skip below then keeps the
                                    // loop from spinning on unexpected text.
                                    int lengthBefore = captchaParser.buffer.length();
                                    if (captchaParser.compareBuffer("<"))
                                    {
                                        String key = captchaParser.readToken();
                                        if (key.length() > 0)
                                        {
                                            captchaParser.skipWhitespace();
                                            if (captchaParser.compareBuffer("/>"))
                                            {
                                                // A self-closing element such as <Key/> is stored
                                                // with an empty value.
                                                captchaParser.setGISTagValue(captchaParser.unescapeXml(key), "");
                                            }
                                            else if (captchaParser.compareBuffer(">"))
                                            {
                                                String value = "";
                                                // Collects text until a closing tag begins. Plain
                                                // text is unescaped; a CDATA section is read up to
                                                // its first ']'. Then the whole value is unescaped
                                                // again and the rest of the section up to '>' is
                                                // skipped.
                                                while ((!captchaParser.compareBuffer("</")) && (value == ""))
                                                {
                                                    int valueLengthBefore = captchaParser.buffer.length();
                                                    String temp = captchaParser.readUntilChar('<');
                                                    if (temp.length() > 0)
                                                    {
                                                        value += captchaParser.unescapeXml(temp);
                                                    }
                                                    if (captchaParser.compareBuffer("<![CDATA["))
                                                    {
                                                        value += captchaParser.readUntilChar(']');
                                                        value = captchaParser.unescapeXml(value);
                                                        captchaParser.skipPastChar('>');
                                                    }
                                                    // Stops when neither read moved the buffer, which
                                                    // keeps this loop from running endlessly.
                                                    if (captchaParser.buffer.length() == valueLengthBefore)
                                                    {
                                                        break;
                                                    }
                                                }
                                                // Empty values are not stored, and stored values are
                                                // trimmed of surrounding whitespace.
                                                if (value.length() > 0)
                                                {
                                                    captchaParser.setGISTagValue(key, value.trim());
                                                }
                                                // Skips past the '>' of the element's closing tag.
                                                captchaParser.skipPastChar('>');
                                            }
                                        }
                                    }
                                    captchaParser.skipInnerspace();
                                    if ((captchaParser.buffer.length() > 0) && (captchaParser.buffer.length() == lengthBefore))
                                    {
                                        // Skip forward one character
                                        captchaParser.buffer = captchaParser.buffer.substring(1);
                                    }
                                }
                                // gisOK is set only when, after the inner loop, the buffer is at
                                // '>' and, past whitespace, at the closing WISPAccessGatewayParam
                                // tag. Otherwise the outer loop keeps scanning forward one
                                // character at a time.
                                if (captchaParser.compareBuffer(">"))
                                {
                                    captchaParser.skipInnerspace();
                                    if (captchaParser.compareBuffer("</WISPAccessGatewayParam"))
                                    {
                                        done = true;
                                        gisOK = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // Reached only when the loop ends without a break parse.
                        Logger2.i("OM.GISMessageParser", "End GISMessageParser.Parse");
                    }
                }
                else
                {
                    // A response without the opening tag gives no GIS data.
                    Logger2.i("OM.GISMessageParser", "Start Tag not found");
                    gisOK = false;
                }
            }
        }

        catch (Exception ex)
        {
            StringBuilder logEntry = new StringBuilder();
            logEntry.append("Exception: ");
            logEntry.append(ex.getMessage());
            Logger2.e("OM.GISMessageParser", logEntry.toString());
            gisOK = false;
        }

        //
        // Next, let's deal with Captcha-specific stuff
        //
        boolean captchaOK = false;

        // The captcha pass runs for any non-empty body, whether or not the GIS pass succeeded.
        if (StringUtils.isNullOrEmpty(response) == false)
        {
            String completeCaptchaReply;

            try
            {
                // cut out the complete CaptchaReply or CaptchaPollReply element
                completeCaptchaReply = "";
                boolean isCaptchaReply = true;
                // CaptchaReply is preferred; CaptchaPollReply is searched for only when
                // CaptchaReply is absent.
                int index = response.indexOf("<CaptchaReply>");
                if (index < 0)
                {
                    isCaptchaReply = false;
                    index = response.indexOf("<CaptchaPollReply>");
                }
                if (index >= 0)
                {
                    // The opening tag begins with '<', so start equals index.
                    int start = response.indexOf('<', index);
                    if (start >= 0)
                    {
                        // The closing tag's length is added so the substring includes it: 15 for
                        // </CaptchaReply>, 19 for </CaptchaPollReply>. For example, a closing
                        // CaptchaReply tag at offset 40 gives end 55.
                        int end = isCaptchaReply ? response.indexOf("</CaptchaReply>", start + 1) + 15
                                : response.indexOf("</CaptchaPollReply>", start + 1) + 19;
                        completeCaptchaReply = response.substring(start, end);
                    }
                }
            }
            catch (Exception e1)
            {
                // Any exception leaves the reply null, so processXmlResponse is skipped and the
                // alternate parse runs.
                ConnectionLogger.e("OM.CaptchaMessageParser", e1.getMessage());
                completeCaptchaReply = null;
            }

            if (StringUtils.isNullOrEmpty(completeCaptchaReply) == false)
            {
                // The XML parse of the cut-out element alone decides captchaOK here.
                captchaOK = captchaParser.processXmlResponse(completeCaptchaReply);
            }

            if (captchaOK == false)
            {
                ConnectionLogger.e("OM.CaptchaMessageParser", "Captcha tags, trying alternate parsing");

                // The alternate parse needs a non-empty parser buffer, as left by the parses
                // above.
                if (StringUtils.isNullOrEmpty(captchaParser.buffer) == false)
                {
                    String newBufferResponse = response;
                    // The tags are searched in a lower-cased copy so that any letter case matches,
                    // and the offset found is then applied to the original text.
                    String localbuffer = newBufferResponse.toLowerCase();
                    try
                    {
                        String tagName = "<CaptchaReply>";
                        String tag = tagName;
                        String taglower = tag.toLowerCase();
                        int index = localbuffer.indexOf(taglower);
                        if (index >= 0)
                        {
                            // Keeps everything from the tag to the end of the body, not just the
                            // element.
                            captchaXMLTag = newBufferResponse.substring(index);
                        }
                        else if (index < 0)
                        {
                            tag = "<CaptchaPollReply>";
                            taglower = tag.toLowerCase();
                            index = localbuffer.indexOf(taglower);
                            if (index >= 0)
                            {
                                captchaXMLTag = newBufferResponse.substring(index);
                            }
                            else if (index >= 0)
                            {
                                captchaXMLTag = null;
                            }
                        }
                    }
                    catch (Exception e1)
                    {
                        ConnectionLogger.e("OM.CaptchaMessageParser", e1.getMessage());
                        captchaXMLTag = null;
                    }
                }

                if (StringUtils.isNullOrEmpty(captchaXMLTag) == false)
                {
                    try
                    {
                        // Only these four values are extracted, from the first matching reply tag
                        // onward. A missing or empty value is skipped, and captchaOK becomes true
                        // even when none is found.
                        String[] m_ucBankDetails = { "MessageType", "ResponseCode", "ReplyMessage", "Retry" };
                        int countO = 0;

                        while (m_ucBankDetails.length > countO)
                        {
                            String keyName = m_ucBankDetails[countO];
                            String sTagData = captchaParser.extractTagValue(captchaXMLTag, keyName);

                            if (StringUtils.isNullOrEmpty(sTagData) == false)
                            {
                                captchaParser.setCaptchaValue(keyName, sTagData);
                            }
                            countO = countO + 1;
                        }
                        // Any exception in the extraction loop is logged and leaves captchaOK
                        // false.
                        captchaOK = true;
                    }
                    catch (Exception fae)
                    {
                        StringBuilder logEntryfae = new StringBuilder();
                        logEntryfae.append("Exception: ");
                        logEntryfae.append(fae.getMessage());
                        Logger2.e("OM.CaptchaMessageParser", logEntryfae.toString());
                        captchaOK = false;
                    }
                }
                else
                {
                    captchaOK = false;
                }
            }
        }

        CaptchaMessage captchaMessage = null;

        // A message is built if either pass succeeded. The parser's info object is reused, and the
        // four captcha fields are copied onto it from the parser.
        if (gisOK || captchaOK)
        {
            CaptchaMessage mess = (CaptchaMessage) captchaParser.info;
            mess.responseCode2 = captchaParser.responseCode;
            mess.messageType2 = captchaParser.messageType;
            mess.retry2 = captchaParser.retry;
            mess.replyMessage = captchaParser.replyMessage;
            captchaMessage = mess;
        }

        if (captchaMessage == null)
        {
            redirectCount++;
            // The check follows the increment, so six empty responses are tolerated and the
            // seventh fails with 17502.
            if (redirectCount > 6)
            {
                ConnectionLogger.logDiagInfo(TAG, CLASS_NAME, "GIS failure, redirect count exceeded while polling for Captcha result!!!");
                notifyCaptchaFailure(17502);
                return;
            }

            ConnectionLogger.i(TAG, CLASS_NAME, "GIS/Captcha lookup tags not found, looking for redirect URL");

            // With no parsed data, the only way forward is a redirect URL in the response; without
            // one the flow fails with 17302.
            String lRedirectURL = lGisUtil.getRedirectURL(aResponse);

            if (StringUtils.isNullOrEmpty(lRedirectURL))
            {
                ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Protocol error, no redirect or metarefresh URL found");
                notifyCaptchaFailure(17302);
                return;
            }
            else
            {
                // The redirect replaces redirectUrl, so later polls and the success event use it.
                redirectUrl = lRedirectURL;
                super.continuePolling(redirectUrl);
                return;
            }
        }
        else
        {
            // Captcha tags were present

            ConnectionLogger.i(TAG, CLASS_NAME, captchaMessage.toString());
            // The message text is recorded in the accumulator under "GISMessage" before any
            // decision is made.
            super.addLeafAccumulator(new LeafAccumulator("GISMessage", captchaMessage.toString()));
            boolean isCaptchaSuccess = false;
            boolean isCaptchaValidated = false;
            // Two pairs of codes are checked. messageType and responseCode are the message's own
            // fields, while messageType2 and responseCode2 were copied from the parser above.
            int m = captchaMessage.messageType;
            int captchaMessageType = captchaMessage.messageType2;
            int responseCode = captchaMessage.responseCode;
            int captchaResponseCode = captchaMessage.responseCode2;
            // a reply of type 140 with response code 50 or 100 ends the captcha polling
            if ((m == 140) && ((responseCode == 50) || (responseCode == 100)))
            {
                // On final success, the event targets the loginResultsUrl if the message has one,
                // else the current redirectUrl.
                String loginUrl = captchaMessage.loginResultsUrl;
                if (loginUrl != null)
                {
                    redirectUrl = loginUrl;
                }
                isCaptchaSuccess = true;
            }
            else
            {
                // Captcha type 140 maps response codes as follows. 50 marks the captcha as
                // validated. 100 counts a retry. 102 fails with 17102, and 255 fails with 17255.
                // Any other code is logged, and polling continues.
                if (captchaMessageType == 140)
                {
                    if (captchaResponseCode == 50)
                    {
                        ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Captcha validation successful, will proceed with authentication polling.");
                        isCaptchaValidated = true;
                    }
                    else if (captchaResponseCode == 100)
                    {
                        captchaRetryCount++;
                        ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Captcha Failed. Retry Count = " + captchaRetryCount);
                        // For example, the 16th reply with code 100 gives a count of 16, which is
                        // over 15 and ends the flow with 20003.
                        if (captchaRetryCount > 15)
                        {
                            ConnectionLogger.logDiagInfoEx(TAG, "Max number of captcha attempts exceeded");
                            super.notifyCaptchaFailure(20003);
                            return;
                        }
                    }
                    else if (captchaResponseCode == 102)
                    {
                        ConnectionLogger.e(TAG, CLASS_NAME, String.format("Capthca failed with response code: %d", captchaResponseCode));
                        super.notifyCaptchaFailure(17102);
                        return;
                    }
                    else if (captchaResponseCode == 255)
                    {
                        ConnectionLogger.e(TAG, CLASS_NAME, String.format("Capthca failed with response code: %d", captchaResponseCode));
                        super.notifyCaptchaFailure(17255);
                        return;
                    }
                    else
                    {
                        ConnectionLogger.i(TAG, CLASS_NAME, String.format("captcha polling: got captchaResponseCode=%d", captchaResponseCode));
                    }
                }
                else
                {
                    ConnectionLogger.i(TAG, CLASS_NAME,
                            String.format("captcha polling: got captchaMessageType=%d captchaResponseCode=%d", captchaMessageType, captchaResponseCode));
                }

                // Each reply that is not final passes its delay and the value 4 to handleDelay
                // before the next step.
                handleDelay(captchaMessage.delay, 4);
                // A loginResultsUrl in the reply becomes the next poll or event URL.
                String loginUrl = captchaMessage.loginResultsUrl;
                if (loginUrl != null)
                {
                    redirectUrl = loginUrl;
                }
            }

            StateMachineEvent stateEvent;
            if (isCaptchaSuccess)
            {
                // Only the final-success event carries the message, stored in its payload, which
                // is cast to CaptchaPayload. Both success events carry the accumulator.
                stateEvent = new GCCaptchaSuccessEvt(redirectUrl);
                stateEvent.mAccumulator = mAccumulator;

                ((CaptchaPayload) stateEvent.mPayload).gisMessage = captchaMessage;
            }
            else
            {
                // Without validation, for example after code 100 within the retry limit or any
                // unknown code, polling resumes at redirectUrl.
                if (!isCaptchaValidated)
                {
                    super.continuePolling(redirectUrl);
                    return;
                }
                // A validated captcha posts the success event without attaching the message.
                stateEvent = new GCCaptchaSuccessEvt(redirectUrl);
                stateEvent.mAccumulator = mAccumulator;
            }

            // GCCaptchaSuccess event
            super.postEvent(stateEvent);
        }
    }

}
