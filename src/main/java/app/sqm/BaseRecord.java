package app.sqm;

import app.device.state.StringUtils;

import java.util.Hashtable;

/**
 * Attribute map for SQM records. Hashtable rejects null keys and values, so the getters and setter
 * substitute "".
 */
public class BaseRecord extends Hashtable<String,String> {

    /**
     * Returns the attribute value XML escaped, or an empty string if it is not set
     * @param key: The key for the attribute to get value for
     *
     */
    public String getAttribute(String key) {
        String value = super.get(key);
        if (value == null) {
            value = "";
        }
        return StringUtils.XmlEscape(value);
    }

    /**
     * Same as getAttribute but without XML escaping. Use it only where the value is not written
     * into XML.
     */
    public String getRawAttribute(String key) {
        String value = super.get(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public SqmRecord.SqmRecordResult setAttribute(String name, String value)
    {
        if (name == null || name.length() == 0) {
            return SqmRecord.SqmRecordResult.ERR_FAIL_INVALID_INPUT_PARAMS;
        }
        if (value == null) {
            value = "";
        }
        super.put(name, value);
        return SqmRecord.SqmRecordResult.ERR_SUCCESS;
    }
}
