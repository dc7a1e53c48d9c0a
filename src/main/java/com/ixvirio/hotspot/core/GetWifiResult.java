package com.ixvirio.hotspot.core;

// Stands in for the Devicescape native library's Wi-Fi lookup result; the JNI side (absent here) fills the array Hotspot.hotspotGetWifi returns.
public class GetWifiResult {
}
