package app.hotspot;

/**
 * Marks the object an offline download reports its status codes to.
 */
public interface OfflineDownloadCallback {
}
