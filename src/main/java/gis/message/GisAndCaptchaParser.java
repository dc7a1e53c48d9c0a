/*
 * Parses a gateway reply that may carry both a WISPAccessGatewayParam block and a CaptchaReply or
 * CaptchaPollReply block, filling a CaptchaMessage. parse first walks the gateway block through
 * the inherited buffer helpers, handing each child element to setGISTagValue. It then cuts out the
 * captcha block and feeds it to the inherited pull-parser loop; if that yields nothing it falls
 * back to a case-insensitive text scan with extractTagValue. Captcha values land in the parser's
 * own messageType, responseCode, retry and replyMessage fields and are copied into info only at
 * the end, so initialize must run first to put a CaptchaMessage there.
 */
package gis.message;

import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.util.AppHelpers;
import logging.connection.ConnectionLogger;

public class GisAndCaptchaParser extends CaptchaParser {

	@Override
	public boolean parse(String xml) {
		ConnectionLogger.i("OM.CaptchaMessageParser", "Start CaptchaMessageParser.Parse");
		// result tracks the gateway stage and capResult the captcha stage; parse returns true if
		// either succeeds.
		boolean result = false;
		boolean capResult = false;
        String captchaXml = null;
        
        try
        {
            Logger2.info("OM.GISMessageParser", "Start GISMessageParser.Parse");
            
            // A null or empty input skips both stages and parse returns false.
            if ((xml != null) && (xml != ""))
            {
                int index = xml.indexOf("<WISPAccessGatewayParam");
                if (index >= 0)
                {
                    // buffer starts at the gateway tag; the loops below shorten it from the front
                    // as they read.
                    this.buffer = xml.substring(index);
                    boolean done = false;
                    // leaving this block early skips the end log
                    gisParse:
                    {
                        while ((!done) && (this.buffer.length() > 0))
                        {
                            if (compareBuffer("<WISPAccessGatewayParam"))
                            {
                                skipWhitespace();
                                skipPastChar('>');
                                skipInnerspace();
                                if (compareBuffer("<"))
                                {
                                    // The first element inside the gateway tag is taken as the
                                    // wrapper and its children as the values, e.g. in
                                    // <WISPAccessGatewayParam><Redirect><LoginURL>u</LoginURL></Redirect>,
                                    // Redirect is the wrapper and LoginURL=u is stored.
                                    String tag = readToken();
                                    if (tag.length() > 0)
                                    {
                                        skipWhitespace();
                                        if (compareBuffer(">"))
                                        {
                                            skipInnerspace();
                                            // endTag has no closing '>', so the loop ends on
                                            // "</Redirect" whatever follows the name.
                                            String endTag = "</" + tag;
                                            while (!compareBuffer(endTag))
                                            {
                                                // Running out of text before the wrapper closes
                                                // leaves result false.
                                                if (this.buffer.length() == 0)
                                                    break gisParse;
                                                if (compareBuffer("<"))
                                                {
                                                    tag = readToken();
                                                    if (tag.length() > 0)
                                                    {
                                                        skipWhitespace();
                                                        if (compareBuffer("/>"))
                                                        {
                                                            // A self-closing child is stored with an empty
                                                            // value; its name goes through unescapeXml, unlike
                                                            // the name in the branch below.
                                                            setGISTagValue(unescapeXml(tag), "");
                                                        }
                                                        else if (compareBuffer(">"))
                                                        {
                                                            String value = "";
                                                            while (!compareBuffer("</"))
                                                            {
                                                                if (value != "")
                                                                    break;
                                                                String sub = readUntilChar('<');
                                                                if (sub.length() > 0)
                                                                    value += unescapeXml(sub);
                                                                if (compareBuffer("<![CDATA["))
                                                                {
                                                                    // CDATA content is read up to the first ']' and the
                                                                    // whole value is unescaped again before skipping
                                                                    // past '>'.
                                                                    sub = readUntilChar(']');
                                                                    value += sub;
                                                                    value = unescapeXml(value);
                                                                    skipPastChar('>');
                                                                }
                                                                else if (sub.length() == 0)
                                                                    break;
                                                            }
                                                            // A child whose text is empty is not passed to
                                                            // setGISTagValue at all, so it is never stored.
                                                            if (value.length() > 0)
                                                                setGISTagValue(tag, value.trim());
                                                            skipPastChar('>');
                                                        }
                                                    }
                                                }
                                                else
                                                    this.buffer = this.buffer.substring(1);
                                                skipInnerspace();
                                            }
                                            // Success needs the wrapper's close to be followed,
                                            // past inner space, by the gateway close tag; only
                                            // then are done and result set.
                                            if (compareBuffer(">"))
                                            {
                                                skipInnerspace();
                                                if (compareBuffer("</WISPAccessGatewayParam"))
                                                {
                                                    done = true;
                                                    result = true;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // Any malformed step before the wrapper's children
                                            // leaves the block with result still false.
                                            break gisParse;
                                        }
                                    }
                                    else
                                    {
                                        break gisParse;
                                    }
                                }
                                else
                                {
                                    break gisParse;
                                }
                            }
                            else
                            {
                                // Until buffer begins with the gateway tag, one character is
                                // dropped per pass.
                                this.buffer = this.buffer.substring(1);
                            }
                        }
                        Logger2.info("OM.GISMessageParser", "End GISMessageParser.Parse");
                    }
                }
                else
                    Logger2.info("OM.GISMessageParser", "Start Tag not found");
            }
            else
                result = false;
        }
        catch (Exception e)
        {
            // A failure in the gateway stage is logged and does not stop the captcha stage below.
            Logger2.error("OM.GISMessageParser", AppHelpers.appendExceptionMessage(e, AppHelpers.wrapStringBuilder("Exception: ")));
            result = false;
        }
        
        // The captcha stage runs for any non-empty input, whether or not the gateway stage
        // succeeded.
        if (!StringUtils.isNullOrEmpty(xml))
        {
            try
            {
                if (!StringUtils.isNullOrEmpty(xml))
                {
                    // The exact, case-sensitive tag <CaptchaReply> is preferred;
                    // <CaptchaPollReply> is tried only if it is absent, and executionMessage
                    // records which one was found.
                    int index = xml.indexOf("<CaptchaReply>");
                    boolean executionMessage = true;
                    if (index < 0)
                    {
                        index = xml.indexOf("<CaptchaPollReply>");
                        if (index < 0)
                        {
                            // With neither tag, captchaXml is empty and the alternate parsing
                            // below runs.
                            captchaXml = "";
                        }
                        else
                        {
                            executionMessage = false;
                        }
                    }
                    if (index >= 0)
                    {
                        index = xml.indexOf('<', index);
                        if (index >= 0)
                        {
                            int endIndex = 0;
                            if (executionMessage)
                            {
                                endIndex = xml.indexOf("</CaptchaReply>", index + 1);
                                // 15 is the length of "</CaptchaReply>", so the cut ends just
                                // after the closing tag; with the close at 200, substring ends at
                                // 215.
                                endIndex += 15;
                            }
                            else
                            {
                                endIndex = xml.indexOf("</CaptchaPollReply>", index + 1);
                                // 19 is the length of "</CaptchaPollReply>", so the poll block is
                                // cut through its closing '>'.
                                endIndex += 19;
                            }
                            captchaXml = xml.substring(index, endIndex);
                        }
                        else
                        {
                            captchaXml = "";
                        }
                    }
                }
                else
                {
                    captchaXml = "";
                }
            }
            catch (Exception e)
            {
                ConnectionLogger.e("OM.CaptchaMessageParser", e.getMessage());
                // Any failure while cutting the block leaves captchaXml null, which leads to the
                // alternate parsing.
                captchaXml = null;
            }
            
            if (!StringUtils.isNullOrEmpty(captchaXml))
            {
                // processXmlResponse walks the block with a pull parser and sets messageType,
                // responseCode, retry and replyMessage on this parser; it returns false if parsing
                // throws.
                capResult = processXmlResponse(captchaXml);
            }
            else
            {
                capResult = false;
            }
            
            if (!capResult)
            {
                // The alternate path runs when no block was cut out or the pull parser failed,
                // e.g. on malformed XML.
                ConnectionLogger.e("OM.CaptchaMessageParser", "Captcha tags, trying alternate parsing");
                captchaXml = null;
                
                // It runs only when the inherited buffer is not empty; otherwise captchaXml
                // becomes empty and capResult stays false.
                if (!StringUtils.isNullOrEmpty(buffer))
                {
                    String xmlLower = xml.toLowerCase();
                    try
                    {
                        // Both text and tag are lowered, so <captchareply> or <CAPTCHAREPLY> is
                        // found here even though the exact search above missed it.
                        int executeIndex = xmlLower.indexOf(("<CaptchaReply>").toLowerCase());
                        if (executeIndex >= 0)
                        {
                            // The captcha text runs from the tag to the end of xml; it is not cut
                            // at the closing tag.
                            captchaXml = xml.substring(executeIndex);
                        }
                        else 
                        {   
                            if (executeIndex < 0)
                            {
                                executeIndex = xmlLower.indexOf(("<CaptchaPollReply>").toLowerCase());
                                
                                if (executeIndex >= 0)
                                {
                                    captchaXml = xml.substring(executeIndex);
                                }
                                else
                                {
		                            if (executeIndex < 0)
		                            {
		                                captchaXml = "";
		                            }
		                        }          
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        ConnectionLogger.e("OM.CaptchaMessageParser", e.getMessage());
                        captchaXml = null;
                    }
                }
                else
                {
                    captchaXml = "";
                }
                
                if (!StringUtils.isNullOrEmpty(captchaXml))
                {
                    // capResult becomes true once a captcha tag is found, even if none of the four
                    // values below can be extracted.
                    capResult = true;
                    
                    try
                    {
                        String[] tags = {"MessageType", "ResponseCode", "ReplyMessage", "Retry"};               
                        for (String tag : tags)
                        {
                            // extractTagValue finds the tag name, skips past the next '>', then
                            // takes the text up to the '<' before the name's next occurrence, e.g.
                            // "<Retry> 3 </Retry>" gives "3".
                            String value = extractTagValue(captchaXml, tag);
                            
                            if (!StringUtils.isNullOrEmpty(value))
                            {
                                setCaptchaValue(tag, value);
                            }
                        }                        
                        
                    }
                    catch (Exception e)
                    {
                        // A non-numeric value makes setCaptchaValue throw; tags handled before it,
                        // in the order of the array, keep their values.
                        capResult = false;
                        Logger2.error("OM.CaptchaMessageParser", AppHelpers.appendExceptionMessage(e, AppHelpers.wrapStringBuilder("Exception: ")));
                    }
                }
            }
            
            if (result || capResult)
            {
                result = true;
            }
            else
            {
                result = false;
            }  
        }
        
        // Captcha values are copied into info only on success; the cast relies on initialize
        // having stored a CaptchaMessage there.
        if(result)
        {
        	((CaptchaMessage)info).responseCode2 = responseCode;
	        ((CaptchaMessage)info).messageType2 = messageType;	        
	        ((CaptchaMessage)info).retry2 = retry;
	        ((CaptchaMessage)info).replyMessage = replyMessage;
	        return true;
        }
        else
        {
        	return false;
        }
	}

	@Override
	public void initialize() {
		// Creates the CaptchaMessage that parse fills; calling it again replaces the previous
		// message.
		info = new CaptchaMessage();
	}

}
