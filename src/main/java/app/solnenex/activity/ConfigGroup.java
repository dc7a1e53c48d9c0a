/*
 * Groups FHISConfig objects in an insertion-ordered list under a fixed string key, with a mutable
 * pending flag, as a LoginRequest subtype.
 */
package app.solnenex.activity;

import auth.LoginRequest;

import com.sollevel.auth.fhis2.FHISConfig;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds configurations associated with a key.
 */
public final class ConfigGroup extends LoginRequest
{
    public final List<FHISConfig> configs = new LinkedList();
    public final String key;
    public boolean pending = false;

    public ConfigGroup(String key)
    {
        this.key = key;
    }
}
