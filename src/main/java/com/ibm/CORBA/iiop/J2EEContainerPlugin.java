package com.ibm.CORBA.iiop;

/**
 * The container plugin, found by {@link com.ibm.rmi.corba.ORB#getJ2EEContainerPlugin()}; it may
 * veto value factory (un)registration by throwing NO_PERMISSION.
 */
public interface J2EEContainerPlugin extends Plugin
{
    /** Checks that a value factory may be registered for <code>repId</code>. */
    void checkRegister_value_factory(String repId);

    /** Checks that the value factory for <code>repId</code> may be unregistered. */
    void checkUnregister_value_factory(String repId);
}
