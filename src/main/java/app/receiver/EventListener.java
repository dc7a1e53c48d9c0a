/*
 * BroadcastReceiver base that turns an intent into a typed event. The "class-name" extra names the
 * key of a Parcelable extra that holds the OMEvent, which is cast unchecked to T and passed to
 * onEvent.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMEvent;

public abstract class EventListener<T extends OMEvent> extends BroadcastReceiver
{

    public EventListener()
    {
    }

    public abstract void onEvent(T t);

    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getStringExtra("class-name");
        OMEvent event = (OMEvent) intent.getParcelableExtra(s);
        onEvent((T)event);
    }
}
