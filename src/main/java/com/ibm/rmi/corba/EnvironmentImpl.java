package com.ibm.rmi.corba;

import org.omg.CORBA.Environment;

/**
 * Holds the exception raised by a dynamic request.
 */
public class EnvironmentImpl extends Environment {
    /**
     * Read and written only under this object's lock, so a value set on one thread is seen by
     * another.
     */
    private Exception exception;

    /** Returns the exception, or null. */
    public synchronized Exception exception() { return exception; }

    /** Sets the exception. */
    public synchronized void exception(Exception e) { exception = e; }

    /** Clears the exception. */
    public synchronized void clear() { exception = null; }
}
