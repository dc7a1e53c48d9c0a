/*
 * Runs one public-key exchange with the server over DNS and stores the result in public fields.
 * The client's key coordinates are hex-encoded, JniHelper builds the exchange packet, DnsClient
 * sends it in a single attempt, and JniHelper decodes the reply into an action whose data is
 * parsed as JSON. keyAvailable turns true only after every key in that JSON was read. Any failure
 * is logged and caught, leaving keyAvailable as it was.
 */
package app.themis.dns;

import android.content.Context;

import com.cytaren.themis.dns.JniHelper;

import app.device.state.Logger2;
import app.config.Config;

import themis.DnsClient;
import themis.EcdhCrypto;

import org.json.JSONObject;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

public class KeyExchanger {
    public static String logTag = "OM.ThemisDns.KeyExchanger";

    /**
     * Set only at the end of a full parse and never reset to false in this class.
     */
    public boolean keyAvailable = false;
    public String sessionId;
    public String keyX;
    public String keyY;
    /**
     * Computed as ttml minutes times 60; for example, 15 gives 900.
     */
    public long ttlSeconds;

    public String responseJson = "";

    public void performKeyExchange(Context context, ECPublicKeyParameters publicKey) {
        try {

            //  get public key from keys
            Logger2.d(logTag,
                    "clientX len:", String.valueOf(publicKey.getQ().getX().toBigInteger().toByteArray().length),
                    " clientY len:", String.valueOf(publicKey.getQ().getY().toBigInteger().toByteArray().length));
            // BigInteger.toByteArray returns a minimal two's-complement array whose length varies
            // with the value, as the debug log above reports. padTo66Bytes is applied before hex
            // encoding for both coordinates.
            String jniClientKeyX = EcdhCrypto.toHex(EcdhCrypto.padTo66Bytes(publicKey.getQ().getX().toBigInteger().toByteArray()));
            String jniClientKeyY = EcdhCrypto.toHex(EcdhCrypto.padTo66Bytes(publicKey.getQ().getY().toBigInteger().toByteArray()));

            //  Initialize JNI layer to generate key exchange packet
            JniHelper themisHelper = new JniHelper(context);
            JniHelper.ThemisMessageHeader header = new JniHelper.ThemisMessageHeader();
            String keyExchangeQueryName = Config.getInstance(context).getKronosDnsHostNameSuffix();
            JniHelper.PreparedQuery preparedQuery = new JniHelper.PreparedQuery();

            //  create key exchange packet
            int returnCode = themisHelper.JniCreateThemisMsgKeyExchange(
                    header,
                    "0000000000000",
                    jniClientKeyX,
                    jniClientKeyY,
                    keyExchangeQueryName,
                    preparedQuery);
            // A nonzero code aborts before any DNS traffic, leaving all fields unchanged.
            if (returnCode != 0) {  // error...
                Logger2.e("Could not create key exchange packet... error = ", returnCode);
                return;
            }

            //  send key exchange DNS request to server
            DnsClient dnsClient = new DnsClient();
            StringBuilder response = new StringBuilder();

            // Makes one attempt with a 30 s timeout and no retry; the reply text is appended to
            // response.
            boolean sendStatus = dnsClient.sendDNSRequest(
                    preparedQuery.query,    // msg
                    30000,                  // timeout
                    response);              // response

            //  evaluate the server's answer
            boolean status = false;
            // A failed send or an empty reply skips decoding, so status stays false.
            if (sendStatus && response.length() > 0) {

                // Process key exchange response from server
                String responseResult = response.toString();
                JniHelper.ThemisResponseMsgAction action = new JniHelper.ThemisResponseMsgAction();
                themisHelper.JniProcessThemisMsgKeyExchangeResponse(header, responseResult, action);
                // Branches on the action's ordinal position, so the order of the action enum's
                // constants decides which branch runs.
                switch (action.getAction().ordinal()) {
                    case 3: // action whose response data carries the key JSON
                        status = true;
                        responseJson = action.mResponseData;
                        break;
                    default:
                        status = false;
                        break;
                }
            } else {
                Logger2.e(logTag, "No response from server, no Themis key available");
            }

            // Fields are assigned one by one. If a later key is missing, the JSONException is
            // caught below after sessionId, and possibly the key coordinates, were already
            // overwritten, while keyAvailable keeps its old value.
            if (status) {
                JSONObject responseObject = new JSONObject(responseJson);

                // parse JSON response message

                // session ID
                sessionId = responseObject.getString("id");

                // client ID
                String clientId = responseObject.getString("cid");

                // server ECC public key
                keyX = responseObject.getString("kx");
                keyY = responseObject.getString("ky");

                // key TTL
                int ttl_mins = responseObject.getInt("ttml");
                ttlSeconds = ttl_mins * 60;

                keyAvailable = true;
            }

        } catch (Exception e) {
            Logger2.e(logTag, e.getMessage());
        }
    }
}
