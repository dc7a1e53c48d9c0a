package com.fendatro.smartconnect.connection;

// Stands in for the SDK's host-provided store that may veto removal of a saved Wi-Fi configuration.
public interface ISMCNetworkConfigStore
{
  public boolean canRemoveNetworkConfig(String ssid, String bssid);
}
