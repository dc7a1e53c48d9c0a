/*
 * Abstract Room database base that declares no DAO accessors of its own.
 */
package com.sollevel.auth.prp.database;

import androidx.room.RoomDatabase;

public abstract class AuthDatabase extends RoomDatabase {
}
