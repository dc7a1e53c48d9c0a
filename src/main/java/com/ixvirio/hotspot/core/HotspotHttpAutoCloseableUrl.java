/*
 * HTTP manager that HotspotHttp.getHttpManager lazily creates; it adds only a log tag to what
 * HotspotHttpUrl provides.
 */
package com.ixvirio.hotspot.core;

import android.annotation.TargetApi;

//AutoCloseable added API 19/ KitKat
@TargetApi(19)
public class HotspotHttpAutoCloseableUrl extends HotspotHttpUrl implements
		IHotspotHttp, AutoCloseable {
	public static final String TAG = "HotspotHttpAutoCloseableUrl";
}
