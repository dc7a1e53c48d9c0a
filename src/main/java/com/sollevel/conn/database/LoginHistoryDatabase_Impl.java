package com.sollevel.conn.database;

import android.content.Context;

import c.t.g_2;
import c.t.s;
import c.u.a.a.e_2;

import openmobile.session.amionhistory.AmIOnHistoryDatabaseCallback;
import net.lorbelix.dao.HistoryDao;
import net.lorbelix.dao.HistoryDaoImpl;

public class LoginHistoryDatabase_Impl extends LoginHistoryDatabase {
  /**
   * Volatile, so the unlocked read in getLoginHistoryDao sees a fully built instance.
   */
  public volatile HistoryDao _loginHistoryDao;

  @Override
  public c.u.a.c_2 createOpenHelper(c.t.a_2 configuration) {
    final s _openCallback = new s(configuration, new AmIOnHistoryDatabaseCallback(this,2), "e7a1a5adca57cec16ced529f3f29f230", "f0d986593ecf6fcf61913d1f93e00593");
    final Context _context = configuration.b;
    final String _name = configuration.c;
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final c.u.a.c_2.b_2 _sqliteConfig = new c.u.a.c_2.b_2(_context, _name, _openCallback);
    final c.u.a.c_2 _helper = ((e_2) configuration.a).create(_sqliteConfig);
    return _helper;
  }

  @Override
  public g_2 createInvalidationTracker() {
    return new g_2(this, "amionHistory");
  }

  @Override
  public HistoryDao getLoginHistoryDao() {
    // Double-checked: once the field is set, the fast path skips the lock; the second check under
    // the lock stops two threads each creating a HistoryDaoImpl.
    if (_loginHistoryDao != null) {
      return _loginHistoryDao;
    } else {
      synchronized(this) {
        if(_loginHistoryDao == null) {
          _loginHistoryDao = new HistoryDaoImpl(this);
        }
        return _loginHistoryDao;
      }
    }
  }
}
