/*
 * Gathers static helpers for the map screen: image download with redirect handling, distance and
 * size text formatting, and alert dialogs whose key and button listeners are built with a given
 * Handler. It also holds shared state: a static Context that getDistanceString reads for unit
 * strings, so it must be set before that call, and maps from place category to icon resource
 * names.
 */
package app.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import app.res.StringRes;

public class MapUtils {
    /**
     * Downloads an image
     *
     * @param url url address of the image to download
     * @return downloaded image, or null on failure
     */
    public static Bitmap HttpGetImage(String url) {
        // Redirects are turned off on this connection and handled by
        // openConnectionFollowRedirects, which follows up to five hops to http or https targets.
        HttpURLConnection urlConnection = null;
        try {
            URL u = new URL(url);
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();

            // Any exception here, including a 20 second timeout or the SecurityException for a bad
            // redirect, is caught below and gives null; a stream that does not decode to an image
            // also yields null.
            InputStream is = openConnectionFollowRedirects(urlConnection);
            Bitmap mybitmap = BitmapFactory.decodeStream(is);
            is.close();

            return mybitmap;

        } catch (Exception e) {
            // network or decoding failure: fall through and return null
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    /**
     * Opens a connection and follows possible redirects
     *
     * @param c HttpURLConnection
     * @return InputStream The responses to all requests to get all info
     * @throws IOException timeout or other network error.
     */
    public static InputStream openConnectionFollowRedirects(URLConnection c) throws IOException {
        boolean isRedirection;
        int redirects = 0;
        InputStream in = null;

        // Each pass reads the stream of the current connection; on a redirect it opens a
        // connection to the Location target and loops, so the stream of the last non-redirect
        // response is returned.
        do {
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).setInstanceFollowRedirects(false);
            }
            in = c.getInputStream();
            isRedirection = false;

            if (c instanceof HttpURLConnection) {
                HttpURLConnection hc = (HttpURLConnection) c;
                int resp = hc.getResponseCode();

                if (resp >= 300 && resp <= 307 && resp != 306 && resp != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    URL base  = hc.getURL();
                    String loc = hc.getHeaderField("Location");
                    URL target = null;

                    if (loc != null) {
                        target = new URL(base, loc);
                    }

                    hc.disconnect();

                    // A missing Location, a scheme other than http or https, or a sixth redirect
                    // aborts with SecurityException; redirects counts hops already followed, so
                    // five are allowed.
                    if (target == null || !(target.getProtocol().equals("http") || target.getProtocol().equals("https")) || redirects >= 5) {
                        throw new SecurityException("illegal URL redirect");
                    }

                    isRedirection = true;
                    redirects++;
                    c = target.openConnection();
                }
            }
        } while (isRedirection);
        return in;
    }

    // Formats with at most 2 decimal places, rounding up
    public static String formatDistanceValue(double value) {
        // With CEILING, 1.231 becomes 1.24 and 2.0 becomes 2 because # drops trailing zeros;
        // negative values move toward zero, so -1.239 becomes -1.23.
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.CEILING);

        return df.format(value);
    }

    /**
     * Returns true only when every character is '0' or '.', so "0.00" counts as zero but "0.01"
     * and "-0.0" do not.
     */
    public static boolean isZeroValue (String value) {
        boolean result = false;

        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) != '0' && value.charAt(i) != '.') {
                return result;
            }
        }

        result = true;

        return result;
    }

    /**
     * Display dialog to user to inform no records found
     *
     * @param context Context of the alert dialog
     * @param handler handler
     * @param title title
     * @param subtitle subtitle
     */
    public static void displayNoRecordDialog(Context context, Handler handler, String title, String subtitle) {
        // A null or empty title or subtitle is left unset. Key presses go to a BackKeyListener
        // built with the handler, and touches outside the dialog do not close it.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        if (title != null && title.length() != 0) {
            alertDialog.setTitle(title);
        }
        if (subtitle != null && subtitle.length() != 0) {
            alertDialog.setMessage(subtitle);
        }
        alertDialog.setOnKeyListener(new BackKeyListener(handler));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getResources().getString(StringRes.Ok),
                new NoOpClickListener());
        alertDialog.setCanceledOnTouchOutside(false);

        // The context must be an Activity or the cast throws ClassCastException; nothing is shown
        // while that activity is finishing.
        if (!((Activity) context).isFinishing())
            alertDialog.show();
    }

    /**
     * Builds a distance label from the first four characters of the number's decimal text, which
     * truncates rather than rounds; the value is taken as miles and converted to kilometres when
     * the flag is true. Unit strings come from the static context, which must already be set.
     */
    public static String getDistanceString(double distance, boolean hasBeenCalledFromNearbyLocationsFragment) {
        String distance_txt;

        int len = String.valueOf(distance).length();
        if (!hasBeenCalledFromNearbyLocationsFragment) {
            String mile_unit = context.getResources().getString(StringRes.mi);
            String num;
            // For example 3.14159 gives "3.14", while 0.001 gives "0.00", which isZeroValue
            // reports as zero, so the label shows 0 instead.
            if (len >= 4)
                num = String.valueOf(distance).substring(0, 4);
            else
                num = String.valueOf(distance).substring(0, len);

            if (isZeroValue(num)) 
                distance_txt = String.valueOf(0) + " " + mile_unit;
             else 
                distance_txt = num + " " + mile_unit;
        } else {
            String km_unit = context.getResources().getString(StringRes.km);

            // Converts miles to kilometres; 10 miles becomes about 16.09, shown as "16.0".
            distance *= 1.609344f;
            len = String.valueOf(distance).length();
            String num;
            if (len >= 4)
                num = String.valueOf(distance).substring(0, 4);
            else
                num = String.valueOf(distance).substring(0, len);

            if (isZeroValue(num)) 
                distance_txt = String.valueOf(0) + " " + km_unit;
             else 
                distance_txt = num + " " + km_unit;
        }

        return distance_txt;
    }

    /**
     * Values above 1 are shown in megabytes; others are multiplied by 1024 and shown in kilobytes,
     * so 0.5 becomes 512 and 2.341 becomes 2.35 megabytes.
     */
    public static String getSizeText(Context context, double size) {
        String sizeText;
        if (size > 1) {
            sizeText = formatDistanceValue(size) + " " + context.getString(StringRes.megabyte);
        } else {
            sizeText = formatDistanceValue(size * 1024) + " " + context.getString(StringRes.kilobyte);
        }
        return sizeText;
    }

    public static String getSizeText(Context context, int size) {
        // The count is capped at 5000 and scaled by 0.00034, so 2941 stays just under 1 and is
        // shown in kilobytes, while 2942 and above are shown in megabytes.
        double mfSize = (double) Math.min(size, 5000) * 0.00034;
        String sizeText;
        if (mfSize > 1) {
            sizeText = formatDistanceValue(mfSize) + " " + context.getString(StringRes.megabyte);
        } else {
            sizeText = formatDistanceValue(mfSize * 1024) + " " + context.getString(StringRes.kilobyte);
        }
        return sizeText;
    }

    /**
     * Display dialog to user to show network error (no network)
     * @param context Context of the alert dialog
     * @param handler handler
     * @param errCode HTTP error code
     */
    public static void showNetworkErrorDialog(Context context, Handler handler, int errCode) {
        /* Show network error dialog */
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // Only error code 1000 gets the network error message; every other code, for example an
        // HTTP 500, shows the internal server error text.
        if (errCode != 1000)   //"LS internal server error"
        {
            alertDialog.setMessage(context.getResources().getString(StringRes.ls_internal_server_error));
        } else {
            alertDialog.setMessage(context.getResources().getString(StringRes.ls_network_error_message));
        }

        alertDialog.setOnKeyListener(new BlockingKeyListener());
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getResources().getString(StringRes.Ok), new ErrorDialogOkListener(handler));
        alertDialog.setCanceledOnTouchOutside(false);
        if (!((Activity) context).isFinishing())
            alertDialog.show();
    }

    /**
     * MapMessageHandler matches Message.what against these ordinals, so reordering or inserting
     * constants changes every later code; senders and receivers must share this order.
     */
    public static enum ResultType {
        HOTSPOT_RESULT,
        OFFLINE_HOTSPOT_RESULT,
        GP_BASIC_RESULT,
        GP_DETAIL_RESULT,
        GEOCODING_RESULT,
        GOOGLE_API_KEY_RESULT,
        LOCATION_CHANGED,
        HTTP_CALLBACK,
        HTTP_FAILED,
        NETWORK_ERROR_TYPE,
        NO_RECORD_ERROR_TYPE,
        IMAGEDOWNLOAD_TIMEOUT,
        BACKKEY_PRESSED,
        ERROR_DIALOG_OK,
        LOCATION_DISABLED,
        OFFLINE_CITY_RESULT,
        LIBRARY_SEARCH_POSITVE,
        LIBRARY_SEARCH_NEGATIVE,
        PREVIEW_HOTSPOT_SEARCH_TIMEOUT,
        DOWNLOAD_RESULT,
        DOWNLOAD_PROGRESS,
        EXTRACT_RESULT,
        UPDATE_RESULT,
        DELETE_RESULT,
    }

    /* *************************************************************
    *                           Parameters
    ***************************************************************/

    public static Context context;

    /**
     * Maps a category key to an icon resource name; any key outside these four gives null from
     * get.
     */
    public static Map<String, String> iconNames = new HashMap<String, String>();
    static {
        iconNames.put("RESTAURANT", "icon_restaurant");
        iconNames.put("AIRPORT", "icon_airport");
        iconNames.put("HOTEL", "icon_hotel");
        iconNames.put("CONVENTION", "icon_convention");
    }

    /**
     * Same keys as iconNames, mapped to the preview variants of the icons.
     */
    public static Map<String, String> previewIconNames = null;
    static {
        previewIconNames = new HashMap<String, String>();
        previewIconNames.put("RESTAURANT", "icon_preview_restaurant");
        previewIconNames.put("AIRPORT", "icon_preview_airport");
        previewIconNames.put("HOTEL", "icon_preview_hotel");
        previewIconNames.put("CONVENTION", "icon_preview_convention");
    }
}
