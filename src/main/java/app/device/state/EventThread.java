package app.device.state;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Base class for implementing a typical event-driven work process.
 * 
 */
public abstract class EventThread extends HandlerThread {

    /**
     * Base class for Events handled by the EventThread derivations.
     * 
     */
    public abstract class Event {

        /**
         * The event's name.
         */
        public final String mName;

        /**
         * @param name
         *            the event name to assign
         */
        public Event(String name) {
            mName = name;
        }

        /**
         * @return the name assigned to this event.
         */
        public String getName() {
            return mName;
        }
    }

    /**
     * Callback implementation for handling incoming messages
     * 
     */
    private class EventCallback implements Handler.Callback {

        /**
         * Executes <code>processEvent()</code> for the
         * {@link EventThread.Event} object contained in the message
         * instance.
         */
        @Override
        public boolean handleMessage(Message msg) {
            // A null payload is reported as unhandled before any cast.
            if (null == msg.obj) {
                Logger2.info(TAG, "received null StateMachineEvent");
                return false;
            }

            Event event = null;
            if (msg.obj instanceof Event)
                event = (Event) msg.obj;
            else
                Logger2.error(TAG, "received unidentified Event object");

            if (mLogEvents)
                Logger2.debug(TAG, String.format("received event: %s", event.getName()));

            // Only the two known codes are dispatched. Any other code is still reported as
            // handled.
            if ((MY_EVENT == msg.what) || (DELAYED_EVENT == msg.what))
                processEvent(event);

            return true;
        }
    }

    // +++++ constants and enumerations +++++
    public static final int MY_EVENT = 3009;
    /**
     * postEvent uses MY_EVENT even when delayed. Only postDelayedEvent uses DELAYED_EVENT, so
     * hasDelayedEvent and removeDelayedEvent see only those posts.
     */
    public static final int DELAYED_EVENT = 90210;

    // +++++ instance fields +++++
    /**
     * Tag for logging; the thread name.
     */
    public final String TAG;

    /**
     * Controls event-logging.
     */
    public boolean mLogEvents = true;

    /**
     * Handler implementation for processing HandlerThread events.
     */
    public Handler mEventHandler;

    // +++++ constructors +++++
    /**
     * @see android.os.HandlerThread
     * @param name
     *            The name to give to the thread.
     */
    public EventThread(String name) {
        super(name);
        TAG = name;
    }

    /**
     * Quits the looper and drops the handler.
     */
    private void destroyLooper() {
        // Clearing the handler makes later posts return false instead of enqueueing on a quit
        // looper.
        synchronized (this) {
            mEventHandler.getLooper().quit();
            mEventHandler.removeMessages(MY_EVENT);
            mEventHandler.removeMessages(DELAYED_EVENT);
            mEventHandler = null;
        }
    }

    /**
     * Delivers the specified {@link Event}.
     *
     * @param stateMachineEvent
     *            the event to be delivered.
     */
    public abstract void onEvent(Event stateMachineEvent);

    /**
     * Calls <code>onEvent()</code> for a non-null event.
     * 
     * @param event
     *            the event to be delivered.
     */
    private void processEvent(Event event) {
        if (null == event)
            return;

        onEvent(event);
    }

    /**
     * Waits for Looper to be ready before returning control to caller. This is done for use cases
     * wherein the controlling thread will post an event for processing, prior to this handler
     * thread having been started.
     */
    synchronized private void waitTillReady() {
        // HandlerThread.getLooper blocks until the thread has made its Looper. So when start()
        // returns, mEventHandler is set and posts succeed. This runs on the caller's thread.
        mEventHandler = new Handler(getLooper(), new EventCallback());
    }

    /**
     * @see android.os.Handler#sendMessage(Message)
     * @param event
     *            the event to be posted
     * @param delayMillis
     *            the delay in milliseconds, if delayed processing is desired.
     * @return false if the message could not be enqueued.
     */
    public boolean _postEvent(Event event, long delayMillis) {

        // The handler is null before start() and after shutdown().
        if (null == mEventHandler) {
            Logger2.error(TAG, "posting event on handler that does not exist");
            return false;
        }

        Message msg = Message.obtain(mEventHandler, MY_EVENT, event);

        // A delay of 0 or less sends immediately.
        if (delayMillis > 0)
            return mEventHandler.sendMessageDelayed(msg, delayMillis);

        return mEventHandler.sendMessage(msg);
    }

    public boolean hasDelayedEvent() {
        // Counts only postDelayedEvent messages, not delayed posts made through postEvent.
        return (null != mEventHandler) && mEventHandler.hasMessages(DELAYED_EVENT);
    }

    /**
     * Posts an event with the the specified msec delay before processing.
     * 
     * @see android.os.Handler#sendMessageDelayed(Message, long)
     * @param event
     *            the event to be posted
     * @param delayMillis
     *            the delay in milliseconds prior to processing
     * @return false if the message could not be enqueued.
     */
    public boolean postDelayedEvent(Event event, long delayMillis) {

        if (null == mEventHandler) {
            Logger2.error(TAG, "posting event on handler that does not exist");
            return false;
        }

        Message msg = Message.obtain(mEventHandler, DELAYED_EVENT, event);
        return mEventHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Posts an event for immediate processing.
     * 
     * @see android.os.Handler#sendMessage(Message)
     * @param event
     *            the event to be posted
     * @return false if the message could not be enqueued.
     */
    public boolean postEvent(Event event) {
        return _postEvent(event, 0);
    }

    /**
     * Posts an event for processing after the specified number of msec.
     * 
     * @see android.os.Handler#sendMessageDelayed(Message, long)
     * @param event
     *            the event to be posted.
     * @param delayMillis
     *            the delay in milliseconds prior to processing.
     * @return false if the message could not be enqueued.
     */
    public boolean postEvent(Event event, long delayMillis) {
        return _postEvent(event, delayMillis);
    }

    /**
     * Removes all delayed events from the thread's message queue.
     * 
     * @see android.os.Handler#removeMessages(int)
     */
    public void removeDelayedEvent() {
        if (null == mEventHandler) {
            Logger2.error(TAG, "posting event on handler that does not exist");
            return;
        }
        // Leaves MY_EVENT messages queued, including delayed ones.
        mEventHandler.removeMessages(DELAYED_EVENT);
    }

    /**
     * Enables the logging of state-machine events.
     * 
     * @param enabled
     *            set to <code>true</code> to enable logging.
     */
    public void setEventLoggingEnabled(boolean enabled) {
        mLogEvents = enabled;
    }

    /**
     * Terminates the thread.
     */
    public void shutdown() {
        // A thread that is not running has no looper to tear down.
        if (!super.isAlive())
            return;

        destroyLooper();
        Logger2.info(TAG, String.format("%s exited...", getName()));
    }

    /**
     * Starts the thread execution and blocks, waiting for the thread to enter a ready state to
     * handle messages.
     * 
     * @see java.lang.Thread#start()
     */
    @Override
    public void start() {
        // A second start on a live thread returns here instead of Thread throwing
        // IllegalThreadStateException.
        if (super.isAlive())
            return;

        Logger2.info(TAG, String.format("%s started...", getName()));
        super.start();

        // don't return until thread's Looper established
        waitTillReady();
    }
}
