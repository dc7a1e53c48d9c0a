/*
 * Turns a batch of scanned Wi-Fi networks and cellular cells into query strings built by
 * JniHelper, and hands them to APQueryRunner for sending. processNewNetworks checks the configured
 * host-name suffix, the profile string and the stored key, then calls buildPreparedQueries. That
 * method splits the SSID list into chunks, gives each chunk a fresh header from
 * buildMessageHeader, and converts entries with toAccessPoints and toCellularNetworks. The static
 * context set by the constructor is shared by all instances, and every method reads preferences or
 * config through it, so an instance must be constructed before any other call.
 */
package app.themis.dns;

import android.content.Context;
import android.location.Location;

import com.cytaren.themis.dns.JniHelper;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import cellular.CellularNetwork;
import cellular.CellularNetworkHolder;
import themis.EcdhCrypto;
import themis.NetworkEntry;
import themis.ResponseBatch;
import themis.ThemisHandler;
import themis.ThemisKey;
import themis.ThemisKeyExchanger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ThemisDnsHandler
{
    public static String TAG = "OM.ThemisDns.Handler";
    public static Context context;

    /**
     * Appears here only in log messages; an over-long query is signalled by status 2 from the
     * native call.
     */
    public static int MAX_QUERY_LENGTH = 253;

    public final APQueryResponseProcessor probeManager;

     public final APQueryRunner dnsQuerySender;

     public Random random = new SecureRandom(); // source of the per-message IV

     /**
      * Shared buffer that is refilled on every buildMessageHeader call, so its content is only
      * meaningful until the next call.
      */
     public byte[] nonce = new byte[8]; // 64 bit nonce

     public JniHelper jniHelper;

     /**
      * Returns null when no key is stored. Otherwise it fills UUID and encryptionKey from the key
      * and sets iv from 8 fresh random bytes passed through EcdhCrypto.toHex, so every header gets
      * its own IV.
      */
     public final JniHelper.ThemisMessageHeader buildMessageHeader()
     {
         JniHelper.ThemisMessageHeader header = new JniHelper.ThemisMessageHeader();
         ThemisKey key = ApplicationPrefs.getInstance(context).getThemisKey();;
         if (key != null)
         {
             header.UUID = key.keyId;
             header.encryptionKey = key.key;
             random.nextBytes(nonce);
             header.iv = EcdhCrypto.toHex(nonce);
         }
         else
         {
             return null;
         }
         return header;
     }

     /**
      * Returns true only when sendDnsQuery accepts the queries. It returns false when the suffix
      * or profile string is empty, or when no key is stored (after starting a key exchange, so a
      * later batch can succeed). It also returns false when no query could be built; in that case
      * the batch is first reported as completed with a count of 0.
      */
     public boolean processNewNetworks(ResponseBatch responseBatch, APQueryResponseProcessor responseProcessor) {

         Config conf = Config.getInstance(context);
         String suffix = conf.getKronosDnsHostNameSuffix();
         // For example, profile ID 12 and version 3 give "12.V3".
         String profileInfo = conf.getProfileID() + ".V" + conf.getProfileVersion();
         String dialerId = ApplicationPrefs.getInstance(context).getClientID();
         Logger2.debug(TAG, "Dialer ID for DNS = ", dialerId);

         if (StringUtils.isNullOrEmpty(suffix) || StringUtils.isNullOrEmpty(profileInfo))
         {
             Logger2.error(TAG, "Suffix or profileIdVersion is null or empty, cant process...");
             return false;
         }
         if (ApplicationPrefs.getInstance(context).getThemisKey() == null)
         {
             Logger2.info(TAG, "Themis key not present.... initiating key exchange.");
             // Initiate key exchange
             ThemisKeyExchanger.getInstance(context).initiateKeyExchange();
             return false;
         }
         // Stays null when the batch has no location, and null is then passed on to the native
         // builder.
         JniHelper.LocationInfo locationInfo = null;
         if (responseBatch.location != null)
         {
             locationInfo = new JniHelper.LocationInfo();
             locationInfo.Latitude = responseBatch.location.getLatitude();
             locationInfo.Longitude = responseBatch.location.getLongitude();
         }
         else
         {
             Logger2.info(TAG, "Location not known...");
         }

         // An empty SSID list yields no queries, so cellular networks are never sent on their own.
         List<APQueryRunner.QueryRequest> queries = buildPreparedQueries(responseBatch.pendingApRequests, responseBatch.pendingCnRequests, suffix, profileInfo, dialerId, locationInfo);

         if (queries.size() > 0)
         {
             return dnsQuerySender.sendDnsQuery(queries, responseProcessor);
         }
         else {
             responseProcessor.keyExchanger.onResponseProcessingCompleted(responseBatch, 0);
         }
         return false;
    }

     /**
      * Builds one request per successfully prepared chunk of SSIDs, starting with chunks of at
      * most 15. ssidSize carries over between chunks, so once it has shrunk it stays that size for
      * the rest of the list. Status 1, or any unknown status, stops the loop and returns the
      * requests built so far; status 2 retries the same start index with a smaller chunk.
      */
     public final synchronized List<APQueryRunner.QueryRequest> buildPreparedQueries(ArrayList<NetworkEntry> networks, ArrayList<CellularNetworkHolder> cellularNetworks,
                                                                         String suffix, String profileInfo, String dialerId, JniHelper.LocationInfo locationInfo)
     {
         List<APQueryRunner.QueryRequest> requests = new ArrayList<>();

         int ssidTotalSize = networks.size();

         String queryPrefix = "";

         int divideSize = 1;

         ArrayList<CellularNetworkHolder> cellularNetworkList = new ArrayList<>();
         cellularNetworkList.addAll(cellularNetworks);

         int ssidSize = ssidTotalSize;

         JniHelper.PreparedQuery preparedQuery = new JniHelper.PreparedQuery();
         Logger2.info(TAG, "Input list size = ", ssidTotalSize);
         Logger2.info(TAG, "Cellular networks size = ", cellularNetworks.size());
         int i;
         for (i = 0; i < ssidTotalSize;)
         {
             preparedQuery.query = queryPrefix; // reset the query string for each run

             JniHelper.ThemisMessageHeader msgHeader = buildMessageHeader();// fresh message header for each query

             // Example: with 40 SSIDs the first chunk is 15. If that is too long, divideSize 2
             // gives 40/2 = 20, which this cap turns back into 15; a further failure gives 40/3 =
             // 13.
             if (ssidSize >= 15) // if ssidSize is more than what can be queried at once.. limit it
             {
                 ssidSize = 15;
             }

             // The end index is clamped to the list size, so the last chunk may be shorter than
             // ssidSize; i then passes ssidTotalSize and the loop ends.
             List<NetworkEntry> networkList = networks.subList(i, (i + ssidSize) < ssidTotalSize ? i + ssidSize : ssidTotalSize);
             JniHelper.AccessPoint[] accessPoints = toAccessPoints(networkList);
             JniHelper.CellularNetwork[] cellularNws = toCellularNetworks(cellularNetworkList);

             int status = jniHelper.JniCreateThemisMsgAPQuery(msgHeader, 1, profileInfo, dialerId, accessPoints.length, accessPoints, cellularNws.length, cellularNws, locationInfo, suffix, preparedQuery);
             if (status != 0)
             {
                 if (status == 1)
                 {
                     Logger2.error(TAG, "Invalid input.... ", status);
                     // Breaking keeps only the requests already prepared; the remaining SSIDs in
                     // the batch are not queried.
                     break;
                 }
                 else if (status == 2)
                 {
                     // query exceeded MAX_QUERY_LENGTH: drop the cellular networks once down to a single SSID,
                     // otherwise split the SSID list further
                     if (ssidSize == 1 && cellularNws.length > 0)
                     {
                         // The same single SSID is retried without cells; if it still fails,
                         // cellularNws is now empty, so the else branch shrinks ssidSize instead.
                         cellularNetworkList.clear();
                         Logger2.verbose(TAG, String.format("Query length not within %d, removing cellular network", MAX_QUERY_LENGTH));
                     }
                     else
                     {
                         divideSize++;
                         Logger2.verbose(TAG, String.format("Query length not within %d, dividing the ssidlist into %d", MAX_QUERY_LENGTH, divideSize));
                         ssidSize = ssidTotalSize / divideSize;
                         // Zero means even one SSID per query did not fit. Returning a new empty
                         // list also discards requests already built for earlier chunks, so
                         // nothing from this batch is sent.
                         if (ssidSize == 0)
                         {
                             Logger2.error(TAG, "Cannot form query, ssid's length reached zero.... ", status);
                             return new ArrayList<>();
                         }
                     }

                 }
                 else
                 {
                     Logger2.error(TAG, "Unknown error occurred.... ", status);
                     break;
                 }
             }
             else
             {
                 Logger2.info(TAG, String.format("Prepared APQuery length = %d, query = %s", preparedQuery.query.length(), preparedQuery.query));
                 // Copies are stored because the cellular list is cleared next and the sublist is
                 // a view of the caller's list.
                 requests.add(new APQueryRunner.QueryRequest(msgHeader, preparedQuery, accessPoints, new ArrayList<>(networkList), cellularNws, new ArrayList<>(cellularNetworkList)));
                 cellularNetworkList.clear(); // cellular networks are only sent with the first query

                 // A new object is needed because the filled one now belongs to the stored
                 // request.
                 preparedQuery = new JniHelper.PreparedQuery(); // reset it
                 i += ssidSize;
             }
         }
         return requests;
     }

     /**
      * Maps each entry to an AccessPoint: name becomes the SSID, selected becomes isOpen, and the
      * first 18 attributes become BSSIDs. Any further attributes are dropped.
      */
     public final JniHelper.AccessPoint[] toAccessPoints(List<NetworkEntry> networkEntryList)
     {
         JniHelper.AccessPoint[] accessPoints = new JniHelper.AccessPoint[networkEntryList.size()];
         int index = 0;
         for (NetworkEntry entry : networkEntryList)
         {
             JniHelper.AccessPoint accessPoint = new JniHelper.AccessPoint();

             accessPoint.setSSID(entry.name);
             accessPoint.isOpen = entry.selected;
             int numBssids = 0;
             ArrayList<JniHelper.BSSID> bssids = new ArrayList<>(accessPoint.bssidCount);
             for (String s : entry.attributes)
             {
                 bssids.add(new JniHelper.BSSID(s));
                 numBssids++;
                 if (numBssids >= 18)
                 {
                     break;
                 }
             }
             accessPoint.setBssidList(bssids);
             accessPoints[index++] = accessPoint;
         }
        return accessPoints;
     }

     /**
      * Copies each holder's network fields into the native type, keeping the list order. An empty
      * list gives an empty array, which is passed on with length 0.
      */
     public final JniHelper.CellularNetwork[] toCellularNetworks(ArrayList<CellularNetworkHolder> cellularNwHolder)
     {
         int numCellularNws = cellularNwHolder.size();
         JniHelper.CellularNetwork[] cellularNetworks = new JniHelper.CellularNetwork[numCellularNws];
         int i = 0;
         for (CellularNetworkHolder h1 : cellularNwHolder)
         {
             CellularNetwork h = h1.network;
             JniHelper.CellularNetwork tmp = new JniHelper.CellularNetwork(h.mcc, h.mnc, h.lac, h.cellId, h.systemId, h.networkId, h.baseStationId);
             cellularNetworks[i++] = tmp;
         }
         return cellularNetworks;
     }

    /**
     * Overwrites the static context, so the most recently constructed instance decides which
     * Context every instance uses.
     */
    public ThemisDnsHandler(Context c, ThemisHandler themisHandler, APQueryResponseProcessor.ResponseCallback dnsResponseCallback)
    {
        context = c;
        this.jniHelper = new JniHelper(context);
        probeManager = new APQueryResponseProcessor(c, themisHandler, dnsResponseCallback);
        dnsQuerySender = APQueryRunner.getInstance();
    }
}
