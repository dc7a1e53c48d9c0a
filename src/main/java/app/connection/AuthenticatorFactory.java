/*
 * Keeps at most one AuthService per AccessType in a static map. getAuthenticator returns the
 * cached service, or builds the one chosen by the access type's ordinal, caches it and initializes
 * it once. closeAuthenticators uninitializes every cached service and empties the map, so the next
 * lookup builds and initializes fresh instances.
 */
package app.connection;

import android.content.Context;

import com.sollevel.auth.fhis2.FHIS2Authenticator;
import com.sollevel.auth.prp.PRP1Authenticator;

import app.wlan.types.AccessType;
import app.solnenex.FhisAuthenticator;
import app.ixvirio.DsAuthenticator;
import app.auth.flt1.Flt1Authenticator;
import auth.AuthService;
import auth.flt2.FLT2Authenticator;
import cg.auth.CgAuthenticator;
import raltalia.GCAuthenticator;
import gis.auth.GisAuthenticator;
import logging.connection.ConnectionLogger;

import java.util.HashMap;
import java.util.Map;

public class AuthenticatorFactory
{
    /**
     * This map is both the cache and the lock object that getAuthenticator synchronizes on.
     */
    public static Map<AccessType, AuthService> authenticators = new HashMap<>();

    public static void closeAuthenticators()
    {
        // Null values are skipped, though getAuthenticator never stores null.
        for (AccessType accessType : authenticators.keySet())
        {
            AuthService authService = authenticators.get(accessType);
            if (authService != null)
            {
                authService.uninitialize();
                ConnectionLogger.info("OM.AuthenticatorFactory", String.format("closed %s authenticator", accessType));
            }
        }
        authenticators.clear();
    }

    public static AuthService getAuthenticator(AccessType accessType, Context context)
    {
        synchronized (authenticators)
        {
            // A cached service is returned as is, without initializing it again.
            AuthService authService = authenticators.get(accessType);
            if (authService != null)
                return authService;

            // cases are AccessType ordinals
            switch (accessType.ordinal())
            {
                case 12:
                    authService = new Flt1Authenticator(context);
                    break;
                case 2:
                    authService = new FhisAuthenticator(context);
                    break;
                case 3:
                    authService = new FHIS2Authenticator(context);
                    break;
                case 4:
                    authService = new GisAuthenticator(context);
                    break;
                case 5:
                    authService = new DsAuthenticator(context);
                    break;
                case 6:
                    authService = new FLT2Authenticator(context);
                    break;
                case 7:
                    authService = new GCAuthenticator(context);
                    break;
                case 8:
                    authService = new CgAuthenticator(context);
                    break;
                case 9:
                    authService = new PRP1Authenticator(context);
                    break;

            }

            if (authService != null)
            {
                // Only newly created services reach this point, so initialize runs once per
                // instance until closeAuthenticators clears the map.
                authenticators.put(accessType, authService);
                authService.initialize();
            }
            return authService;
        }
    }
}
