/*
 * Holds a contract validity window and an error message for the app's account. The constructor
 * fills the window from stored preferences only when the stored contract begin differs from its
 * default, so a fresh install leaves both dates null. App.setAccount writes the dates back to the
 * same preference keys. @Keep stops code shrinking from removing or renaming the class.
 */
package com.dratetro.telekom.android.smartconnector;

import android.content.Context;

import androidx.annotation.Keep;

import app.diagnostics.PrefKey;

import org.threeten.bp.Instant;

@Keep
public class Account {

    public Instant validFrom;
    public Instant validTo;
    public String errorMessage;

    public Account(Context context){
        Instant contractBegin = PrefKey.CONTRACT_BEGIN.getInstantValue(context);
        // the default comes from a resource if one is set, else from the stored default value
        Instant defaultBegin = PrefKey.CONTRACT_BEGIN.defaultResId != null
                ? Instant.ofEpochMilli(context.getResources().getInteger(PrefKey.CONTRACT_BEGIN.defaultResId))
                : (Instant) PrefKey.CONTRACT_BEGIN.defaultValue;
        // A null or still-default begin counts as no known contract, and validFrom and validTo
        // stay null.
        boolean hasUpdatedContractDates = contractBegin != null && !contractBegin.equals(defaultBegin);
        if (hasUpdatedContractDates){
            // This reads the same key again, so it gets the value already checked as
            // contractBegin.
            validFrom = PrefKey.CONTRACT_BEGIN.getInstantValue(context);
            validTo = PrefKey.CONTRACT_END.getInstantValue(context);
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Instant getValidFrom() {
        return validFrom;
    }

    public Instant getValidTo() {
        return validTo;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
