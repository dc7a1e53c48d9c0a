/*
 * Base for app events that can be parcelled and turned into an Intent whose action and extra key
 * are both the concrete class name.
 */
package com.sollevel.events;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.events.parcel.IntentEvent;

public abstract class OMEvent implements IntentEvent, Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    @Override
    public Intent getIntent() {
        final String className = getClass().getName();

        final Intent intent = new Intent(className);
        // Storing the class name under class-name lets a receiver learn which extra key holds the
        // event.
        intent.putExtra("class-name", className);
        intent.putExtra(className, this);
        return intent;
    }

    @SuppressWarnings("unchecked")
    public Class<? extends OMEvent> getClassType() {
        return (Class<? extends OMEvent>) getClass();
    }
}
