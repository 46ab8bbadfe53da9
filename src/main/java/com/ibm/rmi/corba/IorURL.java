package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectURL;

/**
 * An "IOR:" string, or a reference already read.
 */
public class IorURL implements ObjectURL {

    private final String url;
    private IOR ior;

    /** A reference already read (the ORB is unused: resolve names it). */
    public IorURL(IOR ior, ORB orb) {
        this.ior = ior;
        this.url = null;
    }

    /** An "IOR:" string. */
    public IorURL(String url) {
        this.url = url;
    }

    /** Returns true. */
    public boolean isIOR() {
        return true;
    }

    /** @return a stub for the reference, or null for the null reference */
    public org.omg.CORBA.Object resolve(ORB orb) {
        // A string is parsed again on each resolve; a reference given to the constructor is used
        // as is.
        IOR r = ior != null ? ior : com.ibm.rmi.IOR.parse(orb, url);
        // The cast requires the reference to be a com.ibm.rmi.IOR, whether it came from parse or
        // from the constructor.
        return r.isNull() ? null : toObject(orb, (com.ibm.rmi.IOR) r);
    }

    /** @return a stub for the reference, with a ClientDelegate */
    static org.omg.CORBA.Object toObject(ORB orb, com.ibm.rmi.IOR ior) {
        ClientDelegate d = new ClientDelegate();
        d.setOrb((com.ibm.CORBA.iiop.ORB) orb, ior, null, null);
        // The IOR's type id becomes the stub's single repository id.
        return new GenericStub(ior.getTypeId(), d);
    }
}
