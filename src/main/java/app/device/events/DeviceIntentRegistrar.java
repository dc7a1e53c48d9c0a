/*
 * Registers the device receivers built in DeviceInitializer, one method per receiver type, each
 * building an IntentFilter with its broadcast actions and handing it to the inherited static
 * registerReceiver. Every method first asks isReceiverRegistered, so passing an object already in
 * the shared registry map only logs a message. Because the map is keyed by receiver object, a
 * different instance of the same receiver class is registered again. The singleton sits in the
 * static instance field, which DeviceInitializer fills on first use.
 */
package app.device.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import e.l.v.battery.BatteryReceiver;
import e.l.v.location.ProviderChangedReceiver;
import app.device.state.Logger2;

/**
* Helper class which handles registration of device intents
*/

public class DeviceIntentRegistrar extends IntentRegistry
{
    /**
     * Not created in this class; DeviceInitializer assigns it when it is still null.
     */
    public static DeviceIntentRegistrar instance;
    public static String TAG2 = "OM.DeviceIntentHelper";

    /**
     * Registers to the Battery intent
     */
    public void registerBatteryReceiver(Context context, BatteryReceiver receiver)
    {
        // Checked per receiver object, not per class; if this instance is already in the map, no
        // filter is built.
        if (isReceiverRegistered(receiver))
        {
            Logger2.info(TAG2, "Battery intent already registered");
        }
        else
        {
            IntentFilter filter = new IntentFilter();
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering returns the current
            // battery intent, which the base class logs as sticky.
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // Power save mode changes reach the same receiver, so that receiver has to tell the
            // two actions apart.
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

            registerReceiver(context, receiver, filter);
        }
    }
    
    /**
     * Registers to the Provider changed intent
     */
    public void registerLocationProviderReceiver(Context context, ProviderChangedReceiver receiver)
    {
        if (isReceiverRegistered(receiver))
        {
            Logger2.info(TAG2, "Location Provider intent already registered");
        }
        else
        {
            IntentFilter filter = new IntentFilter();
            // Fired when location providers are enabled or disabled.
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

            registerReceiver(context, receiver, filter);
        }
    }

    /**
     * Registers to the Connectivity changed intent
     */
    public void registerConnectivityReceiver(Context context, OsConnectionReceiver receiver)
    {
        if (isReceiverRegistered(receiver))
        {
            Logger2.info(TAG2, "screen intent already registered");
        }
        else
        {
            IntentFilter filter = new IntentFilter();
            // CONNECTIVITY_ACTION is sticky too, which is why OsConnectionReceiver checks for the
            // initial sticky delivery.
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            
            registerReceiver(context, receiver, filter);
        }
    }
    
    /**
     * Register to the locale changed events
     */
    public void registerLocaleReceiver(Context context, LocaleReceiver receiver)
    {
        if (isReceiverRegistered(receiver))
        {
            Logger2.info(TAG2, "locale intent already registered");
        }
        else {
            IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            registerReceiver(context, receiver, filter);
        }
    }
    
    /**
     * Register to the screen events
     */
    public void registerScreenReceiver(Context context, ScreenReceiver receiver)
    {
        if (isReceiverRegistered(receiver))
        {
            Logger2.info(TAG2, "screen intent already registered");
        }
        else {
            IntentFilter filter = new IntentFilter();
            // Screen on and off broadcasts reach only receivers registered at runtime like this
            // one, not receivers declared in the manifest.
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            
            registerReceiver(context, receiver, filter);
        }
    }
        
    /**
     * Register to the shutdown event
     */
    public void registerShutdownReceiver(Context context, ShutdownReceiver receiver)
    {
        if (isReceiverRegistered(receiver))
        {
            Logger2.info(TAG2, "shutdown intent already registered");
        }
        else {
            // Single-action filter built directly by the IntentFilter constructor.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
            registerReceiver(context, receiver, filter);
        }
    }
    
    /**
     * Registers to the user receivers
     */
    public void registerUserReceiver(Context context, UserReceiver receiver)
    {
        if (isReceiverRegistered(receiver))
        {
            Logger2.info(TAG2, "user intent already registered");
        }
        else {
            IntentFilter filter = new IntentFilter();
            // Both user switch actions go to the same receiver.
            filter.addAction(Intent.ACTION_USER_BACKGROUND);
            filter.addAction(Intent.ACTION_USER_FOREGROUND);
            registerReceiver(context, receiver, filter);
        }
    }
}
