package crypto.spap.core.cipher;

import com.cytaren.iSEEL.IpSpapReturnInfo;
import com.cytaren.iSEEL.SpapJniHelper;

import java.util.List;

import app.device.state.Logger2;

/**
 * iSEEL (SPAP) credential encryption over the IpSpap native library. Input, by position: user
 * name, password, MAC address, post signature, salt, nonce, SE name. out[0] receives the encrypted
 * user name, out[1] the encrypted password. Without the native library nothing is encrypted and
 * false is returned.
 */
public final class SpapCipher {

	private static final String TAG = "OM.SpapCipher";

	private SpapCipher() {
	}

	public static boolean encrypt(List<String> in, List<StringBuilder> out, boolean encryptUserName) {
		if (!SpapJniHelper.libraryLoaded) {
			Logger2.e(TAG, "iSEEL library not loaded, no encryption");
			return false;
		}
		String userName = in.get(0);
		String password = in.get(1);
		String macAddr = in.get(2);
		String postSignature = in.get(3);
		String salt = in.get(4);
		String nonce = in.get(5);
		String seName = in.get(6);

		SpapJniHelper helper = SpapJniHelper.getInstance();
		IpSpapReturnInfo pass = helper.spapEncrypt(macAddr, postSignature, password, salt, seName, nonce, null);
		if (!succeeded(pass, "password")) {
			return false;
		}
		String user = userName;
		if (encryptUserName) {
			IpSpapReturnInfo name = helper.spapEncrypt(macAddr, postSignature, userName, salt, seName, nonce, pass.point);
			if (!succeeded(name, "user name")) {
				return false;
			}
			user = name.eccString;
		}
		out.get(0).append(user);
		out.get(1).append(pass.eccString);
		return true;
	}

	private static boolean succeeded(IpSpapReturnInfo result, String what) {
		if (result == null || result.retCode != IpSpapReturnInfo.SPAP_SUCCESS || result.eccString == null) {
			Logger2.e(TAG, what + " encryption failed: ",
					result == null ? "null" : IpSpapReturnInfo.spapRetCodeToString(result.retCode));
			return false;
		}
		return true;
	}
}
