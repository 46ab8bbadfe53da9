package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerDelegate;

/**
 * The client side of an object reference, installed as a stub's delegate.
 */
public abstract class ClientSubcontract extends org.omg.CORBA.portable.Delegate
        implements com.ibm.CORBA.iiop.ClientSubcontract {

    /** Binds the delegate to its reference; servant and server: those of an exported object, or null. */
    public abstract void setOrb(com.ibm.CORBA.iiop.ORB orb, com.ibm.rmi.IOR ior, Object servant, ServerDelegate server);

    /** Detaches the servant: it gets the ORB's disconnected delegate and takes no more requests. */
    public abstract void unexport();

    /** @return the servant object of an exported servant, else null */
    public abstract ServantObjectImpl getServant();

    /** @return the number of requests in progress, or a negative number once unexported */
    public abstract int incrementRequestCounter();

    /** Ends a request counted by incrementRequestCounter. */
    public abstract void decrementRequestCounter(ServantObjectImpl servant);
}
