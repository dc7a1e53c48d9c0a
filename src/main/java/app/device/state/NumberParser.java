/*
 * Parses trimmed text into int, float or long and returns zero when the text is not a valid number
 * instead of throwing.
 */
package app.device.state;

public class NumberParser {

    // Utility methods for converting strings to int, float and long data types

    static public int getInteger(String numericString)
    {
        try
        {
            if(numericString != null)
                numericString = numericString.trim();
            // Integer.parseInt throws NumberFormatException for null, empty or out-of-range text,
            // so null, "", " 12x" and "2147483648" all give 0, while " 42 " gives 42.
            return Integer.parseInt(numericString);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    static public float getFloat(String numericString)
    {
        try
        {
            if(numericString!=null)
                numericString= numericString.trim();
            return Float.parseFloat(numericString);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }


    static public long getLong(String numericString)
    {
        try
        {
            if(numericString != null)
                numericString = numericString.trim();
            // Long.parseLong also rejects null, so null gives 0L here too.
            return Long.parseLong(numericString);
        }
        catch (NumberFormatException e)
        {
            return 0L;
        }
    }
}
