/*
 * Reads an Accounts XML policy one pull-parser event at a time and stores what it finds in public
 * fields that callers read once parsing is done. processXml runs once per event. At a start tag it
 * matches the current element path against the path arrays and reads attributes, such as each
 * DisplayText's resource ID and file, into the resources map. At an end tag it copies the
 * element's text, or its boolean form, into a field. Fields start with defaults, so an element
 * absent from the file leaves its default in place; with several Account elements, scalar fields
 * keep the last match while domainList grows across all of them.
 */
package app.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.device.state.StringUtils;

/**
 * Overview of Accounts.xml configuration file
 * <Accounts>
 * 	<Account>
 * 		<DisplayText/>
 * 		<Description/>
 * 		<Attributes>
 * 			<Prefix>
 * 				<DefaultValue/>
 * 				<Display>
 * 					<Show/>
 * 					<AllowModify/>
 * 					<DisplayText/>
 * 				</Display>
 * 			</Prefix>
 * 			<Username>
 * 				<DefaultValue/>
 * 				<Display>
 * 					<AllowModify/>
 * 					<DisplayText/>
 * 				</Display>
 * 			</Username>
 * 			<Domain>
 * 				<List>
 * 					<Value/>
 * 					<Value/>
 * 					.
 * 					.
 * 					<Value/>
 * 				</List>
 * 				<Display>
 * 					<Show/>
 * 					<AllowModify/>
 * 					<DisplayText/>
 * 				</Display>
 * 			</Domain>
 * 			<Password>
 * 				<DefaultValue/>
 * 				<Display>
 * 					<AllowModify/>
 * 					<DisplayText/>
 * 				</Display>
 * 				<Cache>
 * 					<AllowEditCache/>
 * 				</Cache>
 * 			</Password>
 * 			<AuthFormat/>
 * 		</Attributes>
 * 	</Account>
 * 	<PreAuthValidation/>
 * 	<ACA/>
 * </Accounts>
 *
 */
public class AccountsXmlParser extends XmlConfigParser
{
	/**
	 * Identifies the policy file this parser reads, built from the name Accounts and the type XML.
	 */
	public static final PolicyFileName configSource = new PolicyFileName("Accounts", "XML");

    /**
     * Each path lists element names from the root down, so elements sharing a name, such as the
     * DisplayText under Account and the one under Prefix/Display, are told apart by their full
     * paths rather than by the element name alone.
     */
    public final String[] accountPath = {"Accounts", "Account"};
    public final String[] displayTextPath = {"Accounts", "Account", "DisplayText"};
    public final String[] descriptionPath = {"Accounts", "Account", "Description"};
    public final String[] showPath = {"Accounts", "Account", "Attributes", "Prefix", "Display", "Show"};
    public final String[] allowModifyPath = {"Accounts", "Account", "Attributes", "Prefix", "Display", "AllowModify"};
    public final String[] prefixDisplayTextPath = {"Accounts", "Account", "Attributes", "Prefix", "Display", "DisplayText"};
    public final String[] prefixDefaultPath = {"Accounts", "Account", "Attributes", "Prefix", "DefaultValue"};
    public final String[] usernameDefaultPath = {"Accounts", "Account", "Attributes","Username", "DefaultValue"};
    public final String[] passwordDefaultPath = {"Accounts", "Account", "Attributes", "Password", "DefaultValue"};
    public final String[] domainPath = {"Accounts", "Account", "Attributes", "Domain"};
    /**
     * Value rather than List is the final name, so each Value element inside the list is matched,
     * not the list element itself.
     */
    public final String[] domainListPath = {"Accounts", "Account", "Attributes", "Domain", "List", "Value"};
    public final String[] domainShowPath = {"Accounts", "Account", "Attributes", "Domain", "Display", "Show"};
    public final String[] authFormatPath = {"Accounts", "Account", "Attributes","AuthFormat"};
    public final String[] usernameAllowModifyPath = {"Accounts", "Account", "Attributes", "Username", "Display", "AllowModify"};
    public final String[] domainAllowModifyPath = {"Accounts", "Account", "Attributes", "Domain", "Display", "AllowModify"};
    public final String[] passwordAllowModifyPath = {"Accounts", "Account", "Attributes", "Password", "Display", "AllowModify"};
    public final String[] passwordCachePath = {"Accounts", "Account", "Attributes", "Password", "Cache", "AllowEditCache"};
    public final String[] usernameDisplayTextPath = {"Accounts", "Account", "Attributes", "Username", "Display", "DisplayText"};
    public final String[] domainDisplayTextPath = {"Accounts", "Account", "Attributes", "Domain", "Display", "DisplayText"};
    public final String[] passwordDisplayTextPath = {"Accounts", "Account", "Attributes", "Password", "Display", "DisplayText"};
    /**
     * PreAuthValidation and ACA sit directly under Accounts, outside any Account, so they are not
     * tied to a single account.
     */
    public final String[] preAuthPath = {"Accounts", "PreAuthValidation"};
    public final String[] acaPath = {"Accounts", "ACA"};

    /**
     * Defaults hold when the matching element is absent: empty strings for text values, and for
     * flags either false (prefix, domain, pre-auth, ACA) or true (domain display and the modify
     * and cache permissions).
     */
    public String prefix = "";
    /**
     * Scratch slot reused while reading the ResourceID and then the ResourceFile attribute; after
     * a DisplayText or Description start tag it holds that element's ResourceFile value.
     */
    public String resourceId;
    public ArrayList<String> domainList = new ArrayList<String>();
    public boolean allowPrefixModify = false;
    public boolean domainConfigured = false;
    public boolean hasPrefix = false;
    public boolean preAuthValid = false;
    public boolean acaEnabled = false;

    public boolean showDomain = true;

    public boolean allowUsernameModify = true;
    public boolean allowDomainModify = true;
    public boolean allowPasswordModify = true;
    public boolean allowEditCache = true;

    /**
     * Each records what useDefaultResourceValue returned at the matching DisplayText start tag;
     * the end-tag branches for the same paths test them.
     */
    public boolean usernameResourceSet = false;
    public boolean passwordResourceSet = false;
    public boolean domainResourceSet = false;

    public String username = "";
    public String password = "";

    /**
     * Kept as is unless an AuthFormat element supplies text, which replaces it whole.
     */
    public String authFormat = "%a%u@%d";
    /**
     * Set only from the ResourceFile attribute of the Username DisplayText; the Domain, Password,
     * Description and Prefix files go only into resources.
     */
    public String resourceFile = "";


    /**
     * Resource id and resource file entries, keyed by element name
     * (Username, Domain, Password, Description, Prefix).
     */
    public Map<String, ConfigEntry> resources = new HashMap<String, ConfigEntry>();


    public AccountsXmlParser()
    {

    }


    /**
     * True once a Domain element has opened, even one with no List or Display children; nothing
     * here resets it to false.
     */
    public boolean isDomainConfigured()
    {
    	return domainConfigured;
    }
    
    /**
     * Handles one event per call and always returns true; events other than START_TAG and END_TAG
     * fall through the switch untouched. Attributes are read at START_TAG, the event where
     * XmlPullParser exposes them, and element text is taken from the inherited currentText at
     * END_TAG.
     */
    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {

		switch (parser.getEventType())
		{
			case XmlPullParser.START_TAG:

                if (isCurrentPath(usernameDisplayTextPath))
                {
                    usernameResourceSet = useDefaultResourceValue(parser);
                    ConfigEntry usernameResource = new ConfigEntry();

                    // ConfigEntry.value receives the ResourceID and ConfigEntry.name the
                    // ResourceFile; either is null when its attribute is absent, since
                    // getAttributeValue returns null for a missing attribute.
                    resourceId = parser.getAttributeValue(null, "ResourceID");
                    usernameResource.value = resourceId;
                    resourceId = parser.getAttributeValue(null, "ResourceFile");
                    resourceFile = usernameResource.name = resourceId;
                    // put replaces any entry already stored under Username, so a later Account's
                    // resource wins; the other keys below behave the same way.
                    resources.put("Username", usernameResource);

                }
                else if (isCurrentPath(domainDisplayTextPath))
                {
                    domainResourceSet = useDefaultResourceValue(parser);
                    ConfigEntry domainResource = new ConfigEntry();

                    resourceId = parser.getAttributeValue(null, "ResourceID");
                    domainResource.value = resourceId;
                    resourceId = parser.getAttributeValue(null, "ResourceFile");
                    domainResource.name = resourceId;
                    resources.put("Domain", domainResource);

                }
                else if (isCurrentPath(passwordDisplayTextPath))
                {
                    passwordResourceSet = useDefaultResourceValue(parser);
                    ConfigEntry passwordResource = new ConfigEntry();

                    resourceId = parser.getAttributeValue(null, "ResourceID");
                    passwordResource.value = resourceId;
                    resourceId = parser.getAttributeValue(null, "ResourceFile");
                    passwordResource.name = resourceId;
                    resources.put("Password", passwordResource);

                }
                else if (isCurrentPath(accountPath))
                {
                    String accountName = parser.getAttributeValue(null, "Name");
                }
                else if (isCurrentPath(descriptionPath))
                {
                    ConfigEntry descriptionResource = new ConfigEntry();

                    resourceId = parser.getAttributeValue(null, "ResourceID");
                    descriptionResource.value = resourceId;
                    resourceId = parser.getAttributeValue(null, "ResourceFile");
                    descriptionResource.name = resourceId;
                    resources.put("Description", descriptionResource);

                }
                else if (isCurrentPath(domainPath))
                {
                	// Set on the opening tag alone, before any List values arrive.
                	domainConfigured = true;
                }
                else if (isCurrentPath(prefixDisplayTextPath))
                {
                    boolean prefixResourceSet = useDefaultResourceValue(parser);
                    ConfigEntry prefixResource = new ConfigEntry();

                    resourceId = parser.getAttributeValue(null, "ResourceID");
                    prefixResource.value = resourceId;
                    resourceId = parser.getAttributeValue(null, "ResourceFile");
                    prefixResource.name = resourceId;
                    resources.put("Prefix", prefixResource);
                }
                else if (isCurrentPath(acaPath))
                {
                    // Only an Enabled value of yes, in any letter case, turns ACA on; any other
                    // value or a missing attribute leaves acaEnabled as it was.
                    String enabled = StringUtils.null2Empty( parser.getAttributeValue(null,"Enabled") );
                    if (enabled.equalsIgnoreCase("yes"))
                        acaEnabled=true;
                }
				break;
			case XmlPullParser.END_TAG:
				if (isCurrentPath(prefixDefaultPath))
				{
					// Example: DefaultValue text ABC under Prefix makes prefix ABC; without this
					// element prefix stays empty.
					prefix = currentText;
				}

                else if(isCurrentPath(domainListPath))
                {
                    // Each Value is appended in document order; duplicates are kept and nothing
                    // here clears the list, so values from every Account collect in it.
                    domainList.add(currentText);
                }

                else if (isCurrentPath(domainShowPath))
                {
                    // getBoolean turns the element's text into the flag; showDomain, like the
                    // modify and cache flags, stays true when its element is missing.
                    showDomain = getBoolean();
                }

                else if (isCurrentPath(usernameAllowModifyPath))
                {
                    allowUsernameModify = getBoolean();
                }

                else if (isCurrentPath(domainAllowModifyPath))
                {
                    allowDomainModify = getBoolean();
                }

                else if (isCurrentPath(passwordAllowModifyPath))
                {
                    allowPasswordModify = getBoolean();
                }

                else if (isCurrentPath(showPath))
                {
                     // The Show element under Prefix sets hasPrefix; there is no separate prefix
                     // show field.
                     hasPrefix =  getBoolean();
                }

                else if (isCurrentPath(allowModifyPath))
                {
                    allowPrefixModify = getBoolean();
                }

                else if (isCurrentPath(prefixDisplayTextPath))
                {
                    String prefixDisplayTextPathCurrentTextData = currentText;
                }

                else if (isCurrentPath(usernameDefaultPath))
                {
                	username = currentText;
                }

                else if (isCurrentPath(passwordDefaultPath))
                {
                	password = currentText;
                }

                else if (isCurrentPath(usernameDisplayTextPath))
                {
                    String resourceIDUsername = currentText;
                    // break ends the switch here, so the method goes straight on to return true.
                    if (usernameResourceSet == true)
                	{
                    	break;
                    }
                }

                else if (isCurrentPath(domainDisplayTextPath))
                {
                    String resourceIDDomain = currentText;
                    if (domainResourceSet == true)
                    {
                    	break;
                    }
                }

                else if (isCurrentPath(passwordDisplayTextPath))
                {
                    String resourceIDPassword = currentText;
                	if (passwordResourceSet == true)
                	{
                		break;
                	}
                }

                else if(isCurrentPath(passwordCachePath))
                {
                	allowEditCache = getBoolean();
                }

                else if (isCurrentPath(authFormatPath))
                {
                	// The text replaces the default whole, including when it is empty.
                	authFormat = currentText;
                }

                else if (isCurrentPath(displayTextPath))
                {
                    String resourceIDAccount = currentText;
                }

                else if (isCurrentPath(descriptionPath))
                {
                    String description = currentText;
                }
    
                else if (isCurrentPath(preAuthPath))
                {
                	preAuthValid = false;
                	preAuthValid = getBoolean();
                }
				
				
				break;
		}
		return true;
    }

}
