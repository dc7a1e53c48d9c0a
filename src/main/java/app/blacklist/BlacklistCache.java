/*
 * A HashMap from blacklist cache keys to records, adding nothing of its own.
 */
package app.blacklist;

import java.util.HashMap;

public class BlacklistCache extends HashMap<String, BlacklistRecord> {

}
