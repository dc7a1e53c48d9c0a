/*
 * Stand-in for the IpSpap native library (the maker's SPAP credential encryption that SpapJniHelper
 * loads for iSEEL logins; it is not in the project and no registry serves it): a Robolectric shadow
 * of SpapJniHelper's native encrypt. A test or the start command that names it in
 * @Config(shadows = ...) gets the class instrumented, so its System.loadLibrary is a no-op and
 * SpapJniHelper.libraryLoaded is true; without it the load fails and iSEEL stays off.
 *
 * Not the maker's cipher: one of our own. The point is the first 16 hex digits of an HMAC-SHA256
 * keyed with the secret key (2nd argument) over the device id, seed, sender/receiver id and usac;
 * a call handed a point (the user name after the password) uses that one. The cipher text is
 * "POINT.DATA": DATA is the plain text XORed with HMAC-SHA256 blocks keyed with the seed (the
 * profile's ISEEL public key) and the point, in unpadded URL-safe Base64. The stand-in servers
 * open it with {@link #open} and their key, so a seal made without that key opens to nothing valid.
 */
package stubs.server;

import com.cytaren.iSEEL.IpSpapReturnInfo;
import com.cytaren.iSEEL.SpapJniHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@Implements(value = SpapJniHelper.class, isInAndroidSdk = false)
public class ShadowSpapNative {

    @Implementation
    protected IpSpapReturnInfo encrypt(String device_id, String secret_key, String plain_text, String seed_string,
                                       String sndrcv_id, String usac, String point) {
        IpSpapReturnInfo ret = new IpSpapReturnInfo();
        if (plain_text == null || plain_text.isEmpty()) {
            ret.retCode = IpSpapReturnInfo.SPAP_INVALID_INPUT;
            return ret;
        }
        if (point == null) {
            point = java.util.HexFormat.of().formatHex(mac("spap|" + secret_key, device_id + "|" + seed_string + "|" + sndrcv_id + "|" + usac)).substring(0, 16);
        }
        ret.point = point;
        ret.eccString = point + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                xor(seed_string + point, plain_text.getBytes(StandardCharsets.UTF_8)));
        return ret;
    }

    @Implementation
    protected int SetSpapLogConfig(String logDir, int logLevel) {
        return IpSpapReturnInfo.SPAP_SUCCESS;
    }

    /** The plain text of a cipher text ending {@code text} sealed with {@code key}, or null when it ends in none. */
    public static String open(String text, String key) {
        int dot = text == null ? -1 : text.lastIndexOf('.');
        if (dot < 16 || !text.substring(dot - 16, dot).matches("[0-9a-f]{16}")) {
            return null;
        }
        try {
            byte[] data = Base64.getUrlDecoder().decode(text.substring(dot + 1));
            return new String(xor(key + text.substring(dot - 16, dot), data), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] xor(String key, byte[] data) {
        byte[] out = new byte[data.length];
        byte[] block = null;
        for (int i = 0; i < data.length; i++) {
            if (i % 32 == 0) {
                block = mac(key, String.valueOf(i / 32));
            }
            out[i] = (byte) (data[i] ^ block[i % 32]);
        }
        return out;
    }

    /** HMAC-SHA256 of the text, keyed with the key (the dyncred stand-in's too). */
    static byte[] mac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
