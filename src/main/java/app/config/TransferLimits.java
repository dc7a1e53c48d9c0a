/*
 * Time limits for one speed-test mode in milliseconds, -1 when absent or unparsable, plus a name
 * taken from the element text at its end tag.
 */
package app.config;

public class TransferLimits {
    public long maxDownloadMs;
    public long maxUploadMs;
    public String name;
    public int maxUploadSizeMb;

    public TransferLimits(ConnectionsProfileParser.ProfileMode mode, long maxDownloadMs, long maxUploadMs) {
        this.maxDownloadMs = maxDownloadMs;
        this.maxUploadMs = maxUploadMs;
    }

    public TransferLimits(ConnectionsProfileParser.ProfileMode mode, long maxDownloadMs, long maxUploadMs, int downloadMb, int maxUploadSizeMb) {
        this.maxDownloadMs = maxDownloadMs;
        this.maxUploadMs = maxUploadMs;
        this.maxUploadSizeMb = maxUploadSizeMb;
    }
}
