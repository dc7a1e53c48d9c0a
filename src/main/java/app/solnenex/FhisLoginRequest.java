/*
 * Carries the stored credential entry, whose key and value FhisAuthenticator uses as user name and
 * password, together with the profile list passed to the base request.
 */
package app.solnenex;

import auth.LoginRequest;
import fhis.cache.FhisConfigEntry;
import app.device.state.AmIOnEntry;

import java.util.ArrayList;

public class FhisLoginRequest extends LoginRequest
{
	public FhisConfigEntry credentials;

	public FhisLoginRequest(FhisConfigEntry credentials, ArrayList<AmIOnEntry> profiles)
	{
		super(profiles);
		this.credentials = credentials;
	}

}
