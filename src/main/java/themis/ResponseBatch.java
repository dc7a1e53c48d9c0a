/*
 * Keeps the state of one round of requests: pending AP and cell requests, the requests and results
 * that succeeded, a location, timestamps and a UsePolicy. Append methods grow the lists, the has
 * methods test the succeeded results, and clone builds a new batch that shares the pending lists
 * but gets new succeeded lists with rebuilt elements.
 */
package themis;

import android.location.Location;

import app.cellular.policy.UsePolicy;
import cellular.CellularNetworkHolder;
import cellular.CellularResponse;

import java.util.ArrayList;
import java.util.List;

public class ResponseBatch {

  public long lastSyncTime = 0;
  public Location location;
  public long lastScanTime = 0;
  public long lastFixTime = 0;

  public ArrayList<NetworkEntry> pendingApRequests = new ArrayList<NetworkEntry>();
  public ArrayList<CellularNetworkHolder> pendingCnRequests = new ArrayList<CellularNetworkHolder>();
  public SucceededLists succeeded = new SucceededLists();
  public UsePolicy kronosState = UsePolicy.use;

  /**
   * Null lists are ignored; entries already present are added again.
   */
  public void appendToPendingList(ArrayList<NetworkEntry> aps, ArrayList<CellularNetworkHolder> cns) {
    if (aps != null) {
      pendingApRequests.addAll(aps);
    }

    if (cns != null) {
      pendingCnRequests.addAll(cns);
    }

  }

  /**
   * Each list must be non-null; the four lists are appended independently and nothing checks that
   * requests and results line up.
   */
  public void appendToSucceededList(List<NetworkEntry> apReqs,List<ThemisApResponse> apRes,
                                    List<CellularNetworkHolder> cnReqs,List<CellularResponse> cnRes) {
    succeeded.apRequests.addAll(apReqs);
    succeeded.apResults.addAll(apRes);
    succeeded.cnRequests.addAll(cnReqs);
    succeeded.cnResults.addAll(cnRes);
  }

  public void setPendingAPRequestList(ArrayList<NetworkEntry> pendingApRequests) {
    this.pendingApRequests = pendingApRequests;
  }

  public void setLocation(Location location) {
    this.location = location;
  }

  public void setKronosState(UsePolicy kronosState) {
    this.kronosState= kronosState;
  }

  /**
   * Checks AP results only; cell results are tested by hasSuccessfulCNResponses.
   */
  public boolean hasSuccessfulResponses() {
    return succeeded.apResults.size() > 0;
  }

  public boolean hasSuccessfulCNResponses() {
    return succeeded.cnResults.size() > 0;
  }

  /**
   * Pending lists are shared by reference, so adding to one batch's pending list shows in the
   * other. Succeeded lists are new, but AP response copies still share networks, capabilities and
   * qoeMetrics with the originals.
   */
  @Override
  public ResponseBatch clone() {
    ResponseBatch responseBatch = new ResponseBatch();
    responseBatch.lastSyncTime = lastSyncTime;
    responseBatch.kronosState = kronosState;
    responseBatch.location = location;
    responseBatch.pendingApRequests = pendingApRequests;
    responseBatch.pendingCnRequests = pendingCnRequests;
    responseBatch.lastFixTime = lastFixTime;
    responseBatch.lastScanTime = lastScanTime;

    for(NetworkEntry networkEntry: succeeded.apRequests) {
      responseBatch.succeeded.apRequests.add(networkEntry.clone());
    }

    for(ThemisApResponse apResponse : succeeded.apResults) {
      ThemisApResponse copy = new ThemisApResponse(apResponse.probeType);
      copy.networks = apResponse.networks;
      copy.capabilities = apResponse.capabilities;
      copy.mobile = apResponse.mobile;
      copy.kronosState = apResponse.kronosState;
      copy.maxSegmentSize = apResponse.maxSegmentSize;
      copy.profileRestricted = apResponse.profileRestricted;
      copy.latitude = apResponse.latitude;
      copy.longitude = apResponse.longitude;
      copy.label = apResponse.label;
      copy.qoeMetrics = apResponse.qoeMetrics;
      responseBatch.succeeded.apResults.add(copy);
    }

    // Null holders and null responses are dropped, so the copied lists can be shorter than the
    // originals.
    for(CellularNetworkHolder networkHolder: succeeded.cnRequests) {
      if(networkHolder != null ) {
        responseBatch.succeeded.cnRequests.add(new CellularNetworkHolder(networkHolder.clone()));
      }
    }


    for(CellularResponse response: succeeded.cnResults) {
      if(response != null ) {
        // The null object makes parseQoes log an exception and leave an empty map, which the next
        // line replaces with the original's map, shared, not copied.
        CellularResponse copy = new CellularResponse(response.cellularNetwork, null);
        copy.qoeByTag = response.qoeByTag;
        responseBatch.succeeded.cnResults.add(copy);
      }
    }
    return responseBatch;
  }

  /**
   * A non-static inner class, so each instance belongs to its enclosing batch.
   */
  class SucceededLists {
    // Requests and responses that completed successfully
    public ArrayList<NetworkEntry> apRequests = new ArrayList<NetworkEntry>();
    public ArrayList<ThemisApResponse> apResults = new ArrayList<ThemisApResponse>();
    public ArrayList<CellularNetworkHolder> cnRequests = new ArrayList<CellularNetworkHolder>();
    public ArrayList<CellularResponse> cnResults = new ArrayList<CellularResponse>();
  }


}
