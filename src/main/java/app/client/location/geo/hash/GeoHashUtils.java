package app.client.location.geo.hash;

/**
 * Geohash encoding of a position (base-32 cells that alternate longitude and latitude bits).
 */
public class GeoHashUtils
{
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    public static String getGeoHashString(double latitude, double longitude, int precision)
    {
        double[] lat = {-90.0, 90.0};
        double[] lon = {-180.0, 180.0};
        StringBuilder hash = new StringBuilder(precision);
        boolean even = true;
        int bit = 0;
        int ch = 0;
        while (hash.length() < precision)
        {
            double[] range = even ? lon : lat;
            double value = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid)
            {
                ch |= 1;
                range[0] = mid;
            }
            else
            {
                range[1] = mid;
            }
            even = !even;
            if (++bit == 5)
            {
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
