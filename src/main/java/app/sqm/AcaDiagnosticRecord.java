/*
 * Builds an SQM diagnostic record for an ACA migration attempt: a `<diag>` element holding any
 * non-empty extAttr1–extAttr4 values plus a version-1 "acamigration" payload whose body is JSON
 * built from the migration response. Callers set recType, subRecType, migration and the extension
 * attributes before asking for the formatted text. Records belong in aca_diag.xml in the
 * app-private SQM directory. Pending records are moved to a "sending_" name for upload and wrapped
 * in the `<sqmList>` header and footer.
 */
package app.sqm;

import android.content.Context;

import java.io.File;

import aca.registration.AcaResponse;
import app.device.state.Logger2;
import app.device.state.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AcaDiagnosticRecord extends BaseRecord implements SqmRecord {

    /**
     * Returned unchanged by the getters, so they stay null unless a caller assigns them.
     */
    public String recType,subRecType;
    /**
     * Source of the JSON payload body; when null the payload element is empty.
     */
    public AcaResponse migration;

    @Override
    public String getFormattedRecord(Context context) {
        StringBuffer s = new StringBuffer(1024);
        // Each extension attribute becomes an element only when set and non-empty, so a record may
        // carry none of the four.
        addAttribute(s,"extAttr1");
        addAttribute(s,"extAttr2");
        addAttribute(s,"extAttr3");
        addAttribute(s,"extAttr4");

        // Order must match the format placeholders: type string, version, current epoch
        // milliseconds, then the JSON text; version must stay an integer and the timestamp a long
        // for %d.
        Object[] payloadvalues = {"acamigration",
                1,
                System.currentTimeMillis(),
                getPayLoad()
        };

        String formattedPayload = String.format(
                "<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>", payloadvalues);
        s.append(formattedPayload);
        // With only extAttr1 set to "P" this gives `<diag><extAttr1>P</extAttr1>` plus a newline,
        // then `<payload payloadType="acamigration" version="1" timestamp="..."> {...}
        // </payload></diag>`.
        return String.format("<diag>%s</diag>", s.toString());

    }


    @Override
    public boolean appendFile() {
        return true;
    }

    @Override
    public String getRecType() {
        return recType;
    }

    @Override
    public String getSubRecType() {
        return subRecType;
    }

    @Override
    public String getFileName(Context context) {
        // getDir creates the private SQM directory if it does not exist yet.
        File dir = context.getDir("SQM", Context.MODE_PRIVATE);
        File f = new File(dir, "aca_diag.xml");
        return f.toString();
    }

    public String getXMLHeader() {
        return "<sqmList>";
    }

    public String getXMLFooter() {
        return "</sqmList>";
    }

    @Override
    public String getAtrributeValue(String attributename) {
        return get(attributename);
    }

    @Override
    public boolean containsAttribute(String attributename) {
        return containsKey(attributename);
    }

    @Override
    public String getSQMLogFileName(Context context) {
        return getFileName(context);
    }

    public String getSendFileName(Context context) {
        // Same directory as getFileName but with a "sending_" prefix, so the file being filled and
        // the file being uploaded never share a name.
        return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sending_" + "aca_diag.xml").toString();
    }

    /**
     * Null or empty values are skipped; others are inserted between tags named after the
     * attribute.
     */
    public void addAttribute(StringBuffer s, String attributeName) {
        String value = getAttribute(attributeName);
        if (value != null && value.length() > 0) {
            s.append(String.format("<%s>%s</%s>\n", attributeName, value, attributeName));
        }
    }

    /**
     * Returns "" when migration is null. Otherwise it returns
     * `{"acaMigrationRecord":{"acaRequestParams":{...},"acaMigrationResponse":{...}}}`, where each
     * inner object is empty when its source (profile or errorResponse) is null.
     */
    private String getPayLoad(){
        String payload = "";
        if (migration == null) {
            return payload;
        }
        AcaResponse.AcaUserProfile profile = migration.profile;
        JSONObject requestParams = new JSONObject();
        // Null-valued fields add no key, because JSONObject.put with a null value stores nothing.
        if (profile != null){
            try {
                requestParams.put("lang", profile.lang);
                requestParams.put("targetplatform", profile.firstName);
                requestParams.put("targetclass", profile.lastName);
                requestParams.put("productname", profile.phoneNumber);
                requestParams.put("productversion", profile.deviceId);
                requestParams.put("guid", profile.getGuid());
                requestParams.put("manufacturer",profile.activationCode);
                requestParams.put("model",profile.sessionId);
                requestParams.put("username",profile.region);
                requestParams.put("passwordpresent",profile.locale);
                requestParams.put("profileid",profile.getProfileid());
                requestParams.put("customerid",profile.getCustomerid());
                requestParams.put("dialerid",profile.getDialerId());
                requestParams.put("timeStamp", profile.accountType);
                requestParams.put("emailaddress",profile.getEmailaddress());

            } catch (JSONException er) {
                // A failure stops the remaining puts for this object, but keys already added are
                // kept and the payload is still built.
                Logger2.error("SQMAcaDiagnosticRecord",er.getMessage());
            }

        }
        AcaResponse.AcaErrorResponse acamigrationError = migration.errorResponse;
        JSONObject migrationResponse = new JSONObject();
        if (acamigrationError != null){
            try {
                migrationResponse.put("httpResponseCode",acamigrationError.getHttpResponseCode());
                migrationResponse.put("error",acamigrationError.getError());
                migrationResponse.put("acaMigrationResponseCode",acamigrationError.errorDescription);
                migrationResponse.put("timeStamp",acamigrationError.errorSource);
                // "username" is added only when errorDescription equals "Success" ignoring case;
                // "SUCCESS" adds it, while null or "" skips it.
                if(!StringUtils.isNullOrEmpty(acamigrationError.errorDescription)){
                    if(acamigrationError.errorDescription.equalsIgnoreCase("Success")){
                        migrationResponse.put("username",acamigrationError.errorDetail);
                    }
                }
            } catch (JSONException er) {
                Logger2.error("SQMAcaDiagnosticRecord",er.getMessage());
            }
        }
        JSONObject main = new JSONObject();
        try {
            JSONObject payloadData = new JSONObject();
            payloadData.put("acaRequestParams",requestParams);
            payloadData.put("acaMigrationResponse",migrationResponse);
            main.put("acaMigrationRecord",payloadData);
        } catch (JSONException er) {
            Logger2.error("SQMAcaDiagnosticRecord",er.getMessage());
        }
        // If the outer puts failed, main is still empty and the payload is "{}".
        payload = main.toString();
        return payload;
    }
}
