package com.ibm.CORBA.transport;

/**
 * The ORB's pool of connection reader threads. A plugin implementing it replaces the default one.
 */
public interface ReaderPool
{
    /**
     * Runs a connection's read loop (which ends when the connection closes) on a thread of this pool.
     */
    void startReader(Runnable reader);
}
