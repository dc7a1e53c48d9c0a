package app.ixvirio;

// Stands in for the Devicescape registration data the DS service hands over (URL-encoded values) plus the user's email and password.
public class DsRegData
{
	public final String type;
	public final String uuid;
	public final String encKey;
	public final String key;
	public final String locale;
	public final String model;
	public final String country;
	public final String email;
	public final String password;
	public final String sig;

	public DsRegData(String type, String uuid, String encKey, String key, String locale, String model,
			String country, String email, String password, String sig)
	{
		this.type = type;
		this.uuid = uuid;
		this.encKey = encKey;
		this.key = key;
		this.locale = locale;
		this.model = model;
		this.country = country;
		this.email = email;
		this.password = password;
		this.sig = sig;
	}
}
