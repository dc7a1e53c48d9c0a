/*
 * Builds an SQM diagnostic record for authorization checks: any non-empty extAttr1–extAttr4 values
 * followed by a version-2 "authcheck" payload element that wraps a caller-supplied string, all
 * inside `<diag>`. Records belong in authcheck_diag.xml in the private SQM directory. For upload
 * they are renamed to the "sending_" file and wrapped in `<sqmList>`, as AuthCheckHelper does.
 */
package app.sqm;

import android.content.Context;

import java.io.File;

/**
 * Authorization Check Diagnostic record
 */
public class AuthCheckDiagnosticRecord extends BaseRecord implements SqmRecord {

    public String recType, subRecType;
    /**
     * Inserted verbatim into the payload element; if left null, String.format renders it as the
     * text "null".
     */
    public String payload;

    @Override
    public String getFormattedRecord(Context context) {
        StringBuffer s = new StringBuffer(1024);
        addAttribute(s, "extAttr1");
        addAttribute(s, "extAttr2");
        addAttribute(s, "extAttr3");
        addAttribute(s, "extAttr4");

        // Values must follow the placeholder order: type, integer version 2 for %d, epoch
        // milliseconds, then the payload text.
        Object[] payLoadValues = {"authcheck",
                2,
                System.currentTimeMillis(),
                payload
        };

        String formattedPayload = String.format(
                "<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>", payLoadValues);
        s.append(formattedPayload);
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
        File dir = context.getDir("SQM", Context.MODE_PRIVATE);
        File f = new File(dir, "authcheck_diag.xml");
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
        // The "sending_" prefix keeps the upload copy apart from the file that new records go to.
        return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sending_" + "authcheck_diag.xml").toString();
    }

    /**
     * Null or empty values produce no element, so unset extension attributes simply vanish from
     * the record.
     */
    public void addAttribute(StringBuffer s, String attributeName) {
        String value = getAttribute(attributeName);
        if (value != null && value.length() > 0) {
            s.append(String.format("<%s>%s</%s>\n", attributeName, value, attributeName));
        }
    }
}
