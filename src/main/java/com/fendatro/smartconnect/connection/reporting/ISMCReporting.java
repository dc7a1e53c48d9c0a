package com.fendatro.smartconnect.connection.reporting;

// Stands in for the SDK's Wi-Fi IP and VPN usage reporting interface (implemented by SMCReporting).
public interface ISMCReporting
{
  public void reportWiFiIP(boolean enable);

  public void reportVPNSessionStart(SMCVpnInfo vpnInfo, boolean vpnStartupStatus, String errInfo);

  public void updateVPNSessionData(double rx, double tx, double elapsedTime);

  public void reportVPNSessionEnd(double totalBytesRx, double totalBytesTx, double elapsedTime);
}
