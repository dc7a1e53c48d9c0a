/*
 * Describes one network that can be joined: the identity and authentication settings read from the
 * directory, its priority and type, and how passwords are handled. Authentication-procedure
 * details sit in an AccountInfo, whose constructor splits '|'-joined server names and CA names
 * into arrays. PRP parameters and blob ids sit in their own small classes. clone builds a separate
 * record with new nested objects, and setPasswordMode derives the password mode from user
 * preferences and the iSeel flag.
 */
package app.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.credential.StringNaiTemplate;
import app.credential.TypedNaiTemplate;
import app.device.state.StringUtils;
import app.util.AppHelpers;

/**
 * The NetworkRecord is to hold the data of a particular entry in the wifi directory.
 * The entries include the prefix, suffix, security & authMethod
 */
public class NetworkRecord implements Serializable{

    /**
     * UNKNOWN marks the placeholder record that NetworkListStore builds for networks the directory
     * does not list.
     */
    public enum NetworkType
    {
        UNKNOWN,
        DIRECTORY,
        THEMIS
    };

    public enum PasswordMode
    {
        Static,
        iSeel,
        DynPwd;
    };
    
    public String ssid;
    public String prefix;
    public String suffix;
    public String authMethod;
    public String oldAuthMethod;
    public String altAuthMethod;
    public String security;
    public String securityKey;
    public String accessProcedure;
    
    public long timestamp = System.currentTimeMillis();           // creation time
    public int priority = 0;              // the priority of the network
    public NetworkType networkType;
    public String sourceId;
    public boolean iseelEnabled;
    
    public boolean cached = false;
    public String notes = "";

    public AccountInfo accountInfo;
    public String[] supportedPrefixes;
    public String[] supportedSuffixes;
    
    public String extraInfo;
    
    /**
     * Stays Static until setPasswordMode recomputes it.
     */
    public PasswordMode passwordMode = PasswordMode.Static;
    public boolean enabled = true;
    
    public BlobIdSet blobIds;
    /**
     * Starts empty rather than null, so clone and getPRPAuthConfigs can iterate it directly.
     */
    public List<PrpAuthConfig> prpAuthConfigs = new ArrayList<PrpAuthConfig>();

    // whether password auth is enabled
    public boolean passwordEnabled = true;

    /**
     * Create a network record; the eleventh argument is not used.
     */
    public NetworkRecord(String ssid, String prefix, String suffix, String authMethod, String altAuthMethod, 
            String security, String securityKey, NetworkType networkType, int priority, String sourceId, String ignored, String accessProcedure) 
    {
        // supportedPrefixes, supportedSuffixes and iseelEnabled are reset here and must be set
        // separately.
        this.ssid = ssid;
        this.prefix = prefix;
        this.suffix = suffix;
        this.authMethod = authMethod;
        this.altAuthMethod = altAuthMethod;
        this.security = security;
        this.securityKey = securityKey;
        this.networkType = networkType;
        this.priority = priority;
        this.sourceId = sourceId;
        this.supportedPrefixes = null;
        this.supportedSuffixes = null;
        this.iseelEnabled = false;
        this.accessProcedure = accessProcedure;
    }

    public NetworkRecord(){}

    /*
     * Creates a deep copy of the current NetworkRecord and returns it.
     */
    @Override
    public NetworkRecord clone( ){
        // Scalars are copied, blobIds and each PrpAuthConfig get new copies, and accountInfo is
        // rebuilt through its constructor so its arrays are split afresh. The rebuilt AccountInfo
        // takes this record's authMethod, not the old AccountInfo's. The supported prefix and
        // suffix arrays are assigned, so both records share the same arrays.
        NetworkRecord networkRecord = new NetworkRecord();
        networkRecord.ssid = ssid;
        networkRecord.prefix = prefix;
        networkRecord.suffix = suffix;
        networkRecord.security = security;
        networkRecord.securityKey = securityKey;
        networkRecord.authMethod = authMethod;
        networkRecord.oldAuthMethod = oldAuthMethod;
        networkRecord.accessProcedure = accessProcedure;
        networkRecord.iseelEnabled = iseelEnabled;
        networkRecord.altAuthMethod = altAuthMethod;

        networkRecord.timestamp = timestamp;
        networkRecord.priority = priority;
        networkRecord.networkType = networkType;
        networkRecord.passwordMode = passwordMode;
        networkRecord.passwordEnabled = passwordEnabled;
        networkRecord.sourceId = sourceId;

        if (blobIds != null)
        {
            networkRecord.blobIds = blobIds.clone();
        }

        for (PrpAuthConfig prpAuthConfig : prpAuthConfigs)
        {
            networkRecord.prpAuthConfigs.add(prpAuthConfig.clone());
        }

        if (accountInfo != null)
        {
            networkRecord.accountInfo = new AccountInfo(accountInfo.account,
                    accountInfo.protocol, authMethod, accountInfo.innerTunnelFormat,
                    accountInfo.outerTunnelFormat,
                    accountInfo.serverNames, accountInfo.trustedCas, 
                    accountInfo.caCertificate, accountInfo.validateCertificate);
        }
        else
        {
            accountInfo = null;
        }
        networkRecord.cached = cached;
        networkRecord.notes = notes;
        networkRecord.supportedPrefixes = supportedPrefixes;
        networkRecord.supportedSuffixes = supportedSuffixes;
        networkRecord.extraInfo = extraInfo;
        networkRecord.enabled = enabled;

        return networkRecord;
    }
    
    /**
     * Prints the supported lists sorted without changing the record. Account details appear only
     * when security parses to 2048. Whenever accountInfo is set, security must be a decimal
     * integer, because Integer.valueOf throws NumberFormatException otherwise.
     */
    @Override
    public String toString() {
        
        StringBuffer sb = new StringBuffer();
        sb.append("\nWifiNetworkRecord [");
        sb.append("\n   Prefix               = ");
        sb.append( this.prefix );
        sb.append("\n   Suffix               = ");
        sb.append( this.suffix );
        sb.append("\n   Security             = ");
        sb.append( this.security );      
        sb.append("\n   AuthMethod           = ");
        sb.append( this.authMethod );
        sb.append("\n   OldAuthMethod        = ");
        sb.append( this.oldAuthMethod );
        sb.append("\n   AccessProcedure      = ");
        sb.append( this.accessProcedure );
        sb.append("\n   AltAuthMethod        = ");
        sb.append( this.altAuthMethod );
        sb.append("\n   SecurityKey          = ");
        sb.append( this.securityKey );
        sb.append("\n   IsEnabled            = ");
        sb.append( this.enabled );
        sb.append("\n   SupportedPrefixList  = ");
        sb.append( formatSortedArray(this.supportedPrefixes) );
        sb.append("\n   SupportedSuffixList  = ");
        sb.append( formatSortedArray(this.supportedSuffixes) );
        sb.append("\n   ISEELEnabled         = ");
        sb.append( this.iseelEnabled);
        sb.append("\n   PasswordMode         = ");
        sb.append( this.passwordMode.toString());
        if (this.accountInfo != null && Integer.valueOf(this.security).intValue() == 2048)
        {
            sb.append(this.accountInfo.toString());
        }
        sb.append("\n]");
        return sb.toString();
    }

    /**
     * Sorts a copy so the record's own order is untouched: {"b","a"} prints as "[a, b]", and a
     * null or empty array gives "[]".
     */
    public final String formatSortedArray(String[] array)
    {
        if (array != null && array.length > 0)
        {
            String[] newList = Arrays.copyOf(array, array.length);
            Arrays.sort(newList);
            return Arrays.toString(newList);
        }
        else
        {
            return "[]";
        }
    }
    
    public String getPrefix()
    {
    	return prefix;
    }

    /**
     * Joins six fields with ':' in a fixed order, and a null field prints as "null": prefix "p"
     * with a null suffix starts "p:null:".
     */
    public String getAuthInfo() 
    {
        return String.format("%s:%s:%s:%s:%s:%s", prefix, suffix, authMethod, security, securityKey, passwordMode.toString());
    }
    
    /**
     * Returns a new list, so callers can change it without touching the record, though the config
     * objects themselves are shared.
     */
    public List<PrpAuthConfig> getPRPAuthConfigs()
    {
        return new ArrayList<PrpAuthConfig>(prpAuthConfigs);
    }

    /**
     * True when the numeric security value has any bit of 0xccc set: "4" gives 4 & 0xccc = 4, so
     * true, while "1" gives 0, so false. A null or non-numeric security is caught and yields
     * false.
     */
    public boolean is8021X()
    {
        boolean is8021X = false;
        
        try
        {
            // 802.1X security bits
            if ((Integer.valueOf(security).intValue() & 0xccc) > 0)
                is8021X = true;
        }
        catch (NumberFormatException ex)
        {
        }
        
        return is8021X;
    }

    /**
     * Dynamic-password capability outranks the iSeel flag; with neither, the mode stays Static.
     */
    public void setPasswordMode(UserPrefs userPrefs)
    {
        passwordMode = PasswordMode.Static;
        if (userPrefs.canDoDynamicPasswordAuth())
            passwordMode = PasswordMode.DynPwd;
        else if (iseelEnabled)
            passwordMode = PasswordMode.iSeel;
    }

    /**
     * Holds one authentication procedure's settings. trustedCas and serverNames keep the
     * '|'-joined strings, and the arrays hold their parts.
     */
    public static class AccountInfo
    {
        public String protocol;
        public String caCertificate;
        public String authMethod;
        public boolean validateCertificate;
        
        public String trustedCas;
        public String serverNames;
        
        public String[] trustedCaArray = null;
        public String[] serverNameArray = null;
        
        public StringNaiTemplate innerTunnelFormat;
        public TypedNaiTemplate outerTunnelFormat;
        
        public String account;

        public AccountInfo(String acct, String protocol, String authMethod,
                StringNaiTemplate it, TypedNaiTemplate ot, 
                String sName,
                String tCa, 
                String cCert,
                boolean vCert) 
        {
            this.account = acct;
            this.protocol = protocol;
            this.caCertificate = cCert;
            this.authMethod = authMethod;
            this.serverNames = sName;
            this.trustedCas = tCa;
            
            this.innerTunnelFormat = it;
            this.outerTunnelFormat = ot;
            
            validateCertificate = vCert;
            // The arrays stay null for a null or blank string; otherwise "s1|s2" gives
            // {"s1","s2"}, with trailing empty parts dropped by split. The pattern is a literal
            // '|', so it must match the separator DirectoryParser joins with.
            if (serverNames != null && serverNames.trim().length() > 0)
            {
                this.serverNameArray = serverNames.split("\\|");
            }
            
            if (trustedCas != null && trustedCas.trim().length() > 0){
                this.trustedCaArray = trustedCas.split("\\|");
            }
        }

        /**
         * Server names and CAs are printed only when validation is on, and an empty account or CA
         * certificate is left out.
         */
        @Override
        public String toString()
        {
            StringBuffer sb = AppHelpers.wrapStringBuffer("\n   Protocol             = ");
            sb.append(this.protocol);
            if (!StringUtils.isNullOrEmpty(caCertificate))
            {
                sb.append("\n   CA certificate       = ");
                sb.append(this.caCertificate);
            }
            
            if (!StringUtils.isNullOrEmpty(account))
            {
                sb.append("\n   Account       =");
                sb.append(this.account);
            }
            
            if (validateCertificate)
            {
                if (serverNames != null)
                {
                    sb.append("\n   Server Names     = ");
                    sb.append(this.serverNames);
                }
                if (trustedCas != null)
                {
                    sb.append("\n   Trusted CA       = ");
                    sb.append(this.trustedCas);
                }
            }
            
            return sb.toString();
        }
        
        public String getAccount()
        {
            return account;
        }
        
        public StringNaiTemplate getInnerTunnelFormat()
        {
            return innerTunnelFormat;
        }
        
        public TypedNaiTemplate getOuterTunnelFormat()
        {
            return outerTunnelFormat;
        }
    }

    /**
     * Holds one PRP authentication parameter.
     */
    public static class PrpAuthConfig{
        /**
         * The final fields make each config immutable, so clone only needs a new instance with the
         * same values.
         */
        public final String name;
        public final String value;
        public final String type;
        public final boolean required;

        public PrpAuthConfig( String name, String value, String type, boolean required ){
            this.name  = name;
            this.value = value;
            this.type  = type;
            this.required = required;
        }
        
        @Override
        public PrpAuthConfig clone(){
            return new PrpAuthConfig(name, value, type, required);
        }
    }

    /**
     * Keeps distinct blob ids, so adding an id already present changes nothing; clone copies both
     * the ids and the dirty flag.
     */
    public static class BlobIdSet{
        public final Set<Long> blobIdSet = new HashSet<Long>();
        public boolean dirty = false;

        public void addBlobId( long blobId ){
            blobIdSet.add( blobId );
        }

        @Override
        public BlobIdSet clone(){
            BlobIdSet blobIdSetCopy = new BlobIdSet();
            blobIdSetCopy.blobIdSet.addAll( blobIdSet );
            blobIdSetCopy.dirty = dirty;
            return blobIdSetCopy;
        }
        
        /**
         * Returns a copy in the set's iteration order, which HashSet leaves unspecified.
         */
        public List<Long> getBlobIds()
        {
            return new ArrayList<Long>(blobIdSet);
        }
    }
}
