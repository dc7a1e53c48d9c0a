/*
 * Wraps one CellularNetwork; clone returns a new CellularNetwork with the same field values, not a
 * new holder.
 */
package cellular;

public class CellularNetworkHolder {
  public final CellularNetwork network;
  @Override
  public CellularNetwork clone() {
    return new CellularNetwork(network.mcc, network.mnc, network.lac, network.cellId, network.baseStationId,
      network.networkId, network.systemId);
  }

  public CellularNetworkHolder (CellularNetwork network) {
    this.network = network;
  }


}
