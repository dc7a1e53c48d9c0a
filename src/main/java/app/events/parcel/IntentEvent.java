package app.events.parcel;

import android.content.Intent;

/**
 * An event that can be delivered as an Intent.
 */
public interface IntentEvent
{
    /**
     * EventCenter sends this Intent unchanged. Its action selects which receivers get it.
     */
    Intent getIntent();
}
