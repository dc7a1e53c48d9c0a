/*
 * Completes a successful client-record upload on the Handler's looper thread. A message whose
 * bundle maps recordKey to writeValue makes it store the uploaded text through SqmDataCollector
 * and release the owning helper's pending upload slot.
 */
package app.sqm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.device.state.Logger2;

/**
 * Client message handler
 */
public class ClientMessageHandler extends Handler {

    public final SqmClientHelper owner;

    public ClientMessageHandler(SqmClientHelper owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle b = msg.getData();
        String s = b.getString(SqmClientHelper.recordKey);
        // Messages without the key are ignored.
        if (s == null)
            return;
        Object o = b.get(SqmClientHelper.recordKey);
        if (o != null && o.equals(SqmClientHelper.writeValue)) {
            // Stores owner.formattedRecord, the exact text sent, so the next sendClientRecord can
            // compare against it and skip unchanged records.
            SqmDataCollector.getInstance(owner.context).writeSQMRecord(
                    owner.clientRecord, owner.formattedRecord);
            owner.pendingCount.getAndDecrement();

            Logger2.info("OM.SQMClientHelper", "Successfully wrote SQM client record");
        }
    }

}
