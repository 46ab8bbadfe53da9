package com.ibm.rmi.poa;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.Servant;

/**
 * An active object of a POA as the server subcontract sees it: an ObjectImpl (which the server
 * subcontract gives a delegate) whose calls go to the servant's InvokeHandler.
 */
final class POATie extends ObjectImpl implements InvokeHandler {

    final POAImpl poa;
    /**
     * The same array keys the POA's active map, so its content must never change.
     */
    final byte[] id;
    final Servant servant;
    private org.omg.CORBA.Object reference;

    POATie(POAImpl poa, byte[] id, Servant servant) {
        this.poa = poa;
        this.id = id;
        this.servant = servant;
    }

    /** The servant's interfaces; the first is the type id of the references. */
    public String[] _ids() {
        return servant._all_interfaces(poa, id);
    }

    /**
     * Passes the request to the servant.
     * @exception NO_IMPLEMENT if the servant is not an InvokeHandler
     */
    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
        // A servant that cannot dispatch gets NO_IMPLEMENT rather than a ClassCastException.
        if (!(servant instanceof InvokeHandler)) {
            throw new NO_IMPLEMENT("servant is not an InvokeHandler", 0x4942FE03,
                CompletionStatus.COMPLETED_NO);
        }
        return ((InvokeHandler) servant)._invoke(method, in, rh);
    }

    /** A reference to this object, made once. */
    synchronized org.omg.CORBA.Object reference() {
        // Made once under the lock, so every caller gets the same reference. The servant must name
        // at least one interface, because the first is the type id.
        if (reference == null) {
            reference = poa.makeReference(id, _ids()[0]);
        }
        return reference;
    }
}
