/*
 * Turns a network-directory XML document into database rows. As the pull parser reports each
 * event, processXml matches the element's path from the root and collects the values of the
 * current entry point or authentication procedure into shared fields. When an AuthProcedure
 * closes, its settings become an AccountInfo stored under the procedure's name. When a
 * WifiEntryPoint closes, the procedure named by its AuthenticationMethod is looked up in that map
 * and merged with the entry's own values into one database.insert call, so a procedure must close
 * before any entry point that names it. readXML wraps each load, numbering it and counting the
 * rows inserted.
 */
package app.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.cert.CertKey;
import app.cert.CertificateManager;
import app.credential.CertificateInfo;
import app.credential.CredentialSource;
import app.credential.StringNaiTemplate;
import app.credential.TypedNaiTemplate;
import app.wifi.db.WifiNetworkHelper;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.util.AppHelpers;

/**
 * Parses the network directory and inserts every WifiEntryPoint into the database.
 * Sample structure of an entry:
 * <NetworkDirectory> <WifiEntryPoint ssid=""> <Prefix></Prefix> <Suffix></Suffix> <KeyValue></KeyValue>
 * <Security></Security>
 * <AuthenticationMethod></AuthenticationMethod> <!-- name of an AuthProcedure -->
 * </WifiEntryPoint>
 */
public class DirectoryParser extends XmlConfigParser
{
    /**
     * Element-name paths from the document root that processXml passes to isCurrentPath to decide
     * which field an event belongs to. The entry-point paths hang under WifiEntryPoint and the
     * procedure paths under AuthProcedure.
     */
    public final String[] wifiPath = new String[]{"NetworkDirectory", "WifiEntryPoint"};
    public final String[] broadcastPath = new String[]{"NetworkDirectory", "WifiEntryPoint", "Broadcast"};
    public final String[] securityPath = new String[]{"NetworkDirectory", "WifiEntryPoint", "Security"};
    public final String[] authMethodPath = new String[]{"NetworkDirectory", "WifiEntryPoint", "AuthenticationMethod"};
    public final String[] prefixPath = new String[]{"NetworkDirectory", "WifiEntryPoint", "Prefix"};
    public final String[] suffixPath = new String[]{"NetworkDirectory", "WifiEntryPoint", "Suffix"};
    public final String[] keyValuePath = new String[]{"NetworkDirectory", "WifiEntryPoint", "KeyValue"};
    public final String[] inprPath = new String[]{"NetworkDirectory", "WifiEntryPoint", "INPR"};
    public final String[] useGatewayUrlPath = new String[]{"NetworkDirectory", "WifiEntryPoint", "PostConnectURL", "UseGatewayReturnedURL"};
    public final String[] localContentUrlPath = new String[] {"NetworkDirectory","WifiEntryPoint", "PostConnectURL", "LocalContentURL"};
    public final String[] ssidMatchPath = new String[]{"NetworkDirectory", "WifiEntryPoint", "SSIDMatchRegExp"};
    public final String[] wildCardPath = new String[]{"NetworkDirectory", "WifiEntryPoint", "SSIDMatchRegExp", "WildCardPattern"};
    
    public final String[] authProcedurePath = new String[]{"NetworkDirectory", "AuthProcedureList","AuthProcedure"};  
    /**
     * The null slot sits where the protocol element's name goes, and the longer procedure paths
     * below carry the same slot. When this path matches, the closing tag's own name is taken as
     * the protocol.
     */
    public final String[] protocolPath = new String[]{"NetworkDirectory", "AuthProcedureList","AuthProcedure", "Protocol", null};
    public final String[] accountPath = new String[]{"NetworkDirectory", "AuthProcedureList","AuthProcedure", "Protocol", null, "AuthMode", "User", "CredentialSource", "Account"};
    
    public final String[] definedCredentialPath = new String[]{"NetworkDirectory", "AuthProcedureList","AuthProcedure", "Protocol", null, "AuthMode", "User","OuterTunnel","DefinedCredentialSource","Format"};
    public final String[] userSpecifiedPath = new String[]{"NetworkDirectory", "AuthProcedureList","AuthProcedure", "Protocol", null, "AuthMode", "User","OuterTunnel","UserSpecified"};
    public final String[] innerDefinedCredentialPath = new String[]{"NetworkDirectory", "AuthProcedureList","AuthProcedure", "Protocol", null, "AuthMode", "User", "InnerTunnel","DefinedCredentialSource","Format"};
    
    public final String[] serverCertificatePath = new String[]{"NetworkDirectory", "AuthProcedureList","AuthProcedure", "Protocol", null, "ServerCertificate"};
    public final String[] trustedCaPath = new String[]{"NetworkDirectory", "AuthProcedureList","AuthProcedure", "Protocol", null, "ServerCertificate","TrustedCAList","CA"};
    public final String[] serverNamePath = new String[]{"NetworkDirectory", "AuthProcedureList","AuthProcedure", "Protocol", null, "ServerCertificate","ServerNameList","Name"};
    
    public final String[] supportedPrefixPath = new String[]{"NetworkDirectory", "WifiEntryPoint", "SupportedPrefixList", "SupportedPrefix"};
    public final String[] supportedSuffixPath = new String[]{"NetworkDirectory", "WifiEntryPoint", "SupportedSuffixList", "SupportedSuffix"};
    public final String[] commonRatePath = new String[]{"NetworkDirectory", "WifiEntryPoint", "CommonRateSelector"};
    
    public final String[] iseelPath = new String[]{"NetworkDirectory", "WifiEntryPoint", "ISEELEnabled"};
    public final String[] prpParamPath = new String[]{"NetworkDirectory", "WifiEntryPoint", "PRPParameter"};
    
    /**
     * Receives one insert for each completed WifiEntryPoint.
     */
    public WifiNetworkHelper database;
    
    /**
     * These per-entry fields are cleared when each WifiEntryPoint opens and filled as its child
     * elements close. A value missing from an entry therefore stays at its reset value and does
     * not carry over from the entry before.
     */
    public String prefix = null;           //wifi entry point attribute
    public String suffix = null;           //wifi entry point attribute
    public String ssid = null;             //wifi entry point attribute
    public String keyValue = null;         //wifi entry point attribute
    public String security = null;         //wifi entry point attribute
    public String authMethod = null;       //wifi entry point attribute
    public String postConnectUrl = null;   //wifi entry point attribute
    public String localContentUrl = null;   //wifi entry point attribute
    public String broadcast = "true";                //wifi entry point attribute  
    /**
     * Holds the trusted CA names that have no matching file under baseDirectory, joined with
     * separator; it is reset after each procedure closes.
     */
    public String caPaths = null;           //authproc attribute     
    public String inpr = null;             //wifi entry point attribute
    public boolean hasSsidMatch = false;    //wifi ssid match flag
    
    // user fields
    public String account;                 //account of the current auth procedure

    
    /**
     * Incremented at the start of every readXML and written into each inserted row, so every row
     * carries the number of the load that produced it; recordsInserted restarts at zero for each
     * load.
     */
    public int loadCount = 0;
    public int recordsInserted = 0;
    
    /**
     * directoryId is stored with each row. baseDirectory is the folder where trusted CA names are
     * looked up as files and where the certificate file is read, so it should be set before
     * parsing.
     */
    public String directoryId = null;
    public String baseDirectory = null;
    //auth procedures by name
    public HashMap<String, NetworkRecord.AccountInfo> recordsByName = new HashMap<String, NetworkRecord.AccountInfo>();
    /**
     * Set when a procedure's InnerTunnel or OuterTunnel format closes. At the end of an entry
     * point they are replaced by the templates of the procedure that was looked up, and only their
     * naiFormat strings reach the database.
     */
    public StringNaiTemplate innerTunnelFormat;
    public TypedNaiTemplate outerTunnelFormat;
    
    /**
     * Built as a comma list with one leading comma: two SupportedPrefix values a and b give ",a"
     * and then ",a,b", which trimLeadingChar turns into "a,b" before the insert. An entry with no
     * such values stays empty.
     */
    public String supportedPrefixes = "";
    public String supportedSuffixes = "";
    /**
     * Reset to "*" for each entry point and replaced only when a CommonRateSelector element
     * closes.
     */
    public String commonRate = null;
    public String iseelValue = null; 
    /**
     * The entry's PRP parameters, each [Name, Value, Type, Required] as NetworkRecord.PrpAuthConfig
     * holds them; stored with the record as this JSON array.
     */
    public JSONArray prpParams = null;
    /**
     * Created when an SSIDMatchRegExp element opens; each non-empty WildCardPattern inside it is
     * added trimmed.
     */
    public List<String> ssidMatchList = null;
    public String procedureName;
    public String protocol;
    public String caFileName;
    /**
     * Raw ValidateCertificate attribute of the current ServerCertificate element; only a
     * case-insensitive "true" turns validation on.
     */
    public String validateCertificate;
    public String serverNames = null;

    /**
     * field separator for joined server names and CA paths
     */
    public char separator = '|';

    /**
     * db is not checked here; it is first used at the end of a WifiEntryPoint.
     */
    public DirectoryParser(WifiNetworkHelper db)
    {
        super();
        this.database = db;
    }
    
    /**
     * remove all leading 'toBeTrimmed' characters.
     * @param str               the input string
     * @param toBeTrimmed       the character to be removed
     * @return the string without leading 'toBeTrimmed' characters
     */
    public final String trimLeadingChar( String str, char toBeTrimmed )
    {
        // Skips the run of leading toBeTrimmed characters and returns the rest. For example,
        // ",,a,b" with ',' gives "a,b", and a string made only of that character gives "". A null
        // str throws NullPointerException from the StringBuilder constructor.
        StringBuilder sb = new StringBuilder( str );
        int idx = 0;
        // get the 'real' index, ignoring starting 'toBeTrimmed's
        while ( idx < sb.length() && sb.charAt( idx ) == toBeTrimmed )
            idx++;
        // trim leading 'toBeTrimmed's
        return sb.substring( idx, sb.length() );
    }
    
    /**
     * Handles one parser event per call. Start tags open an entry or read attributes; end tags
     * store the element's text, and at an AuthProcedure or WifiEntryPoint close they produce a map
     * entry or a database row. Returns true for every event, so failures surface only as
     * exceptions.
     */
    @Override
    public boolean processXml( XmlPullParser xpp ) throws IOException, XmlPullParserException
    {
        int event = xpp.getEventType();
        boolean ok = true;
        
        // Reset to "true" on every call and read only at a WifiEntryPoint end tag. There it
        // becomes "false" when the procedure does not validate, or null when no procedure matched.
        String validateCertString = "true";

        switch ( event )
        {
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:
                // A new entry point clears every value left by the previous entry and procedure,
                // so nothing leaks into this row.
                if (xpp.getName().equals( "WifiEntryPoint")){
                    prefix = null;
                    suffix = null;
                    keyValue = null;
                    security = null;
                    authMethod = null;
                    protocol = null;
                    innerTunnelFormat = null;
                    outerTunnelFormat = null;
                    caPaths = null;
                    serverNames = null;
                    caFileName = null;
                    validateCertificate = null;
                    postConnectUrl = null;
                    localContentUrl = null;
                    inpr = null; 
                    
                    supportedPrefixes = "";
                    supportedSuffixes = "";
                    // wildcard: any rate
                    commonRate = "*";
                    iseelValue = null;
                    // Fresh array for each entry. Each PRPParameter start tag adds a four-item
                    // array: its Name, Value and Type attributes, then a boolean that is true only
                    // for a case-insensitive Required of "true", so a missing Required counts as
                    // false.
                    prpParams = new JSONArray();
                    hasSsidMatch = false;
                    ssidMatchList = null;
                    broadcast = "true";
                    
                    account = null;
                    
                    // getAttributeValue returns null when the entry has no ssid attribute, and
                    // that null is what gets inserted.
                    if ( xpp.getAttributeCount() >= 0 )
                        ssid = xpp.getAttributeValue( null, "ssid" );
                }
                // Authentication Procedure
                else if ( isCurrentPath( authProcedurePath ) )
                {
                    // The Name attribute becomes the key under which this procedure's AccountInfo
                    // is stored when it closes.
                    procedureName = xpp.getAttributeValue( null, "Name" );
                }
                // Server Certificate
                else if ( isCurrentPath( serverCertificatePath ) )
                {
                    validateCertificate = xpp.getAttributeValue( null, "ValidateCertificate" );
                }
                else if (isCurrentPath (ssidMatchPath))
                {
                    // Marks the entry as using SSID matching even if no pattern follows; the list
                    // starts empty.
                    hasSsidMatch = true;
                    ssidMatchList = new ArrayList<String>();
                }
                else if (isCurrentPath(prpParamPath))
                {
                    // e.g. <PRPParameter Name="[{&quot;actions&quot;:...}]" Value="required" Type="prp" Required="true"/>
                    prpParams.put(new JSONArray(Arrays.asList(xpp.getAttributeValue(null, "Name"),
                            xpp.getAttributeValue(null, "Value"), xpp.getAttributeValue(null, "Type"),
                            "true".equalsIgnoreCase(xpp.getAttributeValue(null, "Required")))));
                }
                break;
            case XmlPullParser.END_TAG:
                // Each branch below reads currentText, the text collected for the element now
                // closing, and leaves the switch with break once it has stored it.
                if ( xpp.getName() != null )
                {
                    // Authentication Procedure
                    if ( isCurrentPath( authProcedurePath ) )
                    {
                        // A missing ValidateCertificate attribute, or any value other than "true",
                        // leaves validation off.
                        boolean doValidate = false;
                        if ((validateCertificate != null) && validateCertificate.equalsIgnoreCase("true"))
                            doValidate = true;
                        
                        // caFileName becomes the AccountInfo's caCertificate, and caPaths becomes
                        // its trustedCas, which the constructor splits on '|' into trustedCaArray.
                        NetworkRecord.AccountInfo info = new NetworkRecord.AccountInfo(account, protocol, procedureName, 
                                innerTunnelFormat, outerTunnelFormat, serverNames,
                                caPaths, caFileName, doValidate);
                        if (doValidate)
                        {
                            // When validation was asked for, the flag is replaced by what
                            // CertificateInfo.isCertExist reports for the split CA names. A
                            // procedure whose CAs it rejects is therefore stored as not
                            // validating.
                            info.validateCertificate = CertificateInfo.isCertExist(info.trustedCaArray);
                        }
                        // A later procedure with the same Name replaces the earlier one in the
                        // map.
                        recordsByName.put(procedureName, info);
                        // Clearing the procedure fields here keeps one procedure's values out of
                        // the next.
                        protocol = null;
                        innerTunnelFormat = null;
                        outerTunnelFormat = null;
                        caFileName = null;
                        serverNames = null;
                        caPaths = null;
                        validateCertificate = null;
                        account = null;
                        break;
                    }
                    else if ( isCurrentPath( definedCredentialPath ) )
                    {
                        // Outer tunnel format taken from a defined credential source. A
                        // UserSpecified element in the same procedure replaces it, because both
                        // branches set the same field.
                        outerTunnelFormat = new TypedNaiTemplate(CredentialSource.DEFINED_SOURCE, currentText);
                        break;
                    } 
                    else if ( isCurrentPath( userSpecifiedPath ) )
                    {
                        outerTunnelFormat = new TypedNaiTemplate(CredentialSource.USER_SPECIFIED, currentText);
                        break;
                    }
                    else if ( isCurrentPath( innerDefinedCredentialPath ) )
                    {
                        // The inner tunnel format is a plain string template with no credential
                        // source.
                        innerTunnelFormat = new StringNaiTemplate(currentText);
                        break;
                    }
                    else if ( isCurrentPath( trustedCaPath ) )
                    {
                        // A CA name that exists as a file under baseDirectory is kept as
                        // caFileName, the certificate later loaded for the entry; if several names
                        // do, the last one wins. Names with no file are collected into caPaths, so
                        // "A" and then "B" give "A|B".
                        if ( new File(AppHelpers.appendThreeStrings(new StringBuilder(), baseDirectory, "/", currentText)).exists())
                        {
                            // e.g. CA.pem
                            caFileName = currentText;
                        }
                        else if (caPaths == null)
                        {
                            caPaths = currentText;
                        }
                        else
                        {
                            caPaths = new StringBuffer( caPaths ).append( separator ).append( currentText ).toString();
                        }
                        break;
                    }
                    else if ( isCurrentPath( accountPath ) )
                    {
                        account = currentText;
                        break;
                    } 
                    else if ( isCurrentPath( protocolPath ) )
                    {
                        // The protocol is the element's name, not its text.
                        protocol = xpp.getName();
                        break;
                    }
                    // Prefix
                    else if ( isCurrentPath( prefixPath) )
                    {
                        prefix = currentText;
                        break;
                    } else if ( isCurrentPath( suffixPath ) )
                    {
                        suffix = currentText;
                        break;
                    } else if ( isCurrentPath( keyValuePath ) )
                    {
                        keyValue = currentText;
                        break;
                    }
                    else if ( isCurrentPath( securityPath ) )
                    {
                    	security = currentText;
                        break;
                    } else if ( isCurrentPath( authMethodPath ) )
                    {
                        authMethod = currentText;
                        break;
                    } 
                    else if ( isCurrentPath(localContentUrlPath))
                    {
                          // LocalContentURL and UseGatewayReturnedURL both sit under
                          // PostConnectURL, and each is stored separately.
                          localContentUrl = currentText;
                          break;
                    }
                    else if ( isCurrentPath( useGatewayUrlPath ) )
                    {
                        postConnectUrl = currentText;
                        break;
                    }
                    else if ( isCurrentPath (inprPath))
                    {
                        inpr = currentText;
                        break;
                    }
                    else if ( isCurrentPath (supportedPrefixPath))
                    {
                        supportedPrefixes = supportedPrefixes + "," + currentText;
                        break;
                    }
                    else if ( isCurrentPath (supportedSuffixPath))
                    {
                        supportedSuffixes = supportedSuffixes + "," + currentText;
                        break;
                    }
                    else if ( isCurrentPath (commonRatePath))
                    {
                        commonRate = currentText;
                        break;
                    }
                    else if (isCurrentPath(wildCardPath))
                    {
                        // Blank patterns are skipped. ssidMatchList exists here because the
                        // enclosing SSIDMatchRegExp start tag created it.
                        if (!StringUtils.isNullOrEmpty(currentText))
                        {
                        	ssidMatchList.add(currentText.trim());
                        }
                        break;
                    }
                    else if (isCurrentPath(iseelPath))
                    {
                        // Stored trimmed, so whitespace around the ISEELEnabled text does not
                        // reach the database.
                        iseelValue = currentText;
                        iseelValue = iseelValue.trim();
                        break;
                    }
                    else if ( isCurrentPath( serverNamePath ) )
                    {
                        // Server names are joined the same way as CA names, so "s1" and "s2"
                        // become "s1|s2", which AccountInfo later splits back.
                        if (serverNames == null)
                        {
                            serverNames = currentText;
                        }
                        else
                        {
                            serverNames = new StringBuffer( serverNames ).append( separator ).append( currentText ).toString();
                        }
                        break;
                    }
                    else if (isCurrentPath(broadcastPath))
                    {
                        // The Broadcast text replaces the per-entry default of "true" exactly as
                        // written.
                        broadcast = currentText;
                        break;
                    }
                    // End of WifiEntryPoint
                    else if ( isCurrentPath( wifiPath ) )
                    {                    
                        // The entry's AuthenticationMethod text names the procedure to merge. The
                        // procedure's settings then overwrite the entry-level protocol, tunnel
                        // formats, CA list and server names.
                        NetworkRecord.AccountInfo info = recordsByName.get(authMethod);
                        String certKey = "";
                        String accountName;
                        if (info != null)
                        {
                            // info.authMethod holds the procedure name, so authMethod keeps the
                            // value that was used as the lookup key.
                            authMethod = info.authMethod;
                            protocol = info.protocol;
                            innerTunnelFormat = info.getInnerTunnelFormat();
                            outerTunnelFormat = info.getOuterTunnelFormat();
                            caPaths = info.trustedCas;
                            serverNames = info.serverNames;
                            if (info.validateCertificate == false)
                            {
                                validateCertString = "false";
                            }
                            
                            accountName = info.getAccount();
                            
                            // A certificate key is looked up only for validating procedures that
                            // have a CA file; otherwise certKey stays empty.
                            if (info.validateCertificate == true)
                            {
                                String certKeyString = info.caCertificate;
                                if (!StringUtils.isNullOrEmpty(certKeyString))
                                {
                                    CertKey certkey = null;
                                    boolean ioException = false;
                                    try
                                    {
                                        certkey = CertificateManager.getKey(new File(baseDirectory + "/" + certKeyString));
                                    }
                                    catch (IOException ex)
                                    {
                                        // A read error is logged and leaves certKey empty, so the
                                        // row is still inserted.
                                        Logger2.info("OM.DirectoryParser", AppHelpers.appendIoMessage(ex, AppHelpers.wrapStringBuilder("IOException found: ")));
                                        ioException = true;
                                    }
                                    
                                    if (!ioException)
                                    {
                                        if (certkey == null)
                                        {
                                            // A readable file that yields no key ends the entry
                                            // with an IOException, which propagates out of
                                            // processXml, so this entry gets no row.
                                            throw new IOException("certificate " + certKeyString + " not found");
                                        }
                                        else
                                        {
                                            // The key's canonical string form is what is stored
                                            // with the row.
                                            certKey = certkey.toCanonicalString();
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // With no matching procedure, the row gets a null validation flag and
                            // a null account. It keeps the entry's own authMethod and the
                            // procedure fields that were cleared when the entry opened.
                            validateCertString = null;
                            accountName = null;
                        }

                        supportedPrefixes = trimLeadingChar(supportedPrefixes, ',');
                        supportedSuffixes = trimLeadingChar(supportedSuffixes, ',');
                        
                        String naiFormat = null;
                        // Only the templates' naiFormat strings are stored; the outer template
                        // also supplies the credential type as text.
                        if (innerTunnelFormat != null)
                        {
                        	naiFormat = innerTunnelFormat.naiFormat; 
                        } 
                        
                        String outerTfmt = null;
                        String credentialType = null;
                        
                        if (outerTunnelFormat != null)
                        {
                            outerTfmt = outerTunnelFormat.naiFormat; 
                            credentialType = outerTunnelFormat.getCredentialType().toString();
                        } 
                        
                        // Writes one row per entry point, with prpParams stored as its JSON text.
                        database.insert( loadCount, ssid, prefix, suffix, authMethod, 
                                security, keyValue, directoryId,
                                protocol, naiFormat, outerTfmt, credentialType, 
                                certKey, validateCertString, postConnectUrl,
                                localContentUrl, inpr, supportedPrefixes, 
                                supportedSuffixes, commonRate, iseelValue, hasSsidMatch,
                                ssidMatchList, broadcast, serverNames,
                                caPaths, accountName, prpParams.toString());
                        recordsInserted++;
                    }
                }
                break;
            default:
                break;
        }
        return ok;
    }
    
    /**
     * Counts the records inserted by this load; parse errors other than I/O errors are only logged.
     */
    @Override
    public void readXML(InputStream fileStream) throws IOException
    {
        // loadCount goes up before parsing, so every row of this load carries the new number.
        loadCount++;
        recordsInserted = 0;
        try
        {
            super.readXML(fileStream);
        }
        catch (IOException e)
        {
            // I/O failures reach the caller; rows inserted before the failure are kept.
            Logger2.error("OM.DirectoryParser", e.getMessage());
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure ends the load with only a log entry. Rows already inserted stay,
            // and the count logged below covers only them.
            Logger2.error("OM.DirectoryParser", e.getMessage());
        }
        Logger2.info("OM.DirectoryParser", String.format("loaded %d records", recordsInserted));
    }
    
    /**
     * Set this before readXML so the rows carry the id; it stays in effect for later loads until
     * it is changed.
     */
    public void setDirectoryID( String id )
    {
        this.directoryId = id;
    }
}
