package com.ixvirio.hotspot.core;

// Stands in for the Devicescape core's HTTP transport interface (implemented by HotspotHttpUrl).
public interface IHotspotHttp {

    public void addAliveCheckHeader(String header, String value);

    public void clearAliveCheckHeaders();

    public String[] httpTransaction(String url, boolean followRedirects, boolean forceClose, boolean ignoreCerts, String[] headers, String[] values, String data);
}
