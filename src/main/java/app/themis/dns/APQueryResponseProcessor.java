/*
 * Turns the raw DNS answers gathered by APQueryRunner into a ResponseBatch and hands it to a
 * callback. processResponses walks every task, has JniHelper decode its body into an action, and
 * handleAction routes that action. One kind goes to handleSuccessResponse, which parses the JSON
 * into ThemisApResponse and CellularResponse objects paired by index with the requested networks,
 * while another renews the key. Tasks that fail at any step have their networks put on the batch's
 * pending list. The TTL parsed from a response is kept in a field and passed to the callback with
 * the batch, and both processing methods are synchronized on the instance.
 */
package app.themis.dns;

import android.content.Context;

import com.cytaren.themis.dns.JniHelper;

import app.cellular.policy.UsePolicy;
import app.device.state.Logger2;
import app.device.state.StringUtils;

import cellular.CellularNetworkHolder;
import cellular.CellularResponse;

import themis.NetworkEntry;
import themis.NetworkResponse;
import themis.ResponseBatch;
import themis.ThemisApResponse;
import themis.ThemisHandler;
import themis.ThemisKeyExchanger;
import themis.QoeMetrics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APQueryResponseProcessor decodes, parses and processes the AP response(s)
 * coming from Themis servers.
 */
public class APQueryResponseProcessor {
    public static String logTag = "OM.ThemisDns.APQueryResponseProcessor";

    /**
     * Seconds derived from the last "ttml" value seen. It is only overwritten when a response
     * carries that key, so a batch can be reported with a TTL from an earlier response, and it is
     * 0 until the first one.
     */
    public int responseTtlSeconds;
    /**
     * Optional: clearCache does nothing when this is null.
     */
    public final ThemisHandler cache;
    /**
     * Callback invoked once at the end of each processResponses call with the finished batch and
     * responseTtlSeconds.
     */
    public final ResponseCallback keyExchanger;
    public Context context;
    /**
     * JNI bridge created once per processor from the context and reused to decode every task's
     * response.
     */
    public JniHelper themisHelper;

    public APQueryResponseProcessor(Context appContext, ThemisHandler themisHandler, ResponseCallback responseCallback) {
        context = appContext;
        keyExchanger = responseCallback;
        cache = themisHandler;
        themisHelper = new JniHelper(context);

    }

    /**
     * Implemented by the owner of this processor to receive each batch; it runs on the thread that
     * called processResponses.
     */
    public interface ResponseCallback {
        void onResponseProcessingCompleted(ResponseBatch responseBatch, int responseTtlSeconds);
    }

    /**
     * Used when the server answers "ignore", to drop the queried access points from the handler's
     * cache.
     */
    public final void clearCache(ArrayList<NetworkEntry> removalList) {
        if (cache != null) {
            cache.clearFromCache(removalList);
        }
    }

    /**
     * Pairs the i-th entry of the "cns" array with the i-th cellular holder and appends a
     * CellularResponse built from that holder's network and that JSON. A missing or empty "cns",
     * or a null receiver, adds nothing. If "cns" has more entries than there are holders, get
     * throws, and the caller's catch turns the whole response into a failure.
     */
    public final void appendCellularResponses(JSONObject jsonObj,
                                              ArrayList<CellularNetworkHolder> cellularHolders,
                                              ArrayList<CellularResponse> appendReceiver)
            throws JSONException {
        if (appendReceiver == null) {
            return;
        }
        if (jsonObj.isNull("cns")) {
            return;
        }
        JSONArray jsonArr = jsonObj.getJSONArray("cns");
        Logger2.i(logTag, new Object[]{"Cellular networks DNS responses = ", jsonArr.toString()});
        if (jsonArr.length() == 0) {
            return;
        }
        int respCount = jsonArr.length();
        for (int i = 0; i < respCount; i++) {
            CellularNetworkHolder src = cellularHolders.get(i);
            JSONObject cellularJson = jsonArr.getJSONObject(i);
            if (cellularJson == null) {
                continue;
            }
            CellularResponse response = new CellularResponse(src.network, cellularJson);
            appendReceiver.add(response);
            Logger2.i(logTag, new Object[]{"Received response for cellular network with id = ", response.cellularNetwork.cacheKey});
        }
    }

    /**
     * Copies the "qoe" object into the response's qoeMetrics. JSON errors are logged and swallowed
     * here, so a malformed QoE block leaves qoeMetrics unset instead of failing the whole AP
     * response.
     */
    public final void applyQoe(JSONObject srcJson, ThemisApResponse dstResponse) {
        if (!srcJson.isNull("qoe")) {
            try {
                JSONObject qoeJson = srcJson.getJSONObject("qoe");
                dstResponse.qoeMetrics = QoeMetrics.loadJsonObject(qoeJson);
            } catch (JSONException js) {
                Logger2.e(logTag, js.getMessage());
            }
        } else {
            Logger2.i(logTag, new Object[]{"handleSuccessResponse: qoe value is null"});
        }
    }

    /**
     * Returns true only when the success branch parsed the data fully. The bad-crypto branch
     * renews the key but still returns false, so processResponses puts that task's networks on the
     * pending list, as it does for every other action.
     */
    public final boolean handleAction(ArrayList<NetworkEntry> requestHolders,
                                      ArrayList<CellularNetworkHolder> cellularHolders,
                                      JniHelper.ThemisResponseMsgAction action,
                                      ResponseBatch sendTo) {
        Logger2.i(logTag, new Object[]{String.format("Response: %s", action.toString())});
        boolean signalSuccess = false;

        // Dispatch is on the enum constant's ordinal position, so reordering the action enum's
        // constants would change which branch runs.
        switch (action.getAction().ordinal()) {
            case 3: // action whose response data carries the AP responses
                signalSuccess = handleSuccessResponse(requestHolders, cellularHolders, action.mResponseData, sendTo);
                break;
            case 6: // bad crypto
                Logger2.i(logTag, new Object[]{"Received bad crypto error, renewing themis key."});
                ThemisKeyExchanger.getInstance(context).renewThemisKey();
                break;
            default:
                break;
        }
        return signalSuccess;
    }

    /**
     * processResponses takes the complete set of query tasks and processes their
     * responses one by one.
     * The beginTime is used here to mark round trip time for the AP scan operation.
     *
     * @param queryTasks the complete set of query tasks.
     * @param beginTime  when the request began (used to compute the round trip time)
     */
    public synchronized void processResponses(List<APQueryRunner.QueryTask> queryTasks, long beginTime) {
        // One batch collects results from all tasks, and each task is counted once: either as a
        // success or as a failure whose networks go to the pending list.
        ResponseBatch responseBatch = new ResponseBatch();
        int successCount = 0;
        int failedCount = 0;
        for (APQueryRunner.QueryTask task : queryTasks) {
            boolean handleErrors = false;
            // A task that did not succeed, or that has an empty body, skips decoding and goes
            // straight to the pending list.
            if (task.succeeded && !StringUtils.isNullOrEmpty(task.responseBody)) {
                Logger2.i(logTag, new Object[]{String.format("Dns request succeeded, raw response = %s", task.responseBody)});
                JniHelper.ThemisResponseMsgAction responseMsgAction = null;
                JniHelper.ThemisMessageHeader header = task.request.header;
                // Both list sizes are passed with the header, so the decoder receives the sizes of
                // the access-point and cellular lists sent in this request.
                int requestedCount = task.request.requestedNetworks.size();
                int cellularCount = task.request.cellularNetworks.size();
                String response = task.responseBody;
                if (!StringUtils.isNullOrEmpty(response)) {
                    responseMsgAction = new JniHelper.ThemisResponseMsgAction();
                    // Decoding writes its result into responseMsgAction, which handleAction then
                    // reads.
                    themisHelper.JniProcessThemisMsgAPQueryResponse(header, requestedCount, cellularCount, response, responseMsgAction);
                }
                if (responseMsgAction == null) {
                    // without a decoded action the request goes back to the pending list
                    Logger2.i(logTag, new Object[]{String.format("Could not decode the response... sending to rest...")});
                    handleErrors = true;
                } else {
                    boolean handled = handleAction(task.request.requestedNetworks, task.request.cellularNetworks, responseMsgAction, responseBatch);
                    if (handled) {
                        successCount++;
                    } else {
                        handleErrors = true;
                    }
                }
            } else {
                handleErrors = true;
            }
            if (handleErrors) {
                // The task's original request lists are appended unchanged, so the failed networks
                // stay identifiable in the batch.
                responseBatch.appendToPendingList(task.request.requestedNetworks, task.request.cellularNetworks);
                failedCount++;
            }
        }
        Logger2.i(logTag, new Object[]{String.format("Dns query results: Success = %d, Failed = %d", successCount, failedCount)});
        long finishTime = System.currentTimeMillis();

        // Example: beginTime 10000 and finishTime 12400 give a lastSyncTime of 2400 ms. This
        // covers all tasks, including the runner's wait. lastScanTime and lastFixTime keep the raw
        // start and end timestamps.
        responseBatch.lastSyncTime = (finishTime - beginTime);
        responseBatch.lastScanTime = beginTime;
        responseBatch.lastFixTime = finishTime;
        // Called even when every task failed, so the callback still gets a batch, possibly holding
        // only pending entries.
        keyExchanger.onResponseProcessingCompleted(responseBatch, responseTtlSeconds);
    }

    /**
     * handleSuccessResponse is what decodes the actual AP responses coming from Themis servers.
     *
     * @param requestHolders  the list of {@link NetworkEntry} access points that were queried to
     *                        get the corresponding responses
     * @param cellularHolders the list of {@link CellularNetworkHolder} cellular networks that were
     *                        queried to get the corresponding responses
     * @param responseStr     the actual response JSON string coming from Themis servers.
     * @param receiver        where the processed responses should be stored.
     * @return true, if the response was processed properly.
     */
    public final synchronized boolean handleSuccessResponse(ArrayList<NetworkEntry> requestHolders,
                                                            ArrayList<CellularNetworkHolder> cellularHolders,
                                                            String responseStr,
                                                            ResponseBatch receiver) {
        // Stays false on every early return and on any exception; handleAction passes that up as a
        // failed task.
        boolean status = false;
        try {
            ArrayList<ThemisApResponse> themisResponses = new ArrayList<>();
            JSONObject jsonObj = new JSONObject(responseStr);
            JSONArray jsonArray = jsonObj.getJSONArray("networks");
            // Each "networks" element is matched to requestHolders by position in the loop below,
            // so any length mismatch rejects the whole response. For example, 4 requested APs and
            // 3 entries return false without touching receiver.
            if (requestHolders.size() != jsonArray.length()) {
                Logger2.i(logTag, new Object[]{"Request and response size are not equal, failing this request..."});
                return status;
            }
            Logger2.i(logTag, new Object[]{"Request and response size are equal, processing responses..."});
            // Defaults to use when "act" is missing or holds any value other than "ignore"; the
            // comparison ignores case.
            UsePolicy kronosFlag = UsePolicy.use;
            if (!jsonObj.isNull("act")) {
                String act = jsonObj.getString("act");
                Logger2.i(logTag, new Object[]{String.format("handleSuccessResponse : act value = %s", act)});
                if (act.equalsIgnoreCase("accept")) {
                    kronosFlag = UsePolicy.use;
                } else if (act.equalsIgnoreCase("ignore")) {
                    kronosFlag = UsePolicy.doNotUse;
                    // Only the ignore verdict clears the queried access points from the cache, and
                    // it does so before the per-AP parsing.
                    clearCache(requestHolders);
                }
            } else {
                Logger2.e(logTag, "handleSuccessResponse : act value is null!");
            }
            if (!jsonObj.isNull("ttml")) {
                int ttml = jsonObj.getInt("ttml");
                Logger2.i(logTag, new Object[]{String.format("handleSuccessResponse : ttml value = %d", ttml)});
                // Converts minutes to seconds and drops the sign: a ttml of -5 or 5 both give 300.
                responseTtlSeconds = Math.abs(ttml) * 60;
            } else {
                Logger2.i(logTag, new Object[]{"handleSuccessResponse: ttml value is null"});
            }

            // The batch gets the verdict before the loop, so it stays set even if a later entry
            // throws and this method returns false.
            receiver.setKronosState(kronosFlag);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject currentJsonObj = jsonArray.getJSONObject(i);
                ThemisApResponse apResponse = new ThemisApResponse(ThemisApResponse.ProbeType.DNS);
                apResponse.setKronosState(kronosFlag);
                // Uses the same index as the JSON entry, which the size check above keeps in
                // range.
                NetworkEntry nwHolderEntry = requestHolders.get(i);
                apResponse.label = nwHolderEntry.name;
                // Each optional key is read only when present and non-null; absent keys leave the
                // response's defaults and are only logged.
                if (!currentJsonObj.isNull("pr")) {
                    apResponse.setProfileRestricted(currentJsonObj.getInt("pr"));
                } else {
                    Logger2.i(logTag, new Object[]{"handleSuccessResponse: pr value is null"});
                }
                if (!currentJsonObj.isNull("mss")) {
                    apResponse.maxSegmentSize = currentJsonObj.getInt("mss");
                } else {
                    Logger2.i(logTag, new Object[]{"handleSuccessResponse: min Signal Strength value is null"});
                }
                if (!currentJsonObj.isNull("mob")) {
                    apResponse.setIsMobile(currentJsonObj.getBoolean("mob"));
                } else {
                    Logger2.i(logTag, new Object[]{"handleSuccessResponse: mobile/moving network flag is null"});
                }
                int bssidCount = nwHolderEntry.attributes.size();
                // The response carries the same attributes the queried entry had.
                apResponse.capabilities.addAll(nwHolderEntry.attributes);
                JSONArray asArray;
                int numNetworks = 0;
                // Without "as" the count stays 0, so the inner loop adds no NetworkResponse, but
                // the AP still gets a response object.
                if (!currentJsonObj.isNull("as")) {
                    asArray = currentJsonObj.getJSONArray("as");
                    numNetworks = asArray.length();
                } else {
                    asArray = new JSONArray();
                }
                for (int j = 0; j < numNetworks; j++) {
                    NetworkResponse nwResponse = new NetworkResponse();
                    String type = null;
                    // These starting values are overwritten only when the key is present, and they
                    // only reach the summary log; nwResponse keeps its own defaults for absent
                    // keys.
                    int predictedSuccess = -1;
                    int predictedBytes = -1;
                    int responseCode = 0;
                    JSONObject currentAsObject = asArray.getJSONObject(j);

                    if (!currentAsObject.isNull("t")) {
                        type = currentAsObject.getString("t");
                        nwResponse.type = type;
                    } else {
                        Logger2.i(logTag, new Object[]{"handleSuccessResponse: type value is null"});
                    }

                    if (!currentAsObject.isNull("ps")) {
                        predictedSuccess = currentAsObject.getInt("ps");
                        nwResponse.setPredictedSuccess(predictedSuccess);
                    } else {
                        Logger2.i(logTag, new Object[]{"handleSuccessResponse: predictedSuccess value is null"});
                    }

                    if (!currentAsObject.isNull("pb")) {
                        predictedBytes = currentAsObject.getInt("pb");
                        nwResponse.predictedBytes = predictedBytes;
                    } else {
                        Logger2.i(logTag, new Object[]{"handleSuccessResponse: probe value is null"});
                    }

                    if (!currentAsObject.isNull("rc")) {
                        responseCode = currentAsObject.getInt("rc");
                        nwResponse.responseCode = responseCode;
                        Logger2.i(logTag, new Object[]{"handleSuccessResponse: rc value is ", responseCode});
                    }

                    if (!currentAsObject.isNull("net")) {
                        String net = currentAsObject.getString("net");
                        nwResponse.network = net;
                        Logger2.i(logTag, new Object[]{"handleSuccessResponse: net value is", net});
                    }

                    if (!currentAsObject.isNull("b1")) {
                        long b1 = currentAsObject.getLong("b1");
                        nwResponse.blobIdFirst = b1;
                        Logger2.i(logTag, new Object[]{"handleSuccessResponse: b1 value is", b1});
                    }

                    // Each "as" element adds one NetworkResponse, in array order.
                    apResponse.getThemisNetworksResponse().add(nwResponse);
                    // j+1 gives a one-based position for logging. The label is also logged as hex
                    // so that nonprintable SSID bytes stay visible.
                    Logger2.i(logTag, new Object[]{String.format("SSID=%s(%s), BSSID count=%s, network=%s, type=%s, predictedSuccess=%s, probe=%s, isRecovery=%s" , apResponse.label, StringUtils.asciiToHex(apResponse.label), bssidCount, j+1, type, predictedSuccess, predictedBytes, responseCode)});
                }

                // Runs after the network list, so a QoE failure, which applyQoe swallows, cannot
                // abort this entry.
                applyQoe(currentJsonObj, apResponse);

                Logger2.i(logTag, new Object[]{"SSID=", apResponse.label, ",BSSID Count=",
                        bssidCount,
                        " networks count=", numNetworks});

                Logger2.i(logTag, new Object[]{String.format("SSID=%s(%s), BSSID Count=%s, networks count=%s, mss=%s, canUse=%s, pr=%s, isMobile=%s" , apResponse.label, StringUtils.asciiToHex(apResponse.label), bssidCount, numNetworks, apResponse.maxSegmentSize, apResponse.canUse(), apResponse.getProfileRestricted(), apResponse.isMobile())});
                if (apResponse.qoeMetrics != null) {
                    Logger2.i(logTag, new Object[]{String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s" , apResponse.qoeMetrics.getUploadSpeed(), apResponse.qoeMetrics.getDownloadSpeed(), apResponse.qoeMetrics.getLatency(), apResponse.qoeMetrics.getPacketLoss())});
                } else {
                    Logger2.i(logTag, new Object[]{"QoE is null"});
                }
                themisResponses.add(apResponse);
            }

            // Cellular results are parsed only after all access points, and both lists are
            // appended together, so receiver gains succeeded entries only when the whole response
            // parsed.
            ArrayList<CellularResponse> cellularResponses = new ArrayList<>();
            appendCellularResponses(jsonObj, cellularHolders, cellularResponses);
            receiver.appendToSucceededList(requestHolders, themisResponses, cellularHolders, cellularResponses);
            status = true;

        } catch (Exception ex) {
            Logger2.e(logTag, ex.getMessage());
        }
        return status;
    }

}
