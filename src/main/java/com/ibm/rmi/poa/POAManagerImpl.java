package com.ibm.rmi.poa;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * The POA manager: the processing state shared by the POAs created with it. A new manager holds
 * requests until {@link #activate}; a request arriving while it holds waits, one while it discards
 * fails with TRANSIENT, one after deactivation fails with OBJ_ADAPTER.
 */
public class POAManagerImpl extends org.omg.CORBA.LocalObject implements org.omg.PortableServer.POAManager {

    /**
     * A new manager holds, so requests wait until activate is called.
     */
    private State state = State.HOLDING;

    /** Requests admitted by enter and not yet ended by exit. */
    private int running;

    /** Lets requests run. */
    public void activate() throws AdapterInactive {
        setState(State.ACTIVE, false);
    }

    /** Makes arriving requests wait until the manager leaves the holding state. */
    public void hold_requests(boolean waitForCompletion) throws AdapterInactive {
        setState(State.HOLDING, waitForCompletion);
    }

    /** Makes arriving (and waiting) requests fail with TRANSIENT. */
    public void discard_requests(boolean waitForCompletion) throws AdapterInactive {
        setState(State.DISCARDING, waitForCompletion);
    }

    /** Makes arriving (and waiting) requests fail with OBJ_ADAPTER, for good. */
    public void deactivate(boolean etherealize, boolean waitForCompletion) throws AdapterInactive {
        setState(State.INACTIVE, waitForCompletion);
    }

    /** The current state. */
    public synchronized State get_state() {
        return state;
    }

    private synchronized void setState(State s, boolean waitForCompletion) throws AdapterInactive {
        // INACTIVE is final: every later state change fails.
        if (state == State.INACTIVE) {
            throw new AdapterInactive();
        }
        POATie call = POACurrent.current();
        // Waiting inside a request of this manager would wait on itself, as that request counts in
        // running.
        if (waitForCompletion && call != null && call.poa.the_POAManager() == this) {
            throw new BAD_INV_ORDER("wait_for_completion inside a request of this POA manager",
                0x4f4d0003, CompletionStatus.COMPLETED_NO);
        }
        state = s;
        // Wakes requests waiting in enter so they see the new state.
        notifyAll();
        // wait releases the lock, so exit can lower running meanwhile. The new state is already in
        // force while this waits.
        while (waitForCompletion && running > 0) {
            waitHere();
        }
    }

    /** Admits a request: waits while holding, then counts it as running (see the class comment). */
    synchronized void enter() {
        while (state == State.HOLDING) {
            waitHere();
        }
        if (state == State.DISCARDING) {
            throw new TRANSIENT("POA manager is discarding requests", 0x4f4d0001,
                CompletionStatus.COMPLETED_NO);
        }
        if (state == State.INACTIVE) {
            throw new OBJ_ADAPTER("POA manager is inactive", 0x4942FE01,
                CompletionStatus.COMPLETED_NO);
        }
        // Counted only after every check passes, so a refused request has nothing for exit to
        // undo.
        running++;
    }

    /** Ends a request admitted by {@link #enter}. */
    synchronized void exit() {
        running--;
        notifyAll();
    }

    private void waitHere() {
        try {
            wait();
        } catch (InterruptedException e) {
            com.ibm.CORBA.ras.ORBRas.orbTrcLogger.exception(4104L, this, "waitHere:1", e);
            // Thrown in enter before the request is counted, and in setState after the new state
            // is already set.
            throw new TRANSIENT("interrupted while holding", 0x4942FE02, CompletionStatus.COMPLETED_NO);
        }
    }
}
