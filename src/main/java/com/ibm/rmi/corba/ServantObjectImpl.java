package com.ibm.rmi.corba;

/**
 * The servant object of an exported servant.
 */
public class ServantObjectImpl extends org.omg.CORBA.portable.ServantObject {

    /** Holds the servant. */
    public ServantObjectImpl(Object servant) {
        // Sets the inherited public field from which local stub calls take the servant.
        this.servant = servant;
    }
}
