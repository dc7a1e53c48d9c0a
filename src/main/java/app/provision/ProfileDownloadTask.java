/*
 * Prepares the Profile_update directory and downloads the current job's resources into it, all
 * while holding ProvisionManager.LOCK. It clears and recreates that directory, and carries over
 * the existing Profile directory when the job has no enabled Profile resource. It then downloads
 * each resource in order and unzips the Profile archive in place. The outcome is reported once
 * through provisionManager.onDownloadStatusNotify, except on interruption, where downloadThread is
 * cleared instead.
 */
package app.provision;

import android.content.Context;

import app.config.DownloadableResource;
import app.demeter.RecordUtils;
import app.sqm2.ClientUtil;
import app.device.state.CopyableFile;

import java.io.File;

public class ProfileDownloadTask implements Runnable {
    public final ProvisionManager provisionManager;

    @Override
    public void run() {
        // The lock is held for the whole run, so other code synchronized on LOCK waits until the
        // directory is fully prepared and downloaded.
        synchronized(ProvisionManager.LOCK) {
            File fileroot = ProvisionManager.context.getDir("Profile_update", Context.MODE_PRIVATE);

            CopyableFile profileDirFile = new CopyableFile(fileroot.toString());

            boolean containsProfile = false;
            // Only an entry labelled exactly "Profile" and enabled counts. The same test later
            // decides which download gets unzipped.
            for (DownloadableResource download : provisionManager.profileResponse.jobResources) {
                if (download.label.equals("Profile") && download.enabled) {
                    containsProfile = true;
                    break;
                }
            }

            try {
                RecordUtils.logInfo("SMC.ProvisionManager", "Cleaning Profile_update directory");
                // Deleting and then recreating the directory gives each run an empty one, so files
                // from an earlier attempt cannot mix with this one.
                profileDirFile.delete();
                profileDirFile.mkdirs();
            } catch (Exception e) {
                RecordUtils.logError("SMC.ProvisionManager", e.getMessage());
                provisionManager.onDownloadStatusNotify(DownloadStatus.DownloadResult.DOWNLOAD_INTERNAL_ERROR);
                return;
            }
            
            if (containsProfile) {
                RecordUtils.logInfo("SMC.ProvisionManager", "Update contains profile");
            } else {
                RecordUtils.logInfo("SMC.ProvisionManager", "Update does not contain profile, copying Profile to Profile_update");
                File currentProfileDir= ProvisionManager.context.getDir("Profile", Context.MODE_PRIVATE);
                CopyableFile curProfileDirFile = new CopyableFile(currentProfileDir.toString());
                try {
                    // As the log says, the current Profile directory is carried into
                    // Profile_update so the update still holds a profile; a failure here reports
                    // DOWNLOAD_INTERNAL_ERROR.
                    profileDirFile.copyDir(curProfileDirFile);
                } catch (Exception e) {
                    provisionManager.onDownloadStatusNotify(DownloadStatus.DownloadResult.DOWNLOAD_INTERNAL_ERROR);
                    RecordUtils.logError("SMC.ProvisionManager", e.getMessage());
                    return;
                }
            }

            try {
                // download each configured resource
                for (DownloadableResource download : provisionManager.profileResponse.jobResources) {
                    // Every resource is downloaded whether enabled or not. The first failure
                    // reports DOWNLOAD_FAILED and stops, leaving earlier files in Profile_update.
                    boolean downloaded = download.downloadToInternalMemory(ProvisionManager.context, "Profile_update");
                    if (!downloaded) {
                        RecordUtils.logError("SMC.ProvisionManager", String.format("download failed %s", download.encodedUrl));
                        provisionManager.onDownloadStatusNotify(DownloadStatus.DownloadResult.DOWNLOAD_FAILED);
                        return;
                    }

                    // if downloaded file is profile, then extract the files
                    if (download.label.equals("Profile") && download.enabled) {
                        if (!ClientUtil.extractZipFromDir(ProvisionManager.context,
                                "Profile_update",
                                download.fileName,
                                "Profile_update")) {
                            //unable to extract the zip file
                            RecordUtils.logError("SMC.ProvisionManager", "Error while extracting the zip file");
                            provisionManager.onDownloadStatusNotify(DownloadStatus.DownloadResult.DOWNLOAD_FAILED);
                            return;
                        }
                    }

                    // check if provisioning was cancelled
                    if (Thread.interrupted()) {
                        // Thread.interrupted clears the interrupt flag. The check runs only after
                        // a resource finishes, so cancellation takes effect between downloads, and
                        // an interrupt during the last resource still prevents the success report.
                        throw new InterruptedException();
                    }
                }
                provisionManager.onDownloadStatusNotify(DownloadStatus.DownloadResult.DOWNLOAD_SUCCESSFUL);
            } catch (InterruptedException e) {
                RecordUtils.logError("SMC.ProvisionManager", "download interrupted");
                // No status is notified on interruption; only downloadThread is cleared.
                provisionManager.downloadThread = null;
            }
        }
    }

    public ProfileDownloadTask(ProvisionManager provisionManager) {
        this.provisionManager = provisionManager;
    }
}
