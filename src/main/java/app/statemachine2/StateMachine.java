/*
 * Runs an event-driven state machine on its own HandlerThread. The constructor calls the subclass
 * hooks to build states and transitions. start then launches the thread, binds the event Handler
 * to its looper and enters the initial state. Events posted from any thread are queued as messages
 * and processed one at a time on that thread. The transition table picks the next state, the
 * subclass onEvent must accept the event, and the old state is exited before the new one is
 * entered and its optional timeout timer started. Entering the final state exits it and shuts the
 * thread down.
 */
package app.statemachine2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sollevel.statemachine.StateMachineEvent;

import app.device.state.DeviceInfoUtil;
import logging.connection.ConnectionLogger;

import java.util.HashMap;
import java.util.Timer;

@SuppressWarnings("NullableProblems,SameParameterValue,SmcStartInConstructor,SameReturnValue,SmcStartInConstructor,ConstantConditions")
public abstract class StateMachine extends HandlerThread {

    /**
     * Created in start and cleared in shutdown; while it is null, postEvent fails.
     */
    public Handler mEventHandler;
    public TransitionTable mTransitionTbl;
    /**
     * States by name; when a name is added twice, the first state is kept.
     */
    public HashMap<String, app.statemachine2.State> mStates;
    public final app.statemachine2.State mInitialState;
    public final app.statemachine2.State mFinalState;
    public app.statemachine2.State mCurrentState;
    public app.statemachine2.State mPreviousState;
    /**
     * At most one state timer runs at a time, because each transition cancels the previous one.
     */
    public Timer mStateTimer;
    /**
     * Timeouts by state, registered through setStateTimeout and read whenever a state is entered.
     */
    public HashMap<app.statemachine2.State, StateTimeout> mTimeouts;
    /**
     * Keeps start and shutdown from running twice, and gates postEvent and execute.
     */
    public boolean mRunning = false;
    public final Context mContext;
    public final String TAG;
    /**
     * Message codes for events; both codes lead to the same processing.
     */
    public static final int MY_EVENT = 91080;
    public static final int DELAYED_MSG_ID = 90210;

    @SuppressWarnings("ConstantConditions")
    public StateMachine(Context context, String threadName, String ownerName) {
        super(threadName);
        setName(threadName);
        TAG = ownerName;
        mContext = context;
        mTransitionTbl = new TransitionTable();
        mStates = new HashMap<String, app.statemachine2.State>();
        mTimeouts = new HashMap<app.statemachine2.State, StateTimeout>();
        // These hooks run inside the superclass constructor, before the subclass field
        // initialisers, so they must not rely on subclass fields. createStates runs first so the
        // initial and final state lookups can return created states.
        createStates();
        mInitialState = getInitialState();
        // The current state is the initial state from construction on, but its onEnter runs only
        // when start is called.
        mCurrentState = mInitialState;
        mFinalState = getFinalState();
        initializeTransitionTable();
    }

    public abstract String getOwnerName();

    public abstract app.statemachine2.State getInitialState();

    public abstract app.statemachine2.State getFinalState();

    public abstract void createStates();

    public abstract void initializeTransitionTable();

    @SuppressWarnings("UnusedDeclaration")
    private Handler getHandler() {
        return new Handler(getLooper());
    }

    public final app.statemachine2.State getCurrentState() {
        return mCurrentState;
    }

    public final app.statemachine2.State getPreviousState() {
        return mPreviousState;
    }

    /**
     * Receives queued messages on the machine's thread and returns true only for a
     * StateMachineEvent.
     */
    private class EventCallback implements Handler.Callback {

        public EventCallback(StateTimerTask callback) {
        }

        @Override
        public boolean handleMessage(Message message) {
            Object obj = message.obj;
            // Protect against null objects.
            if (obj == null) {
                ConnectionLogger.info(TAG, "received null StateMachineEvent");
                return false;
            }

            if (obj instanceof StateMachineEvent) {
                StateMachineEvent event = (StateMachineEvent) obj;
                ConnectionLogger.info(TAG, String.format("received event: %s", event.getName()));

                // An event posted under any other message code is logged and reported handled but
                // not processed.
                switch (message.what) {
                    case DELAYED_MSG_ID:
                        processEvent(event);
                        break;
                    case MY_EVENT:
                        processEvent(event);
                        break;
                }
                return true;
            } else {
                ConnectionLogger.error(TAG, "received unidentified state event object");
                return false;
            }
        }
    }

    /**
     * Must run after super.start(): HandlerThread.getLooper blocks until the looper exists, so the
     * handler is bound to the running thread.
     */
    private synchronized void waitTillReady() {
        mEventHandler = new Handler(getLooper(), new EventCallback(null));
    }

    @SuppressWarnings("unused")
    public boolean postEvent(StateMachineEvent event, long delayMillis, int msgId) {

        boolean status = false;

        if (mRunning && mEventHandler != null) {
            Message msg = Message.obtain(mEventHandler, msgId, event);
            if (delayMillis > 0) {
                status = mEventHandler.sendMessageDelayed(msg, delayMillis);
            } else {
                status = mEventHandler.sendMessage(msg);
            }
        } else {
            ConnectionLogger.error(TAG, "posting event on handler that does not exist");
        }

        return status;
    }

    /**
     * Posts an event with no delay
     *
     * @param event StateMachineEvent to be posted
     * @return boolean indicating if event was successfully posted
     */
    @SuppressWarnings("ConstantConditions")
    public boolean postEvent(StateMachineEvent event) {
        return postEvent(event, 0, MY_EVENT);
    }

    /**
     * Post an event with a delay
     *
     * @param event       StateMachineEvent to be posted
     * @param delayMillis time in number of milliseconds to wait before processing event
     * @return boolean indicating if event was successfully posted
     */
    @SuppressWarnings("ConstantConditions")
    public boolean postEvent(StateMachineEvent event, long delayMillis) {
        return postEvent(event, delayMillis, MY_EVENT);
    }

    /**
     * Runs on the machine's thread, one event at a time.
     */
    private void processEvent(StateMachineEvent event) {

        if (event == null) {
            ConnectionLogger.error(TAG, "Null event received!!!");
            return;
        }

        StateTransition transition = null;
        try {
            // A lookup that throws is treated as "no transition" and only logged.
            transition = mTransitionTbl.getNextTransition(mCurrentState, event);
        } catch (Exception e) {
            ConnectionLogger.info(TAG,
                    String.format("No transition for event: %s, CurrentState: %s",
                            event.getName(), mCurrentState));
        }

        if (transition != null) {
            // onEvent acts as a guard: the state changes only when it returns true. The target
            // then gets the event's payload, context and accumulator before setNewState calls its
            // onEnter.
            boolean success = onEvent(event);

            if (success) {
                app.statemachine2.State newState = transition.to;
                newState.setPayload(event.getPayload());
                newState.setContext(event.getContext());
                newState.setAccumulator(event.getAccumulator());
                setNewState(newState);
            } else {
                ConnectionLogger.error(TAG, String.format("Unable to transition to new state for event: %s", event.getName()));
            }

        } else if (!mTransitionTbl.eventClasses.contains(event.getClass())) {
            // An event whose class appears nowhere in the table still reaches onEvent, and its
            // result is ignored. An event whose class is known but has no transition from the
            // current state is dropped.
            onEvent(event);
        }
    }

    /**
     * Does nothing when not running. Otherwise it cancels the state timer, drops queued events and
     * stops the looper, then clears mRunning so later posts fail.
     */
    public void shutdown() {

        if (!mRunning)
            return;
        stopStateTimer();
        destroyLooper();
        mRunning = false;
        ConnectionLogger.info(TAG, String.format("%s exited...", getName()));
    }

    /**
     * When stopped, the runnable is not run and only a warning is logged.
     */
    public void execute(Runnable runnable) {
        if (mRunning) {
            getHandler().post(runnable);
        } else  {
            ConnectionLogger.warn(TAG, "State machine is already stopped!!!");
        }
    }

    /**
     * A null state, or one whose name is already registered, is ignored.
     */
    public void addState(app.statemachine2.State state) {

        if (state == null)
            return;

        String stateName = state.getName();

        if (!mStates.containsKey(stateName))
            mStates.put(stateName, state);
    }

    /**
     * Called by StateTimerTask on the Timer's thread, so a state's onTimeout does not run on the
     * machine's thread; posting an event from it queues work back onto that thread.
     */
    final void onStateTimer(app.statemachine2.State state) {
        ConnectionLogger.info(TAG, String.format("timeout occurred for state: %s", state.getName()));
        state.onTimeout();
    }

    /**
     * Both states are registered as a side effect, so transitions alone can define the machine's
     * states. A null from or to state is logged and nothing is added.
     */
    public void addTransition(Class<? extends StateMachineEvent> eventClass, app.statemachine2.State from, app.statemachine2.State to) {

        if (from == null || to == null) {
            ConnectionLogger.error(TAG, "null parameter received. Either 'from' or 'to' state is null.");
            return;
        }

        StateTransition transition = new StateTransition(from, to);
        mTransitionTbl.addTransitionForEvent(transition, eventClass);
        addState(from);
        addState(to);
    }

    private void startStateTimer(app.statemachine2.State state) {
        // check to see if there is a timer associated with this state
        StateTimeout timeout = mTimeouts.get(state);
        // A state with no registered timeout starts no timer.
        if (timeout == null) {
            // no timeout to start
            return;
        }

        if (mStateTimer != null) {
            mStateTimer.cancel();
            mStateTimer = null;
        }

        // A cancelled java.util.Timer cannot schedule again, so each start makes a fresh one.
        mStateTimer = new Timer();

        StateTimerTask timerTask = new StateTimerTask(this, timeout);
        // Seconds become milliseconds: a 30-second timeout is scheduled 30000 ms after entry.
        mStateTimer.schedule(timerTask, timeout.seconds * 1000);
        ConnectionLogger.info(TAG, String.format("started timer for state: %s %d seconds", state.getName(), timeout.seconds));
    }

    private void stopStateTimer() {

        if (mStateTimer != null)
            mStateTimer.cancel();
    }

    /**
     * A null state or zero seconds is ignored. A second call for the same state replaces its
     * timeout, and the change takes effect on the next entry into that state, since timers start
     * in setNewState.
     */
    public final void setStateTimeout(app.statemachine2.State state, int seconds) {
        if (state == null
                || seconds == 0) {
            return;
        }

        StateTimeout timeout = mTimeouts.get(state);
        if (timeout != null) {
            ConnectionLogger.info(TAG, String.format("Timeout for state %s already exists", state.getName()));
            mTimeouts.remove(state);
        }

        ConnectionLogger.info(TAG, String.format("Setting a timeout of %s seconds to %s", seconds, state.getName()));
        timeout = new StateTimeout(seconds, state);
        mTimeouts.put(state, timeout);
    }

    /**
     * Called from start. It enters only the initial state, whose active flag stays false because
     * no transition has set it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public void onEnter() {
        mInitialState.onEnter();
    }

    /**
     * Called after the final state's onEnter: runs that state's onExit, then stops the thread.
     */
    public void onExit() {
        mFinalState.onExit();
        shutdown();
    }

    public abstract boolean onEvent(StateMachineEvent event);

    /**
     * Order matters. The old timer is cancelled and the old state exited before mCurrentState
     * changes. The new state is marked active and its timer started before its onEnter runs.
     */
    public void setNewState(app.statemachine2.State newState) {

        // Uses State.equals, so a transition to a state with the same name skips exit and entry
        // entirely.
        if (mCurrentState.equals(newState)) {
            ConnectionLogger.error(TAG, "not setting new state: current state and new state are same");
            return;
        }

        stopStateTimer();

        mCurrentState.setActive(false);
        mCurrentState.onExit();
        mPreviousState = mCurrentState;

        // update new state
        mCurrentState = newState;

        ConnectionLogger.info(TAG, String.format("", mPreviousState.getName(), mCurrentState.getName()));

        newState.setActive(true);
        startStateTimer(newState);

        mCurrentState.onEnter();

        // Entering the final state ends the machine at once, right after the final state's
        // onEnter.
        if (mCurrentState.equals(mFinalState)) {
            ConnectionLogger.info(TAG, "final state reached, exiting state machine");
            onExit();
        }
    }

    @Override
    public void start() {

        if (mRunning)
            return;

        mRunning = true;

        ConnectionLogger.info(TAG, String.format("%s started...", getName()));

        super.start();
        waitTillReady();
        onEnter();
    }

    @Override
    public String toString() {
        return new StringBuilder("StateMachine: ").append(getName()).append("\n")
                .append("Thread ID: ").append(super.getId()).append("\n")
                .append("CurrentState: ").append(mCurrentState).append("\n")
                .append("PreviousState: ").append(mPreviousState).append("\n")
                .append("TransitionTable").append("\n")
                .append(mTransitionTbl.toString()).append("\n")
                .append("\n")
                .toString();
    }

    public Context getAppContext() {
        return mContext;
    }

    /**
     * Needs the handler, so it may be called only while running; for example, it can cancel
     * pending delayed events posted under DELAYED_MSG_ID.
     */
    public void removeEvent(int msgId) {
        if (mEventHandler.hasMessages(msgId)) {
            mEventHandler.removeMessages(msgId);
        }
    }

    /**
     * Both event codes are removed first. From Jelly Bean MR2 on, quitSafely lets other messages
     * already due still run; older versions use quit, which drops everything pending.
     */
    @SuppressLint("NewApi")
    private void destroyLooper() {
        synchronized (this) {
            mEventHandler.removeMessages(MY_EVENT);
            mEventHandler.removeMessages(DELAYED_MSG_ID);
            if (DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mEventHandler.getLooper().quitSafely();
            } else {
                mEventHandler.getLooper().quit();
            }

            mEventHandler = null;
        }
    }
}
