/*
 * Hand-rolled scanner for a WISPAccessGatewayParam XML block. parse cuts the input down to the
 * root tag and walks one child element. Each leaf field inside it goes through setGISTagValue into
 * info. Every helper reads or strips the front of the shared buffer field, so they must be called
 * in parse order on a single input.
 */
package gis.message;

import app.device.state.Logger2;
import app.util.AppHelpers;

public class GisMessageParser
{
    /**
     * Holds the fields of the last parse. initialize replaces it, and the constructor calls
     * initialize so setGISTagValue always has an object to write to.
     */
    public GisMessage info;
    /**
     * Unconsumed input, and null until parse sets it. Every compare, read and skip method cuts its
     * front, so the string only shrinks as parsing advances.
     */
    public String buffer = null;

    /**
     * Tags match case-insensitively, and unknown tags are ignored. Numeric tags are trimmed before
     * parsing, so " 5 " gives 5. A non-number throws NumberFormatException, which parse catches,
     * returning false.
     */
    public void setGISTagValue(String tag, String value)
    {
        Logger2.info("OM.GISMessageParser", new Object[] {AppHelpers.concatFourObjects("GIS Tag Name: ", tag, " GIS Tag value:", value)});
        if(tag.equalsIgnoreCase("AccessProcedure"))
            info.setAccessProcedure(value);
        else
        if(tag.equalsIgnoreCase("AccessLocation"))
            info.accessLocation = value;
        else
        if(tag.equalsIgnoreCase("LocationName"))
            info.locationName = value;
        else
        if(tag.equalsIgnoreCase("LoginURL"))
            info.loginUrl = value;
        else
        if(tag.equalsIgnoreCase("AbortLoginURL"))
            info.abortLoginUrl = value;
        else
        if(tag.equalsIgnoreCase("LoginResultsURL"))
            info.loginResultsUrl = value;
        else
        if(tag.equalsIgnoreCase("NextURL"))
            info.nextUrl = value;
        else
        if(tag.equalsIgnoreCase("LogoffURL"))
            info.logOffUrl = value;
        else
        if(tag.equalsIgnoreCase("Delay"))
            info.delay = Integer.parseInt(value.trim());
        else
        if(tag.equalsIgnoreCase("MessageType"))
            info.messageType = Integer.parseInt(value.trim());
        else
        if(tag.equalsIgnoreCase("ResponseCode"))
            info.responseCode = Integer.parseInt(value.trim());
        else
        if(tag.equalsIgnoreCase("RedirectionURL"))
            info.redirectionUrl = value;
        else
        if(tag.equalsIgnoreCase("ReplyMessage"))
            info.setReplyMessage(value);
    }

    /**
     * Returns the leading run up to the first whitespace or '>' and leaves that delimiter in the
     * buffer. For "Delay>10" it returns "Delay" and leaves ">10". It returns "" when the buffer is
     * empty or starts with a delimiter.
     */
    public final String readToken()
    {
        int i;
        for(i = 0; buffer.length() - i > 0; i++)
        {
            if(Character.isWhitespace(buffer.charAt(i)) || buffer.charAt(i) == '>')
                break;
        }

        if(i == 0)
        {
            return "";
        } else
        {
            String s = buffer.substring(0, i);
            buffer = buffer.substring(i);
            return s;
        }
    }

    /**
     * Returns everything before the first c and leaves c in the buffer. If c never occurs, the
     * whole buffer is returned and consumed.
     */
    public final String readUntilChar(char c)
    {
        int j;
        for(j = 0; buffer.length() - j > 0 && buffer.charAt(j) != c; j++) { }
        if(j == 0)
        {
            return "";
        } else
        {
            String s = buffer.substring(0, j);
            buffer = buffer.substring(j);
            return s;
        }
    }

    /**
     * Ampersand forms are decoded last, and &amp; passes through &#38 first, so text is decoded
     * only once: "&amp;lt;" yields "&lt;", not "<".
     */
    public String unescapeXml(String s)
    {
        String s1 = s;
        s1 = s1.replace("&lt;", "<");
        s1 = s1.replace("&#60", "<");
        s1 = s1.replace("&#x3C", "<");
        s1 = s1.replace("&#x3c", "<");
        s1 = s1.replace("&gt;", ">");
        s1 = s1.replace("&#62", ">");
        s1 = s1.replace("&#x3E", ">");
        s1 = s1.replace("&#x3e", ">");
        s1 = s1.replace("&apos;", "'");
        s1 = s1.replace("&#39", "'");
        s1 = s1.replace("&#x27", "'");
        s1 = s1.replace("&quot;", "\"");
        s1 = s1.replace("&#34", "\"");
        s1 = s1.replace("&#x22", "\"");
        s1 = s1.replace("&#38;", "&#38");
        s1 = s1.replace("&#x26;", "&#38");
        s1 = s1.replace("&amp;", "&#38");
        s1 = s1.replace("&#x26", "&");
        s1 = s1.replace("&#38", "&");
        return s1;
    }

    /**
     * On a match it consumes s and returns true. A buffer shorter than s still counts as a match
     * when it is a prefix of s, and it is then emptied: buffer "</WI" against
     * "</WISPAccessGatewayParam" gives true with buffer "". An empty buffer never matches.
     */
    public Boolean compareBuffer(String s)
    {
        Boolean boolean1 = Boolean.valueOf(false);
        if(buffer.length() <= 0)
            return boolean1;
        if(s.length() <= buffer.length())
        {
            if(!buffer.startsWith(s))
                return boolean1;
            buffer = buffer.substring(s.length());
        } else
        {
            if(!s.startsWith(buffer))
                return boolean1;
            buffer = "";
        }
        return Boolean.valueOf(true);
    }

    public void initialize()
    {
        // Any earlier parse result is discarded.
        info = new GisMessage();
    }

    public GisMessageParser()
    {
        initialize();
    }

    /**
     * Returns true only when the root closing tag directly follows the first child's closing tag,
     * with whitespace and comments allowed between them. Null or failing input returns false, and
     * any exception is logged and turned into false.
     */
    public boolean parse(String s)
    {
        boolean flag = false;
        try
        {
        Logger2.info("OM.GISMessageParser", new Object[] {"Start GISMessageParser.Parse"});
         if(s != null)
        {
        if(s != "")
        {
        // Text before the first root start tag is dropped.
        int startIndex = s.indexOf("<WISPAccessGatewayParam");
        if(startIndex < 0)
        {
            Logger2.info("OM.GISMessageParser", new Object[] {"Start Tag not found"});
            return false;
        }
        buffer = s.substring(startIndex);
        // When the buffer does not start with the root tag, one character is dropped and the match
        // is retried. After a failed pass this searches forward for the next root tag.
        while(!flag && buffer.length() > 0)
        {
            if(!compareBuffer("<WISPAccessGatewayParam"))
            {
                buffer = buffer.substring(1);
                continue;
            }
            skipWhitespace();
            // Skips any attributes and the '>' of the root start tag.
            skipPastChar('>');
            skipInnerspace();
            if(!compareBuffer("<"))
                return flag;
            // This is the name of the first child element, whose leaf elements are the fields.
            String childTag = readToken();
            if(childTag.length() <= 0)
                return flag;
            skipWhitespace();
            if(!compareBuffer(">"))
                return flag;
            skipInnerspace();
            // The closing tag lacks its '>', which is consumed at the check after the loop.
            String closingTag = "</" + childTag;
            // Each pass consumes one field element or one stray character, so the loop always
            // makes progress.
            while(!compareBuffer(closingTag) && buffer.length() > 0)
            {
                if(compareBuffer("<"))
                {
                    String fieldName = readToken();
                    if(fieldName.length() > 0)
                    {
                        skipWhitespace();
                        if(compareBuffer("/>"))
                        {
                            // A self-closing field explicitly sets an empty value.
                            setGISTagValue(unescapeXml(fieldName), "");
                        } else
                        if(compareBuffer(">"))
                        {
                            String fieldValue = "";
                            // Trace for "<Delay>5</Delay>": readUntilChar gives "5", then the next
                            // check consumes "</" and the loop ends with fieldValue "5". A CDATA
                            // section is read up to its first ']', and the rest through '>' is
                            // skipped.
                            while(!compareBuffer("</") && fieldValue == "" && buffer.length() > 0)
                            {
                                String text = readUntilChar('<');
                                if(text.length() > 0)
                                    fieldValue = fieldValue + unescapeXml(text);
                                if(compareBuffer("<![CDATA["))
                                {
                                    fieldValue = unescapeXml(fieldValue + readUntilChar(']'));
                                    skipPastChar('>');
                                } else
                                if(text.length() <= 0)
                                    break;
                            }

                            // An empty or whitespace-free empty value is not stored, so an element
                            // like <Delay></Delay> leaves the field unchanged.
                            if(fieldValue.length() > 0)
                                setGISTagValue(fieldName, fieldValue.trim());
                            // After "</" has been consumed, this drops the rest of the field's
                            // closing tag, for example "Delay>".
                            skipPastChar('>');
                        }
                    }
                } else
                    buffer = buffer.substring(1);
                skipInnerspace();
            }
            // Consumes the '>' of the child's closing tag.
            if(compareBuffer(">"))
            {
                skipInnerspace();
                if(compareBuffer("</WISPAccessGatewayParam"))
                {
                    flag = true;
                }
            }
        }

        Logger2.info("OM.GISMessageParser", new Object[] {"End GISMessageParser.Parse"});
        return flag;
    }
    return false;
    }
    return false;
    }catch(Exception e){
        Logger2.error("OM.GISMessageParser", AppHelpers.appendExceptionMessage(e, AppHelpers.wrapStringBuilder("Exception: ")));
        return false;
    }
    }

    /**
     * Repeats until a pass removes neither a comment nor whitespace. If no "-->" follows, trimming
     * reaches an empty buffer and substring throws, which parse turns into false.
     */
    public void skipInnerspace()
    {
        boolean flag;
        do
        {
            flag = false;
            if(compareBuffer("<!--"))
            {
                while(!compareBuffer("-->")) 
                    buffer = buffer.substring(1);
                flag = true;
            }
            if(skipWhitespace().booleanValue())
                flag = true;
        } while(flag && buffer.length() > 0);
    }

    /**
     * Drops everything through the first c, including c itself, and empties the buffer when c is
     * absent.
     */
    public void skipPastChar(char c)
    {
        if(buffer.length() <= 0)
            return;
        for(; buffer.length() > 0 && buffer.charAt(0) != c; buffer = buffer.substring(1)) { }
        if(buffer.length() > 0)
            buffer = buffer.substring(1);
    }

    /**
     * Reports whether anything was removed; skipInnerspace relies on this to decide whether to
     * loop again.
     */
    public Boolean skipWhitespace()
    {
        boolean flag;
        for(flag = false; buffer.length() > 0 && Character.isWhitespace(buffer.charAt(0)); buffer = buffer.substring(1))
            flag = true;

        return Boolean.valueOf(flag);
    }

    @Override
    public String toString()
    {
        if(info != null)
            return info.toString();
        else
            return "";
    }

    /**
     * The WISPAccessGatewayParam element of a page, from its start tag to its closing tag, or ""
     * when the page has none.
     */
    public String retriveWispAccessGateWayParamData(String response)
    {
        int start = response.indexOf("<WISPAccessGatewayParam");
        int end = response.indexOf("</WISPAccessGatewayParam>");
        // The end < start check also covers a closing tag that appears only before the first start
        // tag.
        if (start < 0 || end < start)
            return "";
        return response.substring(start, end + "</WISPAccessGatewayParam>".length());
    }
}
