/*
 * Pairs a cached response string with its absolute expiry time in epoch milliseconds.
 */
package app.cellular.cache;

public class CacheEntry
{
    public final long expiryMillis;
    public final String apResponse;
    public CacheEntry(long ttl, String apResponse)
    {
        this.expiryMillis = ttl;
        this.apResponse = apResponse;
    }
}
