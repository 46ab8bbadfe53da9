package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ServerDelegate;

/**
 * The server subcontract of the POAs: the ServerDelegate, with the POA object manager, which
 * finds active objects by the POA path and object id in the user key.
 */
final class POAServerDelegate extends ServerDelegate {

    /** The subcontract id in the object keys of POA references. */
    static final int SUBCONTRACT_ID = 2;

    private final POAImpl root;

    POAServerDelegate(POAImpl root) {
        this.root = root;
    }

    /** Installs the POA object manager (setOrb calls this). */
    protected void setObjectManager() {
        objectManager = new POAObjectManager(root);
    }
}
