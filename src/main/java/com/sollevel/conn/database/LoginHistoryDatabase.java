package com.sollevel.conn.database;

import c.t.r;

import net.lorbelix.dao.HistoryDao;

public abstract class LoginHistoryDatabase extends r
{
	/**
	 * Implemented in LoginHistoryDatabase_Impl, which creates the DAO on first use and then reuses
	 * it.
	 */
	public abstract HistoryDao getLoginHistoryDao();
}
