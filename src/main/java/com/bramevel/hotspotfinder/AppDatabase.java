/*
 * Abstract Room database that declares two DAO accessors, one for hotspot queries and one for
 * offline locations.
 */
package com.bramevel.hotspotfinder;

import androidx.room.RoomDatabase;

import app.hotspot.data.db.HotspotQueries;
import app.hotspot.db.OfflineLocationDao;

public abstract class AppDatabase extends RoomDatabase {

	public abstract HotspotQueries LSHotspotDao();

	public abstract OfflineLocationDao LSOfflineLocationDao();
}
