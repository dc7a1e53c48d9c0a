/*
 * Lists the log kinds, each printed by toString as its short code, such as "NC".
 */
package app.log;

public enum LogType
{
	ACTIVATION("A"), CONNECTION("C"), NETWORK_CHARACTERIZATION("NC");
	
	public final String code;
	
	private LogType(String code)
	{
		this.code = code;
	}

	@Override
	public String toString()
	{
		return code;
	}
}
