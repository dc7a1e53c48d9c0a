/*
 * Abstract Room database with no DAOs or members of its own.
 */
package de.meldalio.android.thc.onebackend.database;

import androidx.room.RoomDatabase;

public abstract class SdkDatabase extends RoomDatabase {
}
