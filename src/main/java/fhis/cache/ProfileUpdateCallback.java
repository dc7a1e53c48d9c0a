/*
 * Runs on the delayed HandlerThread and asks ProvisionManager, built from the helper's context, to
 * update; returning true marks the message handled.
 */
package fhis.cache;

import android.os.Handler;
import android.os.Message;

import app.provision.ProvisionManager;

public class ProfileUpdateCallback implements Handler.Callback
{
    public final Fhis2DbHelper helper;

    public ProfileUpdateCallback(Fhis2DbHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public boolean handleMessage(Message message){
        ProvisionManager.getInstance(this.helper.context).doUpdate();
        return true;
    }
}
