package com.ibm.CORBA.transport;

/**
 * The ORB's pool of connection reader threads. A plugin implementing it replaces the default one.
 */
public interface ReaderPool
{
    /**
     * Starts reading a connection: runs the reader (which loops until the connection closes)
     * on a thread of this pool.
     *
     * @param reader the connection's read loop
     */
    void startReader(Runnable reader);
}
