/*
 * Reads hotspot JSON responses into one shared HotspotGPRecord and pulls a map key out of a
 * separate response. The basic parse clears every record field and keeps only the status and the
 * first result's reference. The detail parse fills address, phone, hours, photos and website into
 * that same instance without clearing it, so running basic and then detail leaves the reference
 * from the first beside the details of the second. Both return the shared record, so a record
 * returned earlier reflects later parses.
 */
package app.location;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *
 * This parser parses the basic and the detail hotspot GP responses
 * into a HotspotGPRecord, and reads the map key response.
 *
 */

public class HotspotGPResponseParser {

    /**
     * Shared by every parse call and returned by both record parsers.
     */
    public HotspotGPRecord record = new HotspotGPRecord();
    public HotspotGPResponseParser(Context context) {
    }

    /*
     * Parse basic
     */
    public HotspotGPRecord parseHotspotGPBasicResponse(String jsonString) {
        Object[] data = new Object[]{"start parseHotspotGPBasicResponse."};

        // Reset values left from a previous parse.
        record.openNow = null;
        record.detailReference = null;
        record.photoReferences = null;
        record.formattedAddress = null;
        record.phone = null;
        record.openHours = null;
        record.website = null;
        record.status = null;

        try {
            // A malformed string throws JSONException, which is caught below and leaves every
            // field null.
            JSONObject jsonObj = new JSONObject(jsonString);
            // optString gives an empty string when the key is absent, so a missing status also
            // counts as not OK and skips the reference.
            record.status = jsonObj.optString("status");
            if (record.status != null && !record.status.equals("OK")) {
                data = new Object[]{"Hotspot GP basic response status is NOT OK: " + record.status};

            } else {
                JSONObject detailObj;
                JSONArray resultArr = jsonObj.optJSONArray("results");
                // Only the first element of results is read; an empty array or a non-object entry
                // leaves detailReference null.
                if (resultArr != null && (detailObj = resultArr.optJSONObject(0)) != null) {
                    record.detailReference = detailObj.optString("reference");
                }
            }
        } catch (JSONException jsone) {
            data = new Object[]{jsone.getMessage()};
        }

        return record;
    }

    /*
     * Parse detail side
     */
    public HotspotGPRecord parseHotspotGPDetailResponse(Context context, String jsonString) {
        JSONObject jsonObj;
        JSONObject resultObj;
        JSONObject openHoursObj;
        JSONArray openHoursArr;
        JSONObject openObj;
        JSONObject closeObj;

        Object[] data = new Object[]{"start parseHotspotGPDetailResponse."};

        try {
            jsonObj = new JSONObject(jsonString);
            record.status = jsonObj.optString("status");
            // With a status other than OK, this call changes nothing but the status.
            if (record.status != null && !record.status.equals("OK")) {
                data = new Object[]{"Hotspot GP detail response status is NOT OK : " + record.status};

            } else {
                resultObj = jsonObj.optJSONObject("result");
                if (resultObj != null) {
                    record.formattedAddress = resultObj.optString("formatted_address");
                    record.phone = resultObj.optString("formatted_phone_number");
                    openHoursObj = resultObj.optJSONObject("opening_hours");
                    if (openHoursObj != null) {
                        record.openNow = openHoursObj.optString("open_now");
                        if ((openHoursArr = openHoursObj.optJSONArray("periods")) != null) {
                            JSONObject periodObj;
                            // Periods are keyed by the open day string, so a later period for the
                            // same day replaces an earlier one; a period without an open object is
                            // skipped.
                            Map<String, HotspotGPRecord.OpeningPeriod> openHourMap = new HashMap<String, HotspotGPRecord.OpeningPeriod>();
                            for (int i = 0; i < openHoursArr.length(); i++) {
                                if ((periodObj = openHoursArr.optJSONObject(i)) != null) {
                                    HotspotGPRecord.OpeningPeriod op = record.new OpeningPeriod();
                                    openObj = periodObj.optJSONObject("open");
                                    if (openObj != null) {
                                        String day = openObj.optString("day");
                                        op.openTime = formatTime(openObj.optString("time"));

                                        closeObj = periodObj.optJSONObject("close");
                                        // Without a close object the period keeps a null
                                        // closeTime.
                                        if (closeObj != null) {
                                            closeObj.optString("day"); // day
                                            op.closeTime = formatTime(closeObj.optString("time"));
                                        }

                                        openHourMap.put(day, op);
                                    }
                                }
                            }
                            // The old map is replaced only when a periods array exists; otherwise
                            // openHours keeps its previous value.
                            record.openHours = openHourMap;
                        }
                    }
                    JSONArray photoArr = resultObj.optJSONArray("photos");
                    if (photoArr != null) {
                        Map<String, String> photoMap = new HashMap<String, String>();
                        for (int i = 0; i < photoArr.length(); i++) {
                            JSONObject photoObj = photoArr.optJSONObject(i);
                            // Each photo reference maps to its attributions read as a string; a
                            // repeated reference keeps the last value.
                            photoMap.put(photoObj.optString("photo_reference"), photoObj.optString("html_attributions"));
                        }
                        record.photoReferences = photoMap;
                    }

                    record.website = resultObj.optString("website");
                    record.toString();
                }
            }
        } catch (JSONException jsone) {
            data = new Object[]{jsone.getMessage()};
        }

        return record;
    }

    // Turns a 24-hour "HHmm" time into a 12-hour "h:mm" time with am/pm; null if it can't be read.
    public final String formatTime(String time) {
        StringBuilder stringBuilder = new StringBuilder();
        String formatTime = null;

        try {
            // The first two characters are parsed as the hour, and the remaining characters are
            // carried over as the minutes text.
            int t = Integer.parseInt(time.substring(0, 2));
            if (t < 1) {
                // Hour 0: 0015 becomes 12:15am.
                formatTime = time.replaceFirst("00", "12:") + "am";
            } else if (t < 10) {
                // Hours 1 to 9 drop the leading zero: 0930 becomes 930, then 9:30am.
                formatTime = stringBuilder.append(time.substring(1)).insert(1, ':') + "am";
            } else if (t < 12) {
                formatTime = stringBuilder.append(time).insert(2, ':') + "am";
            } else if (t < 13) {
                // Hours 10 and 11 keep their digits, e.g. 1145 becomes 11:45am, and hour 12 does
                // the same with pm, e.g. 1230 becomes 12:30pm.
                formatTime = stringBuilder.append(time).insert(2, ':') + "pm";
            } else {
                // Later hours subtract twelve: 1745 gives 5, then :45, so 5:45pm.
                formatTime = stringBuilder.append(t - 12).append(":").append(time.substring(2)) + "pm";
            }
        } catch (NumberFormatException e) {
            Object[] data = new Object[]{e.getMessage()};
        } finally {
            // Because the return sits in finally, any exception from the try is discarded, so null
            // or too-short input also yields null instead of throwing.
            return formatTime;
        }
    }


    /*
     * Parse Google API key side
     */
    public String parseHotspotGoogleAPIKeyResponse(Context context, String apiKeyJsonString) {
        JSONObject jsonObj;
        Object[] data = new Object[]{"start parseHotspotGoogleAPIKeyResponse."};
        String apiKey = null;

        try {
            jsonObj = new JSONObject(apiKeyJsonString);
            // A missing MapKey field gives an empty string, while a malformed document leaves
            // null.
            apiKey = jsonObj.optString("MapKey");
        } catch (JSONException jsone) {
            data = new Object[]{jsone.getMessage()};
        }
        return apiKey;
    }
}
