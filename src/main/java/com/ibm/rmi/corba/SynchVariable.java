package com.ibm.rmi.corba;

/** A flag that the ORB also uses as a monitor. */
public class SynchVariable
{
    /**
     * Guarded by this object's monitor; every access is synchronized.
     */
    private boolean value;

    /** Sets the flag. */
    public synchronized void set() { value = true; }

    /** Clears the flag. */
    public synchronized void reset() { value = false; }

    /** Returns the flag. */
    public synchronized boolean value() { return value; }
}
