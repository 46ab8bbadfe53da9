package com.ibm.CORBA.iiop;

/** The ORB's pool of worker threads. A plugin implementing it replaces the default one. */
public interface ThreadPool
{
    /** Runs <code>work</code> on a thread of the pool. */
    void execute(Runnable work);

    /** Stops the pool's threads. */
    void cleanup();
}
