/*
 * Loads the profile URL templates and the server settings from two raw XML resources when
 * constructed, then builds service URLs by replacing the "@...SERVER/" placeholders with host
 * values. For each placeholder a non-empty value in overrideConfig wins, otherwise the value from
 * serverConfig is used. The SQM and ISEEL setters add a third choice: an override data-collector
 * server first, then a URL passed in from email, then the configured push registration server;
 * each stores its result in a public field. overrideConfig starts null, so until it is assigned
 * only the resource values apply.
 */
package app.config;

import android.content.Context;

import app.resources2.RawResIds;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.util.AppHelpers;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the profile config and server config XML from the raw resources
 * and builds the service URLs (profile finder, update, activation
 * confirmation, SQM and others) by replacing the server placeholders
 * with the configured servers.
 */
public class ProfileBuilder {

	public String logTag = "OM.ProfileBuilder";
	
	public String profilePinUrl;
	public String profileFinderUrl;
	public String sqmClientUrl;
	public String sqmConnectionQualityUrl;
	public String sqmFalsePositiveUrl;
	public String sqmConnectionUrl;
	public String sqmFhisUrl;
	public String iseelVerificationUrl;
	public String aidFeedUrl;
	public String profileId;
	public String companyId;

	public String profileServerPlaceholder = "@PROFILE_SERVER/";
	public String dataCollectorPlaceholder = "@DATA_COLLECTOR_SERVER/";
	public String activationPlaceholder = "@ACTIVATION_SERVER/";
	public String kronosPlaceholder = "@KRONOS_SERVER/";
	public String aidPlaceholder = "@AID_SERVER/";
	public String logAnalysisPlaceholder = "@LOG_ANALYSIS_SERVER/";
	public String oaaPlaceholder = "@OAA_SERVER/";
	
	public ProfileConfigParser profileUrls = new ProfileConfigParser();
	
	public ServerConfigParser serverConfig = new ServerConfigParser();
	
	/**
	 * When null or holding empty values, every URL falls back to serverConfig.
	 */
	public ServerConfigParser overrideConfig = null;
	

	/**
	 * A failure while loading either resource is logged and leaves the parsers as far as they were
	 * filled.
	 */
	public ProfileBuilder(Context context) {
		try {
			loadProfileConfig( context );
			loadServerConfig( context );
			
			Logger2.verbose(logTag, buildDebugString());
		} catch (Exception e) {
			e.printStackTrace();
			Logger2.error(logTag, AppHelpers.appendExceptionMessage(e, AppHelpers.wrapStringBuilder("Exception : ")));
		}
	}

	/**
	 * Returns "" rather than a URL with the placeholder left in when either the template or the
	 * configured server is null.
	 */
	public final String replaceDataCollector( String url ) {

		String dataCollectorServer = serverConfig.pushRegistrationServer;

		if( url == null || dataCollectorServer == null ) {
			return "";
		}

		String result = url.replace(dataCollectorPlaceholder, dataCollectorServer );

		return result;
	}

	/**
	 * Builds a one-line summary of the resolved URLs for the verbose log, applying the same
	 * override-then-config choice as the getters.
	 */
	public final String buildDebugString() {

		StringBuilder result = AppHelpers.wrapStringBuilder( "ProfileFinderURL = ");
		result.append( getProfileFinderURL() );
		result.append( " LoginURL = " );

		String entityProfileServer = serverConfig.profileServer;
		String profileLoginUrl = profileUrls.loginUrl;

		if( overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.profileServer) ) {
			entityProfileServer = overrideConfig.profileServer;
		}
		profileLoginUrl  = profileLoginUrl.replace(profileServerPlaceholder, entityProfileServer);
		result.append( profileLoginUrl );
		
		result.append( " UpdateURL = ");
		result.append( getProfilePinURL() );
		result.append( " ActivationConfirmationURL = ");
		result.append( getActivationRecordPostURL() );
		result.append( " SQMClientURL = ");
		result.append( sqmClientUrl );

		result.append( " ActivationServerURL = ");

		String activationServerUrl = profileUrls.activationServerUrl;
		String entityActivationServer = serverConfig.activationServer;

		if( overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.activationServer) ) {
			entityActivationServer = overrideConfig.activationServer;
		}
		activationServerUrl  = activationServerUrl.replace(activationPlaceholder, entityActivationServer);
		result.append( activationServerUrl );
		
		result.append( " ProfileID = ");
		result.append( serverConfig.defaultProfileId );
		result.append( " CompanyID = ");
		result.append( serverConfig.defaultCompanyId );
		
		return result.toString();
	}

	/**
	 * Uses the profile server, unlike getProfileFinderURL and getProfilePinURL, which use the
	 * activation server.
	 */
	public String getActivationRecordPostURL() {
		String url = profileUrls.activationConfirmationUrl;
		String entityProfileServer = serverConfig.profileServer;

		if( overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.profileServer) ) {
			entityProfileServer = overrideConfig.profileServer;
		}
		
		url = url.replace(profileServerPlaceholder, entityProfileServer);
		
		return url;
	}

	public String getProfileFinderURL() {
		String url = profileUrls.profileFinderUrl;
		String entityActivationServer = serverConfig.activationServer;

		if( overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.activationServer) ) {
			entityActivationServer = overrideConfig.activationServer;
		}
		url = url.replace(activationPlaceholder, entityActivationServer );
		
		return url;
	}

	public String getProfilePinURL() {
		String url = profileUrls.updateUrl;
		String entityActivationServer = serverConfig.activationServer;

		if( overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.activationServer) ) {
			entityActivationServer = overrideConfig.activationServer;
		}
		url = url.replace(activationPlaceholder, entityActivationServer );
		
		return url;
	}


	/**
	 * The override host is used without a null check on the template; only the fallback to
	 * serverConfig turns a null template or host into "".
	 */
	public void setAidFeedUrl() {

		String url = profileUrls.aidFeedUrl;
		String entityAidServer = "";

		if( overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.aidServer) ) {
			entityAidServer = overrideConfig.aidServer;
		}
			
		if( !StringUtils.isNullOrEmpty(entityAidServer)) {
			// here we use the provided host
			url = url.replace(aidPlaceholder, entityAidServer );
		} else {
			// use the default server from server config
			entityAidServer = serverConfig.aidServer; 
			if( url == null || entityAidServer == null ) {
				url = "";
			} else {
				url = url.replace(aidPlaceholder, entityAidServer );
			}
		}

		aidFeedUrl = url;
	}

	/**
	 * Override data-collector server first; otherwise the email URL replaces the template; with
	 * neither, the configured push registration server is filled in.
	 */
	public void setISEELVerificationURL( String urlFromEmail ) {

		String url = profileUrls.iseelVerificationUrl;

		String dataCollectorServer = getDataCollectorServer();
		if( !StringUtils.isNullOrEmpty( dataCollectorServer ) ) {

			url = url.replace(dataCollectorPlaceholder, dataCollectorServer );
		} else if( StringUtils.isNullOrEmpty( urlFromEmail ) ) {
			url = replaceDataCollector( url );
		} else {
			url = urlFromEmail;
		}

		iseelVerificationUrl = url;
	}

	/**
	 * Same three-way choice as setISEELVerificationURL, for the SQM client URL.
	 */
	public void setSQMClientURL( String urlFromEmail ) {

		String url = profileUrls.sqmClientUrl;

		String dataCollectorServer = getDataCollectorServer();
		if( !StringUtils.isNullOrEmpty( dataCollectorServer ) ) {

			url = url.replace(dataCollectorPlaceholder, dataCollectorServer );
		} else if( StringUtils.isNullOrEmpty( urlFromEmail ) ) {
			url = replaceDataCollector( url );
		} else {
			url = urlFromEmail;
		}

		sqmClientUrl = url;
	}

	/**
	 * Same three-way choice, for the connection quality URL.
	 */
	public void setSQMConnectionQualityURL(String urlFromEmail) {
		String url = profileUrls.sqmConnectionQualityUrl;

		String dataCollectorServer = getDataCollectorServer();
		if( !StringUtils.isNullOrEmpty( dataCollectorServer ) ) {

			url = url.replace(dataCollectorPlaceholder, dataCollectorServer );
		} else if( StringUtils.isNullOrEmpty( urlFromEmail ) ) {
			url = replaceDataCollector( url );
		} else {
			url = urlFromEmail;
		}

		sqmConnectionQualityUrl = url;
	}

	/**
	 * Checks the email URL before the configured fallback, which gives the same result as the
	 * other setters' order.
	 */
	public void setSQMConnectionUrl( String urlFromEmail ) {
		String url = profileUrls.sqmConnectionUrl;

		String dataCollectorServer = getDataCollectorServer();
		if( !StringUtils.isNullOrEmpty( dataCollectorServer ) ) {

			sqmConnectionUrl = url.replace(dataCollectorPlaceholder, dataCollectorServer );
		} else if( !StringUtils.isNullOrEmpty(urlFromEmail)) {
			sqmConnectionUrl = urlFromEmail;
		} else {
			sqmConnectionUrl =  replaceDataCollector( url );
		}
	}

	public void setSQMFalsePositiveURL( String urlFromEmail ) {

		String url = profileUrls.sqmFalsePositiveUrl;

		String dataCollectorServer = getDataCollectorServer();
		if( !StringUtils.isNullOrEmpty( dataCollectorServer ) ) {

			url = url.replace(dataCollectorPlaceholder, dataCollectorServer );
		} else if( StringUtils.isNullOrEmpty( urlFromEmail ) ) {
			url = replaceDataCollector( url );
		} else {
			url = urlFromEmail;
		}

		sqmFalsePositiveUrl = url;
	}

	/**
	 * Takes its template from profileUrls.sqm, with the same three-way choice.
	 */
	public void setSQMFhisUrl(String urlFromEmail ) {

		String path = profileUrls.sqm;

		String dataCollectorServer = getDataCollectorServer();
		if( !StringUtils.isNullOrEmpty( dataCollectorServer ) ) {

			sqmFhisUrl = path.replace(dataCollectorPlaceholder, dataCollectorServer );
		} else if( !StringUtils.isNullOrEmpty(urlFromEmail)) {
			sqmFhisUrl = urlFromEmail;
		} else {
			sqmFhisUrl =  replaceDataCollector( path );
		}
	}
	
	/**
	 * Returns "" when no override is set, which makes the setters skip to the email URL or
	 * configured server.
	 */
	public final String getDataCollectorServer() {

		String entityDataCollectorServer = "";

		if( overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.pushRegistrationServer) ) {
			entityDataCollectorServer = overrideConfig.pushRegistrationServer;
		}
		return entityDataCollectorServer;
	}
	
	/**
	 * The stream is closed in finally whether parsing succeeds or not; parse errors are only
	 * logged.
	 */
	public final void loadProfileConfig(Context context) {
		InputStream resourceStream = null;

		try {

        	resourceStream = context.getResources().openRawResource(RawResIds.profileconfig);
        	profileUrls.readXML(resourceStream);
		}
		catch( Exception e ) {
			Logger2.error(logTag, "Exception: ", e.getMessage());
		}
		finally {
			closeStream( resourceStream );
		}
	}
	
	/**
	 * A null stream is skipped, so callers can pass a stream that was never opened.
	 */
	public final void closeStream(InputStream resourceStream) {

		if( resourceStream != null ) {

			try {
				resourceStream.close();
			} catch (IOException e) {
				Logger2.error(logTag, "IOException: ", e.getMessage());
			}
		}
	}

	/**
	 * Same load-and-close pattern as loadProfileConfig, for the server settings.
	 */
	public final void loadServerConfig(Context context) {

		InputStream resourceStream = null;

		try {
        	resourceStream = context.getResources().openRawResource(RawResIds.serverconfig);
        	serverConfig.readXML(resourceStream);
		}
		catch( Exception e ) {
			Logger2.error(logTag, "Exception: ", e.getMessage());
		}
		finally {
			closeStream( resourceStream );
		}
	}
}
