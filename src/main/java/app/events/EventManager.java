/*
 * Keeps one static map, shared by every instance, from an event class name to its registered
 * listeners, and delivers events to them on the main thread. attachListener files a listener under
 * its getEventName value. detachListener removes it from every list. dispatchEvent looks up the
 * event's exact runtime class name, so listeners registered under a superclass name are not
 * reached. All map access locks on EventManager.class.
 */
package app.events;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventManager
{
    public static EventManager instance = new EventManager();

    public static Map<String, List<EventBase>> listenersByName =
        new HashMap<String, List<EventBase>>();

    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public void dispatchEvent(Event event, int code)
    {
        String eventName = event.getClass().getName();

        // The copy is filled under the lock, so the posted task iterates without holding the lock
        // and later attach or detach calls do not change this delivery.
        List<EventBase> copyList = new LinkedList<EventBase>();

        synchronized (EventManager.class)
        {
            List<EventBase> listeners = listenersByName.get(eventName);

            if (listeners == null)
            {
                // No listener was ever registered under this name, so nothing is posted.
                return;
            }

            copyList.addAll(listeners);
        }

        mainHandler.post(new DispatchTask(this, code, eventName, copyList, event));
    }

    public static EventManager getInstance()
    {
        if (instance == null)
        {
            instance = new EventManager();
        }
        return instance;
    }

    public EventManager()
    {
    }
    
    public void attachListener(EventBase listener)
    {
        if (listener != null)
        {
            synchronized (EventManager.class)
            {
                String eventName = listener.getEventName();

                if (!listenersByName.containsKey(eventName))
                {
                    listenersByName.put(eventName, new LinkedList<EventBase>());
                }

                listenersByName.get(eventName).add(listener);
            }
        }
    }

    public void detachListener(EventBase listener)
    {
        synchronized (EventManager.class)
        {
            if (listener != null)
            {
                Collection<List<EventBase>> mapValues = listenersByName.values();

                for (List<EventBase> l : mapValues)
                {
                    l.remove(listener);
                }
            }
        }
    }
}
