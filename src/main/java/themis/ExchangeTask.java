/*
 * Runs one key exchange as a Runnable. It skips the work when a key is already stored in the
 * application preferences; otherwise it tries the exchanger's shared lock without waiting and
 * calls performExchange only while holding it.
 */
package themis;

import app.config.ApplicationPrefs;
import app.device.state.Logger2;

public class ExchangeTask implements Runnable {

    public final ThemisKeyExchanger.ExchangeMode request;
    public final ThemisKeyExchanger exchanger;

    /**
     * Runs a key exchange in the given mode on the exchanger.
     *
     * @param request
     */
    public ExchangeTask(ThemisKeyExchanger exchanger, ThemisKeyExchanger.ExchangeMode request) {
        this.exchanger = exchanger;
        this.request = request;
    }

    public void run() {
        boolean isKeyExchangeReady = false;
        try {
            Logger2.info("OM.ThemisEcdhKeyExchanger", "performECDHExchange via " + request.toString());

            // Checked before locking, so a task that runs after another has stored the key ends
            // without touching the lock.
            if (ApplicationPrefs.getInstance(ThemisKeyExchanger.context).getThemisKey() != null) {
                Logger2.info("OM.ThemisEcdhKeyExchanger", "Key already present..., exiting.");
                return;
            }

            Logger2.info("OM.ThemisEcdhKeyExchanger", "Trying to acquire key exchange lock");
            // tryLock does not block: when another task holds the lock, this one logs and ends
            // instead of running a second exchange.
            isKeyExchangeReady = exchanger.lock.tryLock();

            if (isKeyExchangeReady) {
                Logger2.info("OM.ThemisEcdhKeyExchanger", "Acquired key exchange lock");
                exchanger.performExchange(request);
            } else {
                Logger2.info("OM.ThemisEcdhKeyExchanger", "Failed to acquire key exchange lock");
            }

        } catch (Exception ex) {
            Logger2.error("OM.ThemisEcdhKeyExchanger", ex.getMessage());
        } finally {
            // True only if tryLock succeeded, so unlock runs only on a lock this thread holds,
            // even when performExchange throws.
            if (isKeyExchangeReady) {
                Logger2.info("OM.ThemisEcdhKeyExchanger", "Unlocking key exchange lock");
                exchanger.lock.unlock();
                Logger2.info("OM.ThemisEcdhKeyExchanger", "Unlocked key exchange lock");
            }
        }
    }
}
