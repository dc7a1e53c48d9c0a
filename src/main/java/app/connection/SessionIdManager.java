/*
 * Builds and caches the session id string from the stored client id and the "dialerCounter"
 * preference. The constructor builds an initial id and registers a local broadcast receiver for
 * client id events. updateClientId rebuilds the id, while createSessionId first advances the
 * counter when activated and then rebuilds. Every path goes through buildSessionId, which picks
 * the prefix from the AuthRecord and also updates the clientId and encodedCounter fields as side
 * effects.
 */
package app.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import auth.AuthRecord;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.NetworkRecord;
import app.config.UserPrefs;
import logging.connection.ConnectionLogger;
import app.device.state.CounterEncoder;
import app.device.state.StringUtils;

public class SessionIdManager
{
    /**
     * Static, so it is shared by every instance and each constructor overwrites it; buildSessionId
     * reads UserPrefs through this field rather than through its own context parameter.
     */
    public static Context context;
    public String clientId;
    public String encodedCounter;
    public String sessionId; // Current Session ID.
    /**
     * Created in the constructor around this manager; the same object is later passed to both
     * register and unregister.
     */
    public BroadcastReceiver clientIdReceiver;
    // Guarding information to avoid multiple registers.
    public static boolean registered;

    /**
     * The receiver must exist before registerClientIdReceiver runs, since that method registers
     * the field. Building with a null AuthRecord always gives the "0U" form.
     */
    public SessionIdManager(Context context)
    {
        this.clientIdReceiver = new SessionIdReceiver(this);
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        sessionId = buildSessionId(context, prefs, null);
        registerClientIdReceiver();
    }

    /**
     * Rebuilds the session id from the current client id and dialer counter.
     * @param context
     *            - the application context
     * @return a string representing the session id
     */
    public synchronized String refreshSessionId(Context context, AuthRecord authRecord)
    {
        // Preferences come from the stored context, while the context argument is only passed on
        // to buildSessionId.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        sessionId = buildSessionId(context, prefs, authRecord);
        return sessionId;
    }

    /**
     * Every branch ends as prefix + clientId + encodedCounter, with the counter encoded at width
     * 3. For example, with client id C and encoded counter E, a null AuthRecord returns "0U"+C+E.
     * A DynPwd record returns the UserPrefs prefix (or "0D")+C+E. A record that can do ISEEL
     * returns the configured prefix+version+C+E. A record with usidEnabled false returns "0Q"+C+E.
     */
    public final String buildSessionId(Context context, SharedPreferences prefs, AuthRecord authRecord)
    {
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
        clientId = appPrefs.getClientID();
        long counter = prefs.getLong("dialerCounter", 0L);
        encodedCounter = CounterEncoder.getEncodedCounter(counter, 3);
        String sndYabUSid = "0U" + clientId + encodedCounter;

        StringBuilder sb = new StringBuilder();
        boolean isDynamicPasswordSid = false;

        // Dynamic-password mode takes precedence over every other check. An empty or null stored
        // prefix falls back to "0D".
        if (authRecord != null && authRecord.passwordMode == NetworkRecord.PasswordMode.DynPwd)
        {
            String preFix;
            if (!StringUtils.isNullOrEmpty(UserPrefs.
                    getInstance(SessionIdManager.context).getSessionIdentifierPrefix()))
            {
                preFix = UserPrefs.
                        getInstance(SessionIdManager.context).getSessionIdentifierPrefix();
            }
            else
            {
                preFix = "0D";
            }
            isDynamicPasswordSid = true;
            sb.append(preFix + clientId + encodedCounter);
        }

        boolean isISEELSessionId = false;

        if (!isDynamicPasswordSid)
        {
            int i = 0;

            if (authRecord != null && authRecord.canDoISEELAuth(context))
            {
                // ISEEL session ids start with the configured prefix and version.
                isISEELSessionId = true;
                sb.append(Config.getInstance(context).activationConfig.iseelSessionPrefix
                        + Config.getInstance(context).activationConfig.iseelSessionVersion
                        + clientId
                        + encodedCounter);
            }
            // Reached when the record is null or cannot do ISEEL. Only a non-null record with
            // usidEnabled false keeps the "0Q" text in sb. Every other case sets the flag to 0 and
            // returns the "0U" id without using sb.
            if (!isISEELSessionId)
            {
                int usidEnabled = -1;

                if (authRecord != null && authRecord.usidEnabled == false)
                {
                    sb.append("0Q" + clientId + encodedCounter);
                    usidEnabled = 1;
                } else
                {
                    usidEnabled = 0;
                }
                i = usidEnabled;
                if (i == 0)
                {
                    return sndYabUSid;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Registers the receiver for client id broadcasts.
     */
    public void registerClientIdReceiver()
    {
        // Guard against registering for events multiple times.
        if (!registered)
        {
            ConnectionLogger.info("OM.SessionIdMgr",
                    "registering for client id intent");
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.iPass.OpenMobile.ClientIDReceived");
            LocalBroadcastManager.getInstance(context).registerReceiver(clientIdReceiver, filter);
            registered = true;
        }
    }

    /**
     * Unregisters the receiver for client id broadcasts.
     */
    public void unregisterClientIdReceiver()
    {
        // Since the flag is static, this removes this instance's receiver whenever any instance
        // has registered. The flag is then cleared so a later register call works again.
        if (registered)
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(clientIdReceiver);
        }
        registered = false;
    }

    /**
     * Rebuilds the session id after the client id has changed.
     */
    public void updateClientId()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null AuthRecord means the rebuilt id is always the "0U" form, whatever mode the last
        // created id used.
        sessionId = buildSessionId(context, prefs, null);
        ConnectionLogger.info("OM.SessionIdMgr", "Updated client id...");
    }

    /**
     * Increments the dialer counter when activated and builds a new session id.
     */
    public synchronized String createSessionId(AuthRecord authRecord)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);

        // The counter only advances when activatedState is 2 or 3. In any other state the id is
        // rebuilt from the unchanged counter.
        if (appPrefs.activatedState == 2
                || appPrefs.activatedState == 3)
        {
            long counter = prefs.getLong(
                    "dialerCounter",
                    0L);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putLong(
                    "dialerCounter",
                    counter + 1);
            // commit writes synchronously, so buildSessionId below reads the new value. For
            // example, a stored 4 becomes 5, and the id is built from the encoding of 5.
            prefsEditor.commit();
        }
        sessionId = buildSessionId(context, prefs, authRecord);
        ConnectionLogger.info("OM.SessionIdMgr", "SessionId: ", sessionId);
        return sessionId;
    }
}
