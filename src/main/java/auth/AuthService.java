/*
 * Declares an authentication service: a start and stop pair, login from a request, logoff with a
 * status detail, and setters for the session, credentials, timeout, retry, TLS protocols,
 * accumulators and secure login.
 */
package auth;

import app.diagnostics.accumulator.Accumulator;

public interface AuthService {
	public void initialize();
	public void uninitialize();
	public void login(LoginRequest request);
	public void logoff(String statusDetail);
	public void setSessionId(String session_id);
	public void setUserCreds(String user, String password, boolean updated);
	public void setAuthTimeout(int authTimeoutSecs);
	public void setAuthRetryEnabled(boolean bool);
	public void setTLSProtocols(String protocols[]);
	public void setConnectionFlowAccumulator(Accumulator accumulator);
	public void setAccumulator(Accumulator accumulator);
	public void setAllowedInSecureLogin(boolean bool);
}
