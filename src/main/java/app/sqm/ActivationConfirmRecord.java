/*
 * Activation confirmation record that is serialized to XML and POSTed. buildXml reads each raw
 * attribute kept by BaseRecord, escapes it with XmlEscape, and nests it in a fixed element order.
 * sendActivationConfirmRecord builds the XML, takes the post URL from Config, and sends it as
 * text/xml through an ActivationHttpCallback. The outcome is reported only as a log line from that
 * callback.
 */
package app.sqm;

import android.content.Context;

import app.config.Config;
import app.device.state.AppConstants;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;

public class ActivationConfirmRecord extends BaseRecord
{

    public static enum ActivationType
    {
        Generic,
        Code,
        Wizard,
        Accuris,
        API
    }

    /**
     * Owns its own OMHttpClient, created with this object as its callback. Status 200 is logged as
     * success; any other status logs a generic failure without the response body.
     */
    private class ActivationHttpCallback
        implements HttpInterfaceCallback
    {

        public OMHttpClient request;

        public void httpInterfaceCallback(RequestData requestdata)
        {
            if (request.getStatusCode() == 200)
            {
                Logger2.info("OM.ActivationRecord", new Object[] {
                    "Successfully sent the activation confirm record"
                });
                return;
            } else
            {
                Logger2.error("OM.ActivationRecord", "Failed to send activation confirm record");
                return;
            }
        }


        public ActivationHttpCallback(String agent)
        {
            request = null;
            request = new OMHttpClient(this, agent);
        }
    }


    public ActivationConfirmRecord()
    {
    }

    /**
     * Each leaf value is escaped exactly once, right where it is read. The wrapping fragments such
     * as bundleRequest and principal are built from already-escaped pieces, so they are not
     * escaped again.
     */
    public final String buildXml()
    {
        String bundleClass = String.format("<bundleClass>%s</bundleClass>", new Object[] {
            StringUtils.XmlEscape(getRawAttribute("bundleClass"))
        });
        String name = String.format("<name>%s</name>", new Object[] {
            StringUtils.XmlEscape(getRawAttribute("name"))
        });
        String platform = String.format("<platform>%s</platform>", new Object[] {
            StringUtils.XmlEscape(getRawAttribute("platform"))
        });
        String version = String.format("<version>%s</version>", new Object[] {
            StringUtils.XmlEscape(getRawAttribute("version"))
        });
        // bundleRequest groups bundleClass, name, platform and version in that order.
        String bundleRequest = String.format("<bundleRequest>%s%s%s%s</bundleRequest>", new Object[] {
            bundleClass, name, platform, version
        });
        String comments = String.format("<comments>%s</comments>", new Object[] {
            StringUtils.XmlEscape(getRawAttribute("comments"))
        });
        String companyId = String.format("<companyId>%s</companyId>", new Object[] {
            StringUtils.XmlEscape(getRawAttribute("companyId"))
        });
        String guid = String.format("<guid>%s</guid>", new Object[] {
            StringUtils.XmlEscape(getRawAttribute("guid"))
        });
        String pin = String.format("<pin>%s</pin>", new Object[] {
            StringUtils.XmlEscape(getRawAttribute("pin"))
        });
        String email = String.format("<email>%s</email>", new Object[] {
            StringUtils.XmlEscape(getRawAttribute("email"))
        });
        String nai = String.format("<nai>%s</nai>", new Object[] {
            StringUtils.XmlEscape(getRawAttribute("nai"))
        });
        // principal holds the email element directly, followed by the nai element wrapped in user.
        String principal = String.format("<principal>%s<user>%s</user></principal>", new Object[] {
            email, nai
        });
        String profileId = String.format("<profileId>%s</profileId>", new Object[] {
            StringUtils.XmlEscape(getRawAttribute("profileId"))
        });
        String profileVersion = String.format("<profileVersion>%s</profileVersion>", new Object[] {
            StringUtils.XmlEscape(getRawAttribute("profileVersion"))
        });
        String status = String.format("<status>%s</status>", new Object[] {
            StringUtils.XmlEscape(getRawAttribute("status"))
        });
        // The nine fragments are concatenated in this fixed order under activationConfirmation,
        // and that order defines the document's layout.
        return String.format("<activationConfirmation>%s%s%s%s%s%s%s%s%s</activationConfirmation>", new Object[] {
            bundleRequest, comments, companyId, guid,
            pin, principal, profileId, profileVersion,
            status
        });
    }

    /**
     * Returns the escaped value, whereas buildXml reads getRawAttribute directly so that nothing
     * is escaped twice.
     */
    public String getAttribute(String name)
    {
        return StringUtils.XmlEscape(getRawAttribute(name));
    }

    public void sendActivationConfirmRecord(Context context, ActivationType activationtype)
    {
        // Locking on this serializes concurrent sends of the same record.
        synchronized (this)
        {
        	Logger2.info("OM.ActivationRecord", new Object[] {
                        "sendHttpRequest with ActivationConfirmRecord"
                    });
        	String xml = buildXml();
        	xml = String.format("%s", new Object[] {
        			xml
        	});

        	String url = Config.getInstance(context).settings.getActivationRecordPostURL();

        	// The request is sent with the app name as its agent and the body as text/xml. The
        	// result reaches only the callback.
        	ActivationHttpCallback httpcallback = new ActivationHttpCallback(AppConstants.appName);
        	httpcallback.request.contentType = "text/xml";
        	httpcallback.request.sendHttpRequest(url, 1, xml, 0);
        	return ;

        }
    }
}
