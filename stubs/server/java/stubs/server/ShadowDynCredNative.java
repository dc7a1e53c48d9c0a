/*
 * Stand-in for the dyncred-jni native library (the maker's dynamic-password generator that
 * AcaDynamicPasswordJni loads; it is not in the project and no registry serves it): a Robolectric
 * shadow of AcaDynamicPasswordJni's two native methods. A test or the start command that names it in
 * @Config(shadows = ...) gets the class instrumented, so its System.loadLibrary is a no-op and the
 * class loads; without it the class fails to load as on a device without the library.
 *
 * Not the maker's algorithm: a derivation of our own. HMAC-SHA256 keyed with the secret (2nd
 * argument) over the token (1st), the platform code (3rd) and the challenge (4th: a session id, a
 * dialer counter or "999"); the dynamic password is its first 16 hex digits, the one-time password
 * 6 decimal digits of it. The 5th argument (a device id) is left out, as a server does not see it in
 * every request. The stand-in servers (ACA credential check, portal, OAA) check the same derivation.
 */
package stubs.server;

import com.cytaren.aca.AcaDynamicPasswordJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AcaDynamicPasswordJni.class, isInAndroidSdk = false)
public class ShadowDynCredNative {

    @Implementation
    protected static String generateOTP(String user_id, String pass, int seconds, String salt, String password_algo) {
        return otp(user_id, pass, seconds, salt);
    }

    @Implementation
    protected static String generateDynamicPassword(String user_id, String pass, int seconds, String salt, String password_algo) {
        return dynamicPassword(user_id, pass, seconds, salt);
    }

    public static String dynamicPassword(String token, String secret, int seconds, String challenge) {
        StringBuilder hex = new StringBuilder();
        for (byte b : mac(token, secret, seconds, challenge)) {
            hex.append(String.format("%02x", b));
        }
        return hex.substring(0, 16);
    }

    public static String otp(String token, String secret, int seconds, String challenge) {
        byte[] m = mac(token, secret, seconds, challenge);
        int v = ((m[0] & 0x7f) << 24) | ((m[1] & 0xff) << 16) | ((m[2] & 0xff) << 8) | (m[3] & 0xff);
        return String.format("%06d", v % 1000000);
    }

    /** Whether the password is the dynamic or one-time password of these inputs. */
    public static boolean matches(String password, String token, String secret, int seconds, String challenge) {
        return password != null && (password.equals(dynamicPassword(token, secret, seconds, challenge))
                || password.equals(otp(token, secret, seconds, challenge)));
    }

    static byte[] mac(String token, String secret, int seconds, String challenge) {
        return ShadowSpapNative.mac("dyncred|" + secret, token + "|" + seconds + "|" + challenge);
    }
}
