/*
 * Abstract Room database that declares a HistoryDao accessor for the generated subclass to
 * implement.
 */
package com.sollevel.conn.database;

import androidx.room.RoomDatabase;

import net.lorbelix.dao.HistoryDao;

public abstract class LoginHistoryDatabase extends RoomDatabase
{
	public abstract HistoryDao getLoginHistoryDao();
}
