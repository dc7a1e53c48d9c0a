/*
 * Abstract Room database exposing a MeasurementSource DAO, plus a public static instance field.
 */
package de.meldalio.android.thc.storage.repository;

import androidx.room.RoomDatabase;

import app.measurement.db.MeasurementSource;

public abstract class SdkDatabase extends RoomDatabase {
    public static SdkDatabase instance;

    public abstract MeasurementSource getDao();
}
