package app.provision;

/**
 * This class contains the Enum values for different download status of the Profile 
 */
public interface DownloadStatus {
    /**
     * Outcome that ProfileDownloadTask reports to ProvisionManager.onDownloadStatusNotify.
     */
    public enum DownloadResult {
        DOWNLOAD_SUCCESSFUL,
        DOWNLOAD_FAILED,
        DOWNLOAD_INTERNAL_ERROR
    }
}
