package themis;

/**
 * this class contains the shared key and key id for themis
 * 
 * 
 */
public class ThemisKey
{
    /**
     * Immutable; key holds the hex of the SHA-256 digest derived by the exchanger.
     */
    public final String key;
    
    public final String keyId;
    
    public ThemisKey(String key, String keyId)
    {
        this.key = key;
        this.keyId = keyId;
    }
}
