package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.ORBRas;

/**
 * Runs a deferred DII request on its own thread, then marks it complete and, for
 * send_multiple_requests_deferred, wakes the ORB's get_next_response.
 */
public class AsynchInvoke implements Runnable {
    private final org.omg.CORBA.ORB orb;
    private final RequestImpl request;
    private final boolean notifyOrb;

    /** Marks the request deferred and in progress; run() performs it. */
    public AsynchInvoke(org.omg.CORBA.ORB orb, RequestImpl request, boolean notifyOrb) {
        this.orb = orb;
        this.request = request;
        this.notifyOrb = notifyOrb;
        request.start(true);
    }

    /** Performs the call; exceptions stay in the request's env(). */
    public void run() {
        try {
            // doInvocation(true) runs on this worker thread, so an exception here cannot reach the
            // caller. It is recorded in env() instead.
            request.doInvocation(true);
        } catch (RuntimeException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "run:1", e);
            // The first exception recorded wins. A RuntimeException is stored only when the
            // invocation left none.
            if (request.env().exception() == null)
                request.env().exception(e);
        } finally {
            // finish and notify sit in finally so that they also run when an Error escapes. This
            // means the request is always marked complete.
            request.finish();
            // With notifyOrb set, the ORB given must be a com.ibm.rmi.corba.ORB, or the cast
            // throws ClassCastException.
            if (notifyOrb)
                ((ORB) orb).notifyResponse();
        }
    }
}
