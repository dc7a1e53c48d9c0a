package com.sollevel.auth.prp.database;

import android.content.Context;

import c.t.g_2;
import c.t.s;
import c.u.a.a.e_2;

import auth.prp.database.PrpDatabaseMigration;

public class AuthDatabase_Impl extends AuthDatabase {
  @Override
  public c.u.a.c_2 createOpenHelper(c.t.a_2 configuration) {
    final s _openCallback = new s(configuration, new PrpDatabaseMigration(this,1), "d1f96352a0d3aa06116e68ccb7d5c69e", "7336fc1c79f3a4f6c93146777d2e95c6");
    final Context _context = configuration.b;
    final String _name = configuration.c;
    // Checked before the helper config is built, so a null context fails here with
    // IllegalArgumentException.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final c.u.a.c_2.b_2 _sqliteConfig = new c.u.a.c_2.b_2(_context, _name, _openCallback);
    // configuration.a must be an e_2, or this cast throws ClassCastException.
    final c.u.a.c_2 _helper = ((e_2) configuration.a).create(_sqliteConfig);
    return _helper;
  }

  @Override
  public g_2 createInvalidationTracker() {
    return new g_2(this, "prp_data","prp_config");
  }
}
