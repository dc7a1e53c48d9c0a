/*
 * Base for one state of a StateMachine. It holds a name, its owner, an active flag, and data
 * handed over when it is entered. Before calling onEnter, the machine passes the triggering
 * event's payload, context and accumulator into the target state. It clears the flag before onExit
 * and sets it before onEnter. Subclasses override the enter, exit and timeout hooks, and postEvent
 * routes events through the owner's queue.
 */
package app.statemachine2;

import android.content.Context;

import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorNode;
import app.diagnostics.accumulator.LeafAccumulator;

import com.sollevel.statemachine.StateMachineEvent;

public abstract class State {
    public final String mName;
    public final StateMachine mOwner;
    public boolean mIsActive;

    public final String TAG;
    public final String CLASS_NAME;
    public final Context mAppContext;
    public StateContext mStateContext;
    public StatePayload mPayload;
    public Accumulator mAccumulator;

    /**
     * The owner must be non-null, since the constructor reads its context first.
     */
    public State(String name, StateMachine owner) {
        mAppContext = owner.getAppContext();
        mName = name;
        mOwner = owner;
        // The logging tag is the owner's name when it has one; otherwise it is this state's name.
        TAG = (owner.getOwnerName() != null) ? owner.getOwnerName() : name;
        CLASS_NAME = name;
    }

    public final StateMachine getOwner() {
        return mOwner;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void onTimeout() {
    }

    /**
     * Equality is by name alone, so two State objects with the same name are equal.
     * StateMachine.setNewState relies on this to spot a transition to the current state.
     */
    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof State) {
            State s = (State) o;
            return mName.equals(s.mName);
        }
        return false;
    }

    @Override
    public String toString() {
        return mName;
    }

    @SuppressWarnings("ConstantConditions")
    public boolean postEvent(StateMachineEvent event) {
        return mOwner != null && mOwner.postEvent(event);
    }

    @SuppressWarnings("ConstantConditions")
    public boolean postEvent(StateMachineEvent event, long delay) {
        return mOwner != null && mOwner.postEvent(event, delay);
    }

    public final String getName() {
        return mName;
    }


    public StateContext getContext() {
        return null;
    }

    public void setContext(StateContext context) {

    }

    public StatePayload getPayload() {
        return mPayload;
    }

    public void setPayload(StatePayload payload) {
        mPayload = payload;
    }

    public void setAccumulator(Accumulator accumulator) {
        this.mAccumulator = accumulator;
    }

    public Accumulator getAccumulator() {
        return mAccumulator;
    }

    /**
     * Returns false and adds nothing when this state has no accumulator yet or the argument is
     * null.
     */
    public boolean addAccumulator(Accumulator accumulator) {
        if (mAccumulator == null || accumulator == null) {
            return false;
        }
        mAccumulator.addChild(accumulator);
        return true;
    }

    public boolean addLeafAccumulator(LeafAccumulator leafAccumulator) {
        if (mAccumulator == null || leafAccumulator == null) {
            return false;
        }
        mAccumulator.addChild((AccumulatorNode) leafAccumulator);
        return true;
    }

    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Set by StateMachine.setNewState: false before onExit, true before onEnter.
     */
    public final void setActive(boolean isActive) {
        mIsActive = isActive;
    }
}
