/*
 * Matches permission results to the callbacks waiting for them. Callers register a callback per
 * permission with addPendingRequest. onRequestPermissionsResult, for request code 100, feeds each
 * permission/result pair into onPermissionResponse, which calls every matching callback. A
 * matching entry is dropped only once its permission is granted. The pending list is guarded by
 * the static lock shared by the adding and dispatching paths.
 */
package app.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class  PermissionManager implements PermissionListener2
{

    public static PermissionManager instance;
    public static final Object lock = new Object();
    /**
     * Holds each registered entry until a grant for its permission arrives.
     */
    public List<PendingRequest> pendingRequests;
    public boolean callbackActive;
    public Context context;

    public void onPermissionResponse(String permission, int grantResult) {
        synchronized (lock) {
            Iterator<PendingRequest> it = pendingRequests.iterator();
            while (it.hasNext()) {
                PendingRequest pendingRequest = it.next();
                if (pendingRequest.permission == null || pendingRequest.callback == null) {
                } else if (pendingRequest.permission.equalsIgnoreCase(permission)) {
                    pendingRequest.callback.onPermissionResponse(permission, grantResult);
                    // A grant removes the entry through the iterator, so the list can change
                    // during the loop. A denial still calls the callback but keeps the entry, so a
                    // later result for the same permission calls it again.
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        it.remove();
                    }
                }
            }
            return;
        }
    }

    private static class PendingRequest {
        public String permission;
        public PermissionListener callback;
    }

    public PermissionManager(Context context) {
        pendingRequests = new ArrayList<PendingRequest>();
        callbackActive = false;
        this.context = context;
    }

    public static PermissionManager getInstance(Context context)
    {
        // Created lazily on the first call; the context from that first call is kept, and contexts
        // passed later are ignored.
        if (instance == null)
        {
            instance = new PermissionManager(context);
        }
        return instance;
    }

    /**
     * Keeps the callback for the permission; onPermissionResponse calls it until a grant arrives.
     */
    public void addPendingRequest(String permission, PermissionListener callback) {
        synchronized (lock) {
            PendingRequest pendingRequest = new PendingRequest();
            pendingRequest.permission = permission;
            pendingRequest.callback = callback;
            pendingRequests.add(pendingRequest);
        }
    }

    public boolean hasLocationPermission()
    {
        // Checks fine location only; having only coarse location returns false.
        return ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
      // Only request code 100 is handled. Each grantResults[j] is paired with permissions[j], and
      // an empty grantResults array, as Android delivers for an interrupted request, dispatches
      // nothing.
      if(requestCode==100){
        int j = 0;
        int actualLength = grantResults.length;
        while(j < actualLength) {
          int choice = grantResults[j];
          onPermissionResponse(permissions[j], choice);
          j++;
        }
      }
    }

    public void removeRequestCallback() {

    }

    public void setPermissionRequestCallback(PermissionRequestCallback permissionRequestCallback) {

    }


}
