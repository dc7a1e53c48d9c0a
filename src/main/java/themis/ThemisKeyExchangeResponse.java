package themis;

/**
 * This class holds all the key exchange response parameters.
 * 
 */
public class ThemisKeyExchangeResponse
{
    /** X coordinate of the ecdh server key */
    public String serverX;
    
    /** Y coordinate of the ecdh server key */
    public String serverY;

    /** themis server id */
    public String serverId;

    /** time to live in seconds */
    public long ttl;
}
