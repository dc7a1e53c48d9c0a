/*
 * Collects service URLs and related settings from a profile's ProfileConfig section. Each setting
 * is a child of ProfileConfig, matched on its END_TAG by comparing the current element path with a
 * two-name path array, and the element text in the base class's currentText is copied into the
 * matching public string field. Some recognized elements have no field and are matched so they
 * change nothing. XML errors raised while reading the event type are logged and swallowed, and the
 * method returns true either way.
 */
package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.device.state.Logger2;

/**
 * Parses the ProfileConfig URL entries of a profile.
 */
public class ProfileConfigParser extends XmlConfigParser {
    /**
     * Element names that the path arrays below are built from; the arrays take these values when
     * the object is constructed, so reassigning a key afterwards does not change which element is
     * matched.
     */
    public String profileConfigKey = "ProfileConfig";
    public String profileFinderUrlKey = "ProfileFinderURL";
    /**
     * Push registration, push acknowledgment, black list, white list, token validation, dynamic
     * code validation and AmiPass validation elements are matched but have no result field.
     */
    public String pushRegistrationUrlKey = "PushRegistrationURL";
    public String pushAcknowledgmentUrlKey = "PushAcknowledgmentURL";
    public String blackListUrlKey = "BlackListURL";
    public String whiteListUrlKey = "WhiteListURL";
    public String loginUrlKey = "LoginURL";
    public String activationLoginUrlKey = "ActivationLoginURL";
    public String updateUrlKey = "UpdateURL";
    public String activationConfirmationUrlKey = "ActivationConfirmationURL";
    public String userAuthorizationUrlKey = "UserAuthorizationURL";
    /**
     * The SQM keys name distinct elements, each with its own field: SQMClientURL to sqmClientUrl,
     * SQMConnectionURL to sqmConnectionUrl, SQMConnectionQualityURL and SQMFalsePositiveURL to
     * their own fields, and SQM to sqm.
     */
    public String sqmClientUrlKey = "SQMClientURL";
    public String sqmConnectionQualityUrlKey = "SQMConnectionQualityURL";
    public String sqmFalsePositiveUrlKey = "SQMFalsePositiveURL";
    public String sqmConnectionUrlKey = "SQMConnectionURL";
    public String sqmKey = "SQM";
    public String activationServerUrlKey = "ActivationServerURL";
    /**
     * Like SQM, CredentialsCheck carries no URL suffix; its text is stored as it is in
     * credentialsCheck.
     */
    public String credentialsCheckKey = "CredentialsCheck";
    public String dynamicCodeValidationUrlKey = "DynamicCodeValidationURL";
    public String cfcRegistrationCheckUrlKey = "CfcRegistrationCheckURL";
    public String acaMigrationUrlKey = "ACAMigrationURL";
    public String acaCredReissueUrlKey = "ACACredReissueURL";
    public String iseelVerificationUrlKey = "ISEELVerificationURL";
    public String tokenValidationUrlKey = "TokenValidationURL";
    public String dialerIdUrlKey = "DialerIdURL";
    public String dsRegistrationUrlKey = "DSRegistrationURL";
    public String kronosRestApQueryApiKey = "KronosRestAPQueryAPI";
    public String kronosKeyExchangeUrlKey = "KronosKeyExchangeURL";
    /**
     * The two SDK keys are separate elements for activation server and voucher activation,
     * distinct from ActivationServerURL above.
     */
    public String sdkActivationServerUrlKey = "SDKActivationServerURL";
    public String sdkVoucherActivationUrlKey = "SDKVoucherActivationURL";
    public String logServiceUrlKey = "LogServiceURL";
    public String amiPassValidateUrlKey = "AmiPassValidateURL";
    public String aidFeedKey = "AIDFeed";
    /**
     * The start and stop service URLs are separate elements kept in separate fields.
     */
    public String oaAuthServiceStartUrlKey = "OAAuthServiceStartURL";
    public String oaAuthServiceStopUrlKey = "OAAuthServiceStopURL";

    /**
     * These arrays are filled from the key fields at construction, in declaration order, so the
     * keys above must be declared first; each path is ProfileConfig followed by one child name.
     */
    @SuppressWarnings("javadocs")
    public String[] profileFinderPath = {profileConfigKey, profileFinderUrlKey};
    public String[] pushRegistrationPath = {profileConfigKey, pushRegistrationUrlKey};
    public String[] pushAcknowledgmentPath = {profileConfigKey, pushAcknowledgmentUrlKey};
    public String[] blackListPath = {profileConfigKey, blackListUrlKey};
    public String[] whiteListPath = {profileConfigKey, whiteListUrlKey};
    public String[] loginPath = {profileConfigKey, loginUrlKey};
    public String[] activationLoginPath = {profileConfigKey, activationLoginUrlKey};
    public String[] updatePath = {profileConfigKey, updateUrlKey};
    public String[] activationConfirmationPath = {profileConfigKey, activationConfirmationUrlKey};
    public String[] userAuthorizationPath = {profileConfigKey, userAuthorizationUrlKey};
    public String[] sqmClientPath = {profileConfigKey, sqmClientUrlKey};
    public String[] activationServerPath = {profileConfigKey, activationServerUrlKey};
    public String[] credentialsCheckPath = {profileConfigKey, credentialsCheckKey};
    public String[] dynamicCodeValidationPath = {profileConfigKey, dynamicCodeValidationUrlKey};
    public String[] cfcRegistrationCheckPath = {profileConfigKey, cfcRegistrationCheckUrlKey};
    public String[] sqmConnectionQualityPath = {profileConfigKey, sqmConnectionQualityUrlKey};
    public String[] sqmFalsePositivePath = {profileConfigKey, sqmFalsePositiveUrlKey};
    public String[] sqmConnectionPath = {profileConfigKey, sqmConnectionUrlKey};
    public String[] sqmPath = {profileConfigKey, sqmKey};
    public String[] acaMigrationPath = {profileConfigKey, acaMigrationUrlKey};
    public String[] acaCredReissuePath = {profileConfigKey, acaCredReissueUrlKey};
    public String[] iseelVerificationPath = {profileConfigKey, iseelVerificationUrlKey};
    public String[] tokenValidationPath = {profileConfigKey, tokenValidationUrlKey};
    public String[] dialerIdPath = {profileConfigKey, dialerIdUrlKey};
    public String[] dsRegistrationPath = {profileConfigKey, dsRegistrationUrlKey};
    public String[] kronosRestApQueryApiPath = {profileConfigKey, kronosRestApQueryApiKey};
    public String[] kronosKeyExchangePath = {profileConfigKey, kronosKeyExchangeUrlKey};
    public String[] sdkActivationServerPath = {profileConfigKey, sdkActivationServerUrlKey};
    public String[] sdkVoucherActivationPath = {profileConfigKey, sdkVoucherActivationUrlKey};
    public String[] logServicePath = {profileConfigKey, logServiceUrlKey};
    public String[] amiPassValidatePath = {profileConfigKey, amiPassValidateUrlKey};
    /**
     * The AIDFeed element's text is stored in aidFeedUrl.
     */
    public String[] aidFeedPath = {profileConfigKey, aidFeedKey};
    public String[] oaAuthServiceStartPath = {profileConfigKey, oaAuthServiceStartUrlKey};
    public String[] oaAuthServiceStopPath = {profileConfigKey, oaAuthServiceStopUrlKey};

    /**
     * Every field stays null until its element closes; when an element appears more than once, the
     * last occurrence wins.
     */
    @SuppressWarnings("javadocs")
    public String profileFinderUrl;
    @SuppressWarnings("javadocs")
    public String loginUrl;
    public String activationLoginUrl;
    public String updateUrl;
    public String activationConfirmationUrl;
    public String userAuthorizationUrl;
    public String activationServerUrl;
    public String credentialsCheck;
    public String cfcRegistrationCheckUrl;
    public String sqmClientUrl;
    public String sqmConnectionUrl;
    public String sqmConnectionQualityUrl;
    public String sqmFalsePositiveUrl;
    public String sqm;
    public String acaMigrationUrl;
    public String acaCredReissueUrl;
    public String iseelVerificationUrl;
    public String dialerIdUrl;
    public String dsRegistrationUrl;
    public String kronosRestApQueryApi;
    public String kronosKeyExchangeUrl;
    public String sdkActivationServerUrl;
    public String sdkVoucherActivationUrl;
    public String logServiceUrl;
    public String aidFeedUrl;
    public String oaAuthServiceStartUrl;
    public String oaAuthServiceStopUrl;

    /**
     * The override declares no checked exception because the only call that throws one,
     * getEventType, sits inside the try below.
     */
    @Override
    public boolean processXml(final XmlPullParser xpp) {
        int event;
        try {
            event = xpp.getEventType();
            // START_DOCUMENT, START_TAG and TEXT do nothing, so attributes on these elements are
            // never read; all work happens on END_TAG, after the element's text has been read.
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    break;
                case XmlPullParser.TEXT:
                    break;
                case XmlPullParser.END_TAG:
                    // The chain stops at the first matching path, and since all path arrays
                    // differ, at most one field changes per end tag. For a LoginURL element inside
                    // ProfileConfig, its end tag matches loginPath and loginUrl becomes its text.
                    if (isCurrentPath(profileFinderPath)) {
                        profileFinderUrl = currentText;
                    } else if (isCurrentPath(loginPath)) {
                        loginUrl = currentText;
                    } else if (isCurrentPath(activationLoginPath)) {
                        activationLoginUrl = currentText;
                    } else if (isCurrentPath(updatePath)) {
                        updateUrl = currentText;
                    } else if (isCurrentPath(activationConfirmationPath)) {
                        activationConfirmationUrl = currentText;
                    } else if (isCurrentPath(userAuthorizationPath)) {
                        userAuthorizationUrl = currentText;
                    } else if (isCurrentPath(sqmClientPath)) {
                        sqmClientUrl = currentText;
                    } else if (isCurrentPath(sqmConnectionQualityPath)) {
                        sqmConnectionQualityUrl = currentText;
                    } else if (isCurrentPath(sqmFalsePositivePath)) {
                        sqmFalsePositiveUrl = currentText;
                    } else if (isCurrentPath(sqmConnectionPath)) {
                        sqmConnectionUrl = currentText;
                    } else if (isCurrentPath(sqmPath)) {
                        sqm = currentText;
                    } else if (isCurrentPath(activationServerPath)) {
                        activationServerUrl = currentText;
                    } else if (isCurrentPath(credentialsCheckPath)) {
                        // The CredentialsCheck text is kept as a raw string; no yes or no
                        // interpretation happens here.
                        credentialsCheck = currentText;
                    } else if (isCurrentPath(dynamicCodeValidationPath)) {
                        // recognized, value not kept
                    } else if (isCurrentPath(cfcRegistrationCheckPath)) {
                        cfcRegistrationCheckUrl = currentText;
                    } else if (isCurrentPath(acaMigrationPath)) {
                        acaMigrationUrl = currentText;
                    } else if (isCurrentPath(acaCredReissuePath)) {
                        acaCredReissueUrl = currentText;
                    } else if (isCurrentPath(pushRegistrationPath)) {
                        // recognized, value not kept
                    } else if (isCurrentPath(pushAcknowledgmentPath)) {
                        // recognized, value not kept
                    } else if (isCurrentPath(blackListPath)) {
                        // recognized, value not kept
                    } else if (isCurrentPath(whiteListPath)) {
                        // recognized, value not kept
                    } else if (isCurrentPath(iseelVerificationPath)) {
                        iseelVerificationUrl = currentText;
                    } else if (isCurrentPath(tokenValidationPath)) {
                        // recognized, value not kept
                    } else if (isCurrentPath(dialerIdPath)) {
                        dialerIdUrl = currentText;
                    } else if (isCurrentPath(dsRegistrationPath)) {
                        dsRegistrationUrl = currentText;
                    } else if (isCurrentPath(kronosRestApQueryApiPath)) {
                        kronosRestApQueryApi = currentText;
                    } else if (isCurrentPath(kronosKeyExchangePath)) {
                        kronosKeyExchangeUrl = currentText;
                    } else if (isCurrentPath(sdkActivationServerPath)) {
                        sdkActivationServerUrl = currentText;
                    } else if (isCurrentPath(sdkVoucherActivationPath)) {
                        sdkVoucherActivationUrl = currentText;
                    } else if (isCurrentPath(logServicePath)) {
                        logServiceUrl = currentText;
                    } else if (isCurrentPath(amiPassValidatePath)) {
                        // recognized, value not kept
                    } else if (isCurrentPath(aidFeedPath)) {
                        aidFeedUrl = currentText;
                    } else if (isCurrentPath(oaAuthServiceStartPath)) {
                        oaAuthServiceStartUrl = currentText;
                    } else if (isCurrentPath(oaAuthServiceStopPath)) {
                        oaAuthServiceStopUrl = currentText;
                    }
                    // Elements with no matching path, including the ProfileConfig element itself,
                    // fall through without effect.
                    break;
                default:
                    break;
            }
        } catch (XmlPullParserException xppe) {
            // A parse error is only logged with its message; fields set before it keep their
            // values.
            Logger2.error("OM.ProfileConfig", "XmlPullParserException: ", xppe.getMessage());
        }
        // Returns true in every case, including after a logged error.
        return true;
    }

}
