package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.ReaderPool;

/**
 * The default reader pool: one daemon thread per connection, ending with it.
 */
public class ReaderPoolImpl implements ReaderPool {

    private int count;

    /** Creates the reader pool of an ORB. */
    public ReaderPoolImpl(com.ibm.CORBA.iiop.ORB orb) {
    }

    /** {@inheritDoc} */
    public void startReader(Runnable reader) {
        Thread t;
        // Incremented under the lock so concurrent starts get distinct thread names.
        synchronized (this) {
            t = new Thread(reader, "ORB reader " + (++count));
        }
        // Daemon threads do not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }
}
