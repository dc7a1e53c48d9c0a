/*
 * Abstract contract: getInstallReferrer returns ReferrerDetails or throws RemoteException, and
 * endConnection returns nothing.
 */
package install.referrer;

import android.os.RemoteException;

import com.android.installreferrer.api.ReferrerDetails;

public abstract class InstallReferrerClient {

    public abstract ReferrerDetails getInstallReferrer() throws RemoteException;

    public abstract void endConnection();
}
