/*
 * String and formatting helpers. getSimilarityPercentage scores text similarity from the letter
 * pairs toBigrams produces, asciiToHex and hexToAscii convert between chars and hex digits, and
 * randomChars, randomString and randomPassword all draw from the one shared SecureRandom. The
 * other methods are independent escapes, formatters and null handling.
 */
package app.device.state;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class StringUtils {
    public static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Splits on single whitespace chars and emits each word's overlapping pairs, so "night" gives
     * ni, ig, gh, ht; one-letter words and the empty tokens from repeated spaces add nothing, and
     * no pair spans two words.
     */
    public static ArrayList toBigrams(String str) {
        ArrayList bigrams = new ArrayList();
        String[] words = str.split("\\s");
        for (String w : words) {
            String[] chars = new String[(w.length()-1)>0 ? w.length()-1 : 0];
            for (int i=0; i<chars.length; i++)
                chars[i] = w.substring(i, i+2);
            Collections.addAll(bigrams, chars);
        }
        return  bigrams;
    }

    public static String XmlEscape(String input){
        // & goes first; otherwise the & of entities added later would be escaped again, turning <
        // into &amp;lt;.
        return input.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Picks each char independently, with replacement; src must be non-empty since nextInt(0)
     * throws, and length 0 gives "".
     */
    public static String randomChars(String src, int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i=0; i<length ;i++)
        {
            result.append(src.charAt(secureRandom.nextInt(src.length())));
        }
        return result.toString();
    }

    public static String asciiToHex(String asciiValue)
    {
        char[] chars = asciiValue.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++)
        {
            // No zero padding: chars below 0x10 give one digit and chars above 0xFF up to four, so
            // hexToAscii reverses this only when every char lies between 0x10 and 0xFF.
            hex.append(Integer.toHexString((int) chars[i]));
        }
        return hex.toString();
    }

    public static boolean containsIgnoreCase(String str, String searchStr)     {
        if(str == null || searchStr == null) return false;
        final int searchLength = searchStr.length();
        if(searchLength == 0) return true;
        // Tries each start from the last that fits down to 0; a searchStr longer than str makes
        // the start negative and yields false.
        for(int i = str.length() - searchLength; i >= 0; i--) {
            if (str.regionMatches(true, i, searchStr, 0, searchLength))
                return true;
        }
        return false;
    }

    public static String encloseWithinCData(String input)
    {
        return app.util.AppHelpers.concatThreeStrings("<![CDATA[ ", input, " ]]>");
    }

    public static String getDateTimeString(Date d, Context context) {
        SimpleDateFormat ft;
        if (DateFormat.is24HourFormat(context)) { //24-hour
            ft = new SimpleDateFormat("EEE MMM dd HH:mm");
        } else { //12-hour
            ft = new SimpleDateFormat("EEE MMM dd h:mm a");
        }
        return (ft.format(d));
    }

    /**
     * Dice coefficient of the upper-cased bigram lists, from 0.0 to 1.0. Removing each matched
     * bigram from the second list makes repeats count only as often as both contain them. NIGHT
     * and NACHT share only HT among 8 bigrams: 2*1/8 = 0.25. When neither string has a bigram the
     * result is 0.0/0, which is NaN.
     */
    public static double getSimilarityPercentage(String str1, String str2) {
        ArrayList str1b = toBigrams(str1.toUpperCase());
        ArrayList str2b = toBigrams(str2.toUpperCase());
        int overlaps = 0;
        int total = str1b.size() + str2b.size();
        for (int i = 0; i < str1b.size(); i++)
        {
            Object bigram = str1b.get(i);
            for (int j = 0; j < str2b.size(); j++)
            {
                if (bigram.equals(str2b.get(j)))
                {
                    overlaps++;
                    str2b.remove(j);
                    break;
                }
            }
        }
        return (2.0 * overlaps) / total;
    }

    public static String getTimeSqlInUTC(long time) {
        // Locale.US keeps digits ASCII and the UTC zone makes the text independent of the device
        // zone.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        utcFormat.setTimeZone(tz);
        return utcFormat.format(new Date(time));
    }

    public static String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");
        // Null, empty and odd-length input give ""; otherwise each pair is one char code, e.g.
        // "612f62" gives "a/b", and a non-hex pair throws NumberFormatException to the caller.
        if (isNullOrEmpty(hexStr) || (hexStr.length() % 2 != 0)) return output.toString();

        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }


    // Get the String representation of a IP address
    // Like 0x0F000201 => 1.2.0.15
    public static String ipAddressToString(int ip) {
        // Arguments are evaluated left to right, so each >>>= shifts ip before the next mask,
        // emitting octets from the low byte upward.
        return new StringBuffer().append(ip & 0xFF).append('.')
                .append((ip >>>= 8)        & 0xFF).append('.')
                .append((ip >>>= 8)        & 0xFF).append('.')
                .append((ip >>>= 8)        & 0xFF)
                .toString();
    }

    public static boolean isNullOrEmpty(String s) {
        boolean isEmpty = (s == null || s.length() == 0);
        return isEmpty;
    }

    // convert network type to string.
    public static String networkType2String(int type) {
        String[] names = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0",
                "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE"};
        // Out-of-range types fall back to index 0, "UNKNOWN".
        if (type < 0 || type >= names.length) type = 0;

        return names[type];
    }

    public static String null2Empty(String s) {
        return (s != null ? s : "");
    }

    public static String randomPassword(int length) {
        String ret = null;
        String uppercase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String lowercase = "abcdefghijklmnopqrstuvwxyz";
        String sepecial = "01234567890";
        String symbol = "!@#$%&*()_+-=[]|,./?><";
        String firstChar = randomChars(uppercase, 1);

        // Above 4 the result is exactly length long (8 gives 1 + 5 + 2); at 4 or below it is
        // length + 3, e.g. 4 gives 7 and 0 gives 3.
        int len = (length > 4 ? length - 3 : length);

        List<String> pool = new LinkedList<String>();
        for(int i=0; i<len; i++) {
            pool.add(randomChars(lowercase, 1));
        }
        pool.add(randomChars(sepecial, 1));
        pool.add(randomChars(symbol, 1));

        // Only the pool is shuffled, so the uppercase letter always stays first.
        Collections.shuffle(pool, secureRandom);

        StringBuilder sb = new StringBuilder();
        sb.append(firstChar);
        for(String s : pool) {
            sb.append(s);
        }
        ret = sb.toString();

        return ret;
    }

    public static String randomString(int length) {
        return randomChars("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", length);
    }

    public static String removeInvalidCharsOfFile(String filename) {
        // Each listed char becomes an underscore, so "a:b?.txt" becomes "a_b_.txt" and the length
        // never changes.
        return filename.replaceAll("[:\\\\/*\"?|<>]", "_");
    }

    public static String stringToUTF8Hex(String string)
    {
        String returnString = null;
        try{
            // URL-encoding first turns spaces into + and non-ASCII into %XX, so "a b" becomes
            // "a+b" and then "612b62"; every Java platform supports UTF-8, so the null return is
            // not expected.
            char[] array = URLEncoder.encode(string, "utf-8").toCharArray();
            StringBuffer buffer = new StringBuffer();
            for (char tmpChar : array) {
                buffer.append(Integer.toHexString(tmpChar));
            }
            returnString = buffer.toString();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return returnString;
    }

    public static String stripBssid(String bssid)
    {
        String strLaaBSSID = "";
        if (bssid == null)
        {
            return strLaaBSSID;
        }
        for (int i = 0; i < bssid.length(); i++)
        {
            // Every colon is dropped, so "aa:bb:cc" becomes "aabbcc".
            if(bssid.charAt(i) != ':')
            {
                strLaaBSSID = app.util.AppHelpers.wrapStringBuilder(strLaaBSSID).append(bssid.charAt(i)).toString();
            }
        }
        return strLaaBSSID;
    }
}
