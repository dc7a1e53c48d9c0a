/*
 * Immutable latitude/longitude point. The constructor rejects any latitude beyond ±90 or longitude
 * beyond ±180 with an IllegalArgumentException. equals and hashCode compare the exact double
 * values, and toString prints the point as (lat,lng).
 */
package app.geo;

import java.io.Serializable;

import app.util.AppHelpers;

public class LatLng implements Serializable
{
    public final double latitude;
    public final double longitude;

    public LatLng(double lat, double lng)
    {
        // Both fields are set before the range check, so the error message built from this object
        // carries the rejected values.
        latitude = lat;
        longitude = lng;
        if (Math.abs(lat) > 90D || Math.abs(lng) > 180D)
        {
            throw new IllegalArgumentException(AppHelpers.concatObjectSuffix("The supplied coordinates ", this, " are out of range."));
        } else
        {
            return;
        }
    }

    public boolean equals(Object obj)
    {
        boolean notEqual = false;
        boolean result = notEqual;
        if (obj instanceof LatLng)
        {
            if (latitude != ((LatLng)(obj = (LatLng)obj)).latitude)
            {
                result = notEqual;
            } else
            {
                result = notEqual;
                if (longitude == ((LatLng) (obj)).longitude)
                {
                    result = true;
                }
            }
        }
        return result;
    }

    public int hashCode()
    {
        long bits = Double.doubleToLongBits(latitude);
        // Each coordinate's 64 bits are folded to 32 by XORing the high and low halves, the same
        // fold Double.hashCode uses. The two results are then combined as (latHash + 1302) * 31 +
        // lngHash.
        int latitudeHash = (int)(bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(longitude);
        return (latitudeHash + 1302) * 31 + (int)(bits ^ bits >>> 32);
    }

    public String toString()
    {
        StringBuilder stringbuilder = AppHelpers.wrapStringBuilder("(");
        stringbuilder.append(latitude);
        stringbuilder.append(",");
        stringbuilder.append(longitude);
        stringbuilder.append(")");
        return stringbuilder.toString();
    }
}
