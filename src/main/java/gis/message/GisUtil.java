/*
 * Finds where an HTTP response sends the client and parses WISPAccessGatewayParam payloads.
 * getRedirectURL prefers the Location header and falls back to getMetarefreshURL on the body.
 * getGISInfo delegates to GisMessageParser. getCGInfo cuts the root element out of the page and
 * passes it to PreLoginParser.
 */
package gis.message;

import app.device.state.StringUtils;
import app.net.http.HttpResponse2;
import app.util.AppHelpers;
import logging.connection.ConnectionLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GisUtil
{

    public GisUtil(String callerTag)
    {
        // The default tag is overwritten right away, so callerTag, even null, is what the methods
        // log under.
        logTag = "OM.GisUtil";
        logTag = callerTag;
    }

    public String getMetarefreshURL(String bodyString)
    {
        String url = null;
        if(bodyString != null)
        {
            ArrayList metaElements = new ArrayList();
            // Positions are found in the lower-cased copy but cut from the original, so the URL
            // keeps its case.
            String searchBody = bodyString.toLowerCase();
            int pos = 0;
            do
            {
                if((pos = searchBody.indexOf("<meta", pos)) == -1)
                    break;
                int close = searchBody.indexOf(">", pos);
                if(close != -1)
                {
                    int elementEnd = close + 1;
                    String element = bodyString.substring(pos, elementEnd);
                    ConnectionLogger.info(logTag, new Object[] {
                        AppHelpers.concatObject("element: ", element)
                    });
                    metaElements.add(element);
                }
                // Stepping past this match's start lets the next indexOf find the following meta
                // element.
                pos++;
            } while(true);
            for(Iterator iterator = metaElements.iterator(); iterator.hasNext();)
            {
                String meta = (String)iterator.next();
                String meta_lc = meta.toLowerCase();
                String s = null;
                if(meta_lc.contains("http-equiv") && meta_lc.contains("refresh") && meta_lc.contains("content"))
                {
                    int start = meta_lc.indexOf("url=");
                    if(start != -1)
                    {
                        // The URL ends at the first double quote after "url=", or at '>' when no
                        // quote follows.
                        int end = meta_lc.indexOf("\"", start);
                        if(end == -1)
                            end = meta_lc.indexOf(">", start);
                        if(end != -1)
                        {
                            int prefix = 4;
                            start += prefix;
                            s = meta.substring(start, end);
                            ConnectionLogger.info(logTag, new Object[] {
                                AppHelpers.concatObject("found meta refresh url:", s)
                            });
                        }
                    }
                }
                if(s != null)
                {
                    url = s;
                    break;
                }
            }

        }
        if(url != null)
            ConnectionLogger.logDiagInfoEx(logTag, "found metarefresh URL: ", url);
        return url;
    }

    public String getRedirectURL(HttpResponse2 httpResponse)
    {
        Map headerFields = httpResponse.getHeaderFields();
        String p_local = "location";
        // Header names are compared without regard to case. If none matches, the literal
        // "location" is looked up, which may be absent.
        for(Iterator iterator1 = headerFields.keySet().iterator(); iterator1.hasNext();)
        {
            String k = (String)iterator1.next();
            if(k.compareToIgnoreCase("location") == 0)
            {
                p_local = k;
                break;
            }
        }
        List redirectList = (List)headerFields.get(p_local);
        String redirectUrl;
        if(redirectList == null || redirectList.size() == 0)
        {
            redirectUrl = null;
        }
        else
        {
        // This loop only logs every Location value; the result is taken from the first entry.
        Iterator iterator2 = redirectList.iterator();
        do
        {
            if(!iterator2.hasNext())
                break;
            redirectUrl = (String)iterator2.next();
            ConnectionLogger.logDiagInfoEx(logTag, "redirect URL: ", redirectUrl);
        } while(true);
        String url = (String)redirectList.get(0);
        if(url != null)
            redirectUrl = url;
        else
            redirectUrl = null;
        if(redirectUrl != null)
            ConnectionLogger.logDiagInfoEx(logTag, "found location redirect URL: ", redirectUrl);
        }
        // Both a missing and an empty Location fall back to the body. getMetarefreshURL returns
        // null for a null body.
        if(StringUtils.isNullOrEmpty(redirectUrl))
        {
            ConnectionLogger.logDiagInfoEx(logTag, "Location redirect url not found, checking for metarefresh Url");
            redirectUrl = getMetarefreshURL(httpResponse.responseBody);
        }
        if(StringUtils.isNullOrEmpty(redirectUrl))
            ConnectionLogger.logDiagInfoEx(logTag, "Metarefresh Url not found");
        return redirectUrl;
    }

    /**
     * Returns null whenever parse reports failure, including on exceptions.
     */
    public GisMessage getGISInfo(String gisResponse)
    {
        GisMessageParser gisParser = new GisMessageParser();
        if(gisParser.parse(gisResponse))
            return gisParser.info;
        else
            return null;
    }

    public PreLoginMessage getCGInfo(String gisResponse)
    {
        PreLoginMessage m=null;
        // A non-empty page without either pre-login tag returns null at once. A null or empty page
        // continues, logs an error and also returns null.
        if(!StringUtils.isNullOrEmpty(gisResponse) && !gisResponse.contains("<PreLogin>") && !gisResponse.contains("<PreLoginStatusReply>"))
            return null;

            PreLoginParser parser = new PreLoginParser();
            ConnectionLogger.info("OM.CaptchaMessageParser", new Object[] {
                "start parse"
            });
            boolean blParsed=false;
            if(StringUtils.isNullOrEmpty(gisResponse))
            {
                ConnectionLogger.error("OM.CaptchaMessageParser", "no gis response found");
            }else if(!gisResponse.contains("<WISPAccessGatewayParam"))
            {
                ConnectionLogger.error("OM.CaptchaMessageParser", "no start tag found");
            }else {
                int trim_start = gisResponse.indexOf("<WISPAccessGatewayParam");
                int trim_end = gisResponse.indexOf("</WISPAccessGatewayParam", trim_start);
                if(trim_end == -1)
                {
                    ConnectionLogger.error("OM.CaptchaMessageParser", "no end tag found");
                    return m;
                }
                // 24 is the length of "</WISPAccessGatewayParam", and the extra 1 keeps the '>'
                // assumed to follow it.
                trim_end = trim_end + 24 + 1;
                String trimmed = gisResponse.substring(trim_start, trim_end);
                parser.processXmlResponse(trimmed);
                blParsed=true;
            }
           // parser.info is cast, so any other type there throws ClassCastException.
           if (blParsed)  m =(PreLoginMessage)parser.info;

        return m;
    }

    /**
     * Set by the constructor and used for every log line except those in getCGInfo, which log
     * under a fixed tag.
     */
    public String logTag;
}
