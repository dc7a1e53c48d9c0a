/*
 * Runs ECDH key agreements on the P-521 curve with the themis server and stores the resulting
 * shared key in the application prefs. Connectivity and provisioning events, plus renew and
 * initiate calls, lead to generateThemisKey, which runs performExchange on a named background
 * thread in DNS or HTTP mode. The DNS mode is gated by a stored ttml and a back off and delegates
 * the round trip to KeyExchanger; the HTTP mode is gated by its own ttml and posts the client
 * point as JSON. Both modes hash the ECDH secret with SHA-256, save it with a key id, and record a
 * new ttml.
 */
package themis;

import android.content.Context;
import android.util.Base64;

import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMProvisionEvent;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.ServerConfigParser;
import app.config.ProfileBuilder;
import app.connection.ConnectionManager;
import app.events.EventCenter;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;
import app.receiver.EventListener;
import app.provision.ProvisionManager.ProvisionResult;
import app.provision.ProvisionManager.ProvisionState;
import app.sqm2.ClientUtil;
import app.themis.dns.KeyExchanger;
import app.device.state.AppConstants;
import app.device.state.Logger2;
import app.device.state.NamedThread;
import app.device.state.StringUtils;

import java.net.HttpURLConnection;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

/**
 * This class performs ECDH key exchanges with the themis server over DNS or HTTP and stores the
 * derived shared key.
 */
public class ThemisKeyExchanger
{
    private static final String TAG = "OM.ThemisEcdhKeyExchanger";

    /**
     * Set on each HTTP client before posting, since the request body is a JSON object.
     */
    public static final String CONTENT_TYPE = "application/json";

    /**
     * Static and overwritten by every construction; getContext and every prefs and config lookup
     * in this class read it.
     */
    public static Context context;

    /**
     * Shared EcdhCrypto instance used for key pair generation, the ECDH step, hex conversion and
     * hashing.
     */
    public EcdhCrypto crypto;

    /**
     * Client key pair of the latest attempt: performExchange overwrites it, and deriveSharedKey
     * reads its private half, so derivation uses whichever pair was generated last.
     */
    public AsymmetricCipherKeyPair keyPair = null;

    /**
     * Wall clock in ms; in the DNS mode the same value is also stored as the last call time for
     * the ttml and the back off.
     */
    public long exchangeStartTime;

    public long exchangeEndTime;

    public static ThemisKeyExchanger instance;

    public final ConnectivityListener connectivityListener;

    /**
     * Only the DNS mode consults it: failures count toward a threshold of 5, success resets it.
     */
    public ThemisBackoff backOff;

    public ReentrantLock lock = new ReentrantLock();

    public ProvisionListener provisionListener;

    /**
     * Each construction subscribes its own two listeners to EventCenter; getInstance keeps
     * singleton use to one construction, so events are handled once.
     */
    public ThemisKeyExchanger(Context context)
    {
        ThemisKeyExchanger.context = context;
        crypto = EcdhCrypto.getInstance();
        connectivityListener = new ConnectivityListener();
        backOff = new ThemisBackoff();
        provisionListener = new ProvisionListener();
        // register for connectivity and provision events
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionListener);
    }

    /**
     * The cast assumes only OMConnectivityEvent instances arrive, which the constructor's
     * subscription arranges.
     */
    private class ConnectivityListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            OMConnectivityEvent connectivityEvent = (OMConnectivityEvent) event;
            // A null event passes the cast and is dropped here.
            if (connectivityEvent != null)
            {
                onConnectivityEvent(connectivityEvent);
            }
        }
    }

    /**
     * Starts an HTTP exchange once provisioning completes successfully outside an upgrade flow.
     */
    private class ProvisionListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            OMProvisionEvent provisionEvent = (OMProvisionEvent) event;
            ProvisionState provisionState = provisionEvent.provisionState;
            ProvisionResult provisionResult = provisionEvent.provisionResult;
            boolean isUpgradeFlow = provisionEvent.upgradeFlow;
            if (provisionState == ProvisionState.PROVISION_COMPLETED
                    && provisionResult == ProvisionResult.SUCCESS && !isUpgradeFlow)
            {
                // Proceeds only when activatedState is 2 and no key is stored, the same two checks
                // onConnectivityEvent applies.
                if (ApplicationPrefs.getInstance(ThemisKeyExchanger.context).activatedState != 2
                        || hasThemisKey())
                {
                    return;
                }
                Logger2.info(TAG, "Provision Completed, Perform Key exchanges through http");
                // HTTP mode, so the HTTP ttml rather than the DNS ttml decides whether this
                // attempt runs.
                generateThemisKey(ExchangeMode.HTTP);
            }
        }
    }

    /**
     * Maps CONNECTED to a DNS exchange and ONLINE to an HTTP exchange; nothing happens unless
     * activatedState is 2 and no key is stored.
     */
    public void onConnectivityEvent(OMConnectivityEvent event)
    {
        if (ApplicationPrefs.getInstance(context).activatedState != 2)
        {
            return;
        }

        // Event types other than CONNECTED and ONLINE match no case and are ignored.
        switch (event.type)
        {
            case CONNECTED:
                Logger2.verbose(TAG, "Received associated/connected event...");
                // if key already available, return
                if (hasThemisKey())
                {
                    return;
                }
                generateThemisKey(ExchangeMode.DNS);
                break;
            case ONLINE:
                Logger2.verbose(TAG, "Received online event...");
                // if key already available, return
                if (hasThemisKey())
                {
                    return;
                }
                generateThemisKey(ExchangeMode.HTTP);

                break;
        }
    }

    /**
     * Synchronized so concurrent first calls build a single instance; later calls ignore the
     * context argument.
     */
    public static synchronized ThemisKeyExchanger getInstance(Context c)
    {
        if (instance == null)
        {
            instance = new ThemisKeyExchanger(c);
        }

        return instance;
    }

    /**
     * @return the application context
     */
    public static Context getContext()
    {
        // Null until an instance has been constructed.
        return context;
    }

    /**
     * This method executes the shared key generation in a new thread.
     * 
     */
    public void generateThemisKey(ExchangeMode mode)
    {
        // Failures to create or start the thread are only logged; the caller gets no result either
        // way.
        try
        {
            // Every call starts its own thread; ExchangeTask lets one exchange run at a time and
            // none while a key is stored.
            new NamedThread(new ExchangeTask(this, mode), "OM.ThemisKeyExchange").start();
        }
        catch (Exception e)
        {
            Logger2.error(TAG, e.getMessage());
        }
    }

    public enum ExchangeMode
    {
        HTTP, DNS
    }

    /**
     * Runs synchronously on the exchange thread through the whole round trip and the save delay.
     * Gate checks end the attempt quietly, and every exception is caught and logged inside each
     * mode, so the only outcome is what is written to the prefs.
     */
    public void performExchange(ExchangeMode mode)
    {
        if (mode == ExchangeMode.DNS)
        {
            boolean isThresholdReached = false;
            try
            {
                // skip the exchange while the ttml has not passed or a back off is active
                ApplicationPrefs state = ApplicationPrefs.getInstance(context);
                // Read once before the gate so the same value is compared with the ttml and, if
                // the attempt proceeds, stored as the last call time.
                exchangeStartTime = System.currentTimeMillis();
                long ttml = state.getDnsKeyExchangeTtml();
                // A failed ttml check or an active back off ends the attempt before any last call
                // time is written, so skipped attempts do not move the next ttml.
                if (!ClientUtil.isMaxOfThree(exchangeStartTime, 0, ttml)
                        || backOff.isBackOffActive())
                {
                    Logger2.info(TAG,
                            "Key exchange not performed.... as do not call seconds not over..");
                    return;
                }
                Logger2.info(TAG, "performing ECDH Exchange over DNS");

                // Written before the exchange so a ttml computed later counts from this attempt's
                // start; with a start of 1,000,000 ms and a ttl of 600 s the new ttml is
                // 1,600,000.
                state.setDnsKeyExchangeLastCallTime(exchangeStartTime);
                backOff.setLastCallTime(exchangeStartTime);

                Logger2.debug("TAG", String.format(
                        "=========ECDHExchangeOverDNS:Start "
                                + " operation at %d ms=========", exchangeStartTime));

                // create the client keys using the ec curve specifier
                keyPair = crypto.generateKeyPair("P-521");
                // create key exchanger instance
                KeyExchanger exchanger = new KeyExchanger();
                // Runs the DNS round trip synchronously; results come back as fields on the
                // exchanger: keyAvailable, keyX, keyY, sessionId and ttlSeconds.
                exchanger.performKeyExchange(context,
                        (ECPublicKeyParameters) keyPair.getPublic());
                // With no server key this attempt counts as a failure toward the back off, and the
                // DNS ttml is left unchanged.
                if (!exchanger.keyAvailable)
                {
                    isThresholdReached = backOff.isThresholdReached(5);
                }
                else
                {
                    // handle key exchange response
                    String serverX = exchanger.keyX;
                    String serverY = exchanger.keyY;
                    // Unlike the HTTP mode, the coordinates reach deriveSharedKey as KeyExchanger
                    // delivered them, with no Base64 decoding or hex conversion here.
                    Logger2.debug(TAG, "serverX Len: ", String.valueOf(serverX.length()),
                            " serverY Len: ", String.valueOf(serverY.length()));
                    // derive themis key - sha256(sharedkey) - 32 bytes
                    byte[] sharedKey = deriveSharedKey(serverY, serverX);
                    if (sharedKey != null)
                    {
                        Logger2.info(TAG, "Successfully derived themis key");
                        // Hex form of the 32-byte digest, a 64-character string.
                        String key = EcdhCrypto.toHex(sharedKey);
                        // The DNS key id is the exchanger's session id as given, whereas the HTTP
                        // mode hex-encodes the decoded server id.
                        String keyId = exchanger.sessionId;
                        ThemisKey themisKey = new ThemisKey(key, keyId);
                        // saveThemisKey sleeps three seconds first, so the back off is reset only
                        // after that delay and only if the save returned normally.
                        saveThemisKey(themisKey);
                        // reset back off
                        backOff.resetBackOff();
                    }
                    else
                    {
                        // A failed derivation also counts toward the threshold of 5.
                        isThresholdReached = backOff.isThresholdReached(5);
                        Logger2.info(TAG, "Could not derive themis key,something went wrong..");
                    }
                    // A ttl of 0 stores 0 as the ttml, a positive ttl stores an absolute time in
                    // ms, and a negative ttl leaves the stored ttml untouched.
                    long ttl = exchanger.ttlSeconds;
                    if (ttl == 0)
                    {
                        state.setDnsKeyExchangeTtml(ttl * 1000);
                    }
                    else if (ttl > 0)
                    {
                        long lastCallTime = state.getDnsKeyExchangeLastCallTime();
                        // we convert ttl in seconds to milliseconds
                        ttl = lastCallTime + ttl * 1000;
                        state.setDnsKeyExchangeTtml(ttl);
                    }

                }
                // Only failures in this attempt set the flag, so a successful derivation never
                // starts the general back off.
                if (isThresholdReached)
                {
                    Logger2.info("OM.ThemisBackoff",
                            "General back off started for DNS Key Exchanges");
                    backOff.backOffThemisCall(false);
                }

                // Reached only when the gate passed and nothing threw; early returns and
                // exceptions skip this timing log.
                exchangeEndTime = System.currentTimeMillis();
                Logger2.info(TAG, "Key exchange attempt ended after ",
                        String.valueOf(exchangeEndTime - exchangeStartTime), "ms");
            }
            catch (Exception e)
            {
                // An exception here, including an interrupted save, skips the threshold check, so
                // it does not count toward the back off.
                Logger2.error(TAG, e.getMessage());
            }
        }
        else if (mode == ExchangeMode.HTTP)
        {
            try
            {
                // Unlike the DNS mode there is no back off check, only the HTTP ttml.
                exchangeStartTime = System.currentTimeMillis();
                ApplicationPrefs state = ApplicationPrefs.getInstance(context);

                // A separate prefs value from the DNS ttml, so the two modes are gated
                // independently.
                long ttml = state.getKeyExchangeTtml();
                if (!ClientUtil.isMaxOfThree(exchangeStartTime, 0, ttml))
                {
                    return;
                }
                Logger2.info(TAG, "performing ECDH Exchange over HTTP");
                Logger2.debug("TAG", String.format(
                        "=========ECDHExchangeOverHTTP:Start " + "operation at %d ms=========",
                        exchangeStartTime));

                // create the client keys using the ec curve specifier
                keyPair = crypto.generateKeyPair("P-521");
                // we send the key exchange request
                sendHttpExchangeRequest((ECPublicKeyParameters) keyPair.getPublic());
            }
            catch (Exception e)
            {
                Logger2.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Builds a JSON body from the client point, posts it to the kronos key exchange URL and, only
     * on status 200, hands the body to processServerResponse. The request runs synchronously on
     * the exchange thread; other status codes are only logged and leave the ttml and key
     * unchanged.
     */
    public void sendHttpExchangeRequest(ECPublicKeyParameters clientKey)
    {
        Logger2.info(TAG, "sendHttpExchangeKeysRequest");
        Logger2.debug(TAG, "clientX len:",
                String.valueOf(clientKey.getQ().getX().toBigInteger().toByteArray().length),
                " clientY len:",
                String.valueOf(clientKey.getQ().getY().toBigInteger().toByteArray().length));
        // BigInteger.toByteArray gives a minimal two's complement form, which for a P-521
        // coordinate can be shorter than the 66 bytes a 521-bit value spans when its high bytes
        // are zero; both coordinates are passed through padTo66Bytes before encoding.
        byte[] padded_kx = EcdhCrypto.padTo66Bytes(clientKey.getQ().getX().toBigInteger()
                .toByteArray());
        byte[] padded_ky = EcdhCrypto.padTo66Bytes(clientKey.getQ().getY().toBigInteger()
                .toByteArray());
        String kx, ky;
        // NO_WRAP keeps each Base64 value on one line inside the JSON string.
        kx = Base64.encodeToString(padded_kx, Base64.NO_WRAP);
        ky = Base64.encodeToString(padded_ky, Base64.NO_WRAP);
        // build session id and client id with dummy values
        String sessionId = Base64.encodeToString(
                new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0 }, Base64.NO_WRAP);
        String clientId = Base64.encodeToString(new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0 },
                Base64.NO_WRAP);

        // The keys kx, ky and id are the same names parseServerResponse reads back from the
        // server's reply.
        JSONObject postParams = new JSONObject();
        try
        {
            postParams.put("kx", kx);
            postParams.put("ky", ky);
            postParams.put("id", sessionId);
            postParams.put("cid", clientId);
            // the url template gets the override host if one is set, else the default host
            ProfileBuilder settings = Config.getInstance(context).settings;
            String urlTemplate = settings.profileUrls.kronosKeyExchangeUrl;
            String defaultHost = settings.serverConfig.kronosServer;
            ServerConfigParser overrideServer = settings.overrideConfig;
            // An override config whose kronosServer is null or empty counts as not set.
            String host = overrideServer != null && !StringUtils.isNullOrEmpty(overrideServer.kronosServer)
                    ? settings.overrideConfig.kronosServer : defaultHost;
            // String.replace substitutes every occurrence of the placeholder in the template.
            String url = urlTemplate.replace(settings.kronosPlaceholder, host);
            String body = postParams.toString();
            // The callback only owns the client; status and body are read right after
            // sendHttpRequest returns rather than through the callback.
            HttpCallback callback = new HttpCallback(AppConstants.appName);
            callback.getHttpClient().contentType = CONTENT_TYPE;
            callback.getHttpClient().sendHttpRequest(url, 1, body, true, 60);
            int statusCode = callback.getHttpClient().getStatusCode();
            // Any status other than 200, including other 2xx codes, is treated as failure.
            if (statusCode != HttpURLConnection.HTTP_OK)
            {
                Logger2.error(TAG, "Received HTTP status code: ",
                        String.valueOf(statusCode));
            }
            else
            {
                String responseParams = callback.getHttpClient().getResponseData();
                processServerResponse(responseParams);
            }
        }
        catch (JSONException e)
        {
            Logger2.error(TAG, e);
        }
    }

    /**
     * Holds the OMHttpClient for one request; its callback method is left empty because results
     * are read from the client after the synchronous call.
     */
    private class HttpCallback implements HttpInterfaceCallback
    {
        public OMHttpClient httpClient = null;

        public OMHttpClient getHttpClient()
        {
            return httpClient;
        }

        public HttpCallback(String appName)
        {
            httpClient = new OMHttpClient(this, appName);
        }

        @Override
        public void httpInterfaceCallback(RequestData requestData)
        {
            // not used...ignore
        }
    }

    /**
     * A null or empty body, a parse failure or a missing server id returns without touching the
     * key or the ttml. Otherwise it derives and saves the key, then updates the HTTP ttml whether
     * or not derivation succeeded.
     */
    public void processServerResponse(String response)
    {
        try
        {
            if (response == null || response.length() <= 0)
            {
                Logger2.info(TAG,
                        "processServerResponse:Server response is null or empty");
                return;
            }

            ThemisKeyExchangeResponse jsonResponse = parseServerResponse(response);
            if (jsonResponse == null)
            {
                return;
            }
            // A missing id ends processing before any decoding, so the HTTP ttml stays as it was.
            if (StringUtils.isNullOrEmpty(jsonResponse.serverId))
            {
                return;
            }
            byte[] decodeX = Base64.decode(jsonResponse.serverX, Base64.NO_WRAP);
            byte[] decodeY = Base64.decode(jsonResponse.serverY, Base64.NO_WRAP);
            // Decoded coordinates are turned into hex strings, the form this method passes to
            // deriveSharedKey.
            String serverX = EcdhCrypto.toHex(decodeX);
            String serverY = EcdhCrypto.toHex(decodeY);
            Logger2.debug(TAG, "serverX Len: ", String.valueOf(serverX.length()),
                    " serverY Len: ", String.valueOf(serverY.length()));
            // derive themis key - sha256(sharedkey) - 32 bytes
            byte[] sharedKey = deriveSharedKey(serverY, serverX);
            if (sharedKey != null)
            {
                Logger2.info(TAG, "Successfully derived themis key");
                String key = EcdhCrypto.toHex(sharedKey);
                // The key id is the server id decoded from Base64 and re-encoded as hex.
                byte[] kid = Base64.decode(jsonResponse.serverId, Base64.NO_WRAP);
                String keyId = EcdhCrypto.toHex(kid);

                ThemisKey themisKey = new ThemisKey(key, keyId);
                saveThemisKey(themisKey);
            }
            else
            {
                Logger2.info(TAG, "Could not derive themis key,something went wrong..");
            }
            exchangeEndTime = System.currentTimeMillis();
            Logger2.debug(TAG, "Key exchange attempt ended after ",
                    String.valueOf(exchangeEndTime - exchangeStartTime), "ms");
            ApplicationPrefs state = ApplicationPrefs.getInstance(context);
            // Seconds, from parseServerResponse's minutes-to-seconds conversion: a ttml of 10
            // gives 600, stored as lastCallTime + 600,000 ms. Any nonzero value, negative
            // included, is added to the last call time.
            long ttl = jsonResponse.ttl;
            if (ttl == 0)
            {
                state.setKeyExchangeTtml(ttl * 1000);
            }
            else
            {
                long lastCallTime = state.getKeyExchangeLastCallTime();
                // we convert ttl in seconds to milliseconds
                ttl = lastCallTime + ttl * 1000;
                state.setKeyExchangeTtml(ttl);
            }

        }
        catch (Exception e)
        {
            // Exceptions here, including an interrupted save, are logged only at debug level.
            Logger2.debug(TAG, e.getMessage());
        }
    }

    /**
     * Fields absent from the JSON keep their defaults, null strings and a ttl of 0; null is
     * returned only after an exception.
     */
    public ThemisKeyExchangeResponse parseServerResponse(String response)
    {
        try
        {
            ThemisKeyExchangeResponse res = new ThemisKeyExchangeResponse();
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.has("kx"))
            {
                res.serverX = jsonResponse.getString("kx");
            }
            if (jsonResponse.has("ky"))
            {
                res.serverY = jsonResponse.getString("ky");
            }
            if (jsonResponse.has("id"))
            {
                res.serverId = jsonResponse.getString("id");
            }
            if (jsonResponse.has("cid"))
            {
                // Read only for its presence; the value is discarded.
                jsonResponse.getString("cid");
            }
            if (jsonResponse.has("ttml"))
            {
                // convert minutes to seconds
                int ttml = jsonResponse.getInt("ttml");
                // For example a ttml of 10 minutes becomes a ttl of 600 seconds.
                res.ttl = 60 * ttml;
            }
            return res;
        }
        catch (JSONException e)
        {
            Logger2.error(TAG, e.getMessage());
        }
        catch (Exception e)
        {
            Logger2.error(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Sleeps three seconds on the calling thread before writing; an interrupt skips the write and
     * propagates to the caller's catch block.
     */
    public void saveThemisKey(ThemisKey themisKey) throws InterruptedException
    {
        // short delay before storing the key
        Thread.sleep(3000);
        ApplicationPrefs state = ApplicationPrefs.getInstance(context);
        state.setThemisKey(themisKey);
    }

    /**
     * derive sha256(dhkey) using clients private key and the server public key, where server key is
     * computed using x, y coordinates received from server
     */
    public byte[] deriveSharedKey(String serverY, String serverX)
    {
        // Callers pass Y first and X second; they are handed to getServerPublicKey in X, Y order.
        // keyPair must already be set by performExchange.
        byte[] derivedKey = null;
        ECPublicKeyParameters serverPublicKey = crypto.getServerPublicKey(serverX, serverY);
        byte[] result = crypto.doECDH(keyPair.getPrivate(), serverPublicKey);
        // A null ECDH result leaves derivedKey null, which callers treat as a failed derivation.
        if (result != null)
        {
            Logger2.debug(TAG, "Result size:", String.valueOf(result.length));
            byte[] dhkey = result;
            // Pad left to 66 bytes if required
            if (result.length < 66)
            {
                dhkey = EcdhCrypto.padTo66Bytes(result);
            }
            // SHA-256 gives the 32-byte key that callers hex-encode.
            derivedKey = crypto.getSha256Digest(dhkey);
        }
        return derivedKey;
    }

    public boolean hasThemisKey()
    {
        // Any stored key object counts; its contents are not checked.
        ApplicationPrefs state = ApplicationPrefs.getInstance(context);
        ThemisKey key = state.getThemisKey();
        return key != null;
    }

    /**
     * This method deletes the existing key and generates a new themis key
     * 
     */
    public synchronized void renewThemisKey()
    {
        // Deleting first makes initiateKeyExchange find no key and start a new exchange; if the
        // device is neither associated nor online, the key stays deleted until a later event
        // triggers one.
        ApplicationPrefs state = ApplicationPrefs.getInstance(context);
        state.deleteThemisKey();
        initiateKeyExchange();
    }

    /**
     * this method first checks for existing shared key. If not found, it will trigger a key
     * exchange based on the connectivity mode.
     */
    public synchronized void initiateKeyExchange()
    {
        // Synchronized on the instance, like renewThemisKey. Association takes priority: DNS when
        // associated, HTTP only when online but not associated, nothing otherwise.
        ApplicationPrefs state = ApplicationPrefs.getInstance(context);
        ThemisKey key = state.getThemisKey();
        if (key == null)
        {
            ConnectionManager manager = ConnectionManager.getInstance(context);
            if (manager.isAssociated())
            {
                generateThemisKey(ExchangeMode.DNS);
            }
            else if (manager.isOnline())
            {
                generateThemisKey(ExchangeMode.HTTP);
            }
        }
    }
}
