package com.sollevel.auth.prp.database;

import c.t.r;

/**
 * Abstract; AuthDatabase_Impl supplies the open helper and the table list.
 */
public abstract class AuthDatabase extends r {
}
