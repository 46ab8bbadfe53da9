package com.ibm.CORBA.iiop;

/**
 * Manages a set of ORB properties at run time; registered by
 * {@link com.ibm.rmi.corba.ORB#readProperties}.
 */
public interface PropertyManager
{
    /** Returns the value of a managed property. */
    String getProperty(String key);

    /** Sets a managed property; returns whether it was set. */
    boolean setProperty(String key, String value);

    /** Hands the property <code>key</code> over to <code>newManager</code>. */
    void override(String key, PropertyManager newManager);
}
