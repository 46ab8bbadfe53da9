package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.UserKey;
import com.ibm.rmi.corba.ObjectManagerInterface;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The object manager of the POA server subcontract: looks active objects up by user key (POA path
 * and object id), admits requests through the POA manager and sets the POACurrent around them.
 */
final class POAObjectManager implements ObjectManagerInterface {

    private final POAImpl root;

    POAObjectManager(POAImpl root) {
        this.root = root;
    }

    /** The active object (a POATie) the key names, or null. */
    public Object lookupServant(UserKey key) {
        return root.lookup(key.getBytes());
    }

    /** The POA assigns keys itself. */
    public UserKey storeServant(Object servant) {
        throw new NO_IMPLEMENT("storeServant not implemented", 0x4942FE07,
            CompletionStatus.COMPLETED_NO);
    }

    /** Deactivates the object the key names. */
    public void deleteServant(UserKey key) {
        POATie tie = root.lookup(key.getBytes());
        if (tie != null) {
            // The tie's own POA, which may be any descendant of the root, owns its map entries.
            tie.poa.remove(tie);
        }
    }

    /** Admits the request through the POA and makes it the POACurrent; returns what postinvoke needs. */
    public Object preinvoke(Object servant, String method) {
        POATie tie = (POATie) servant;
        // Admission comes before push, so a request that waits and then fails leaves POACurrent
        // untouched and returns no cookie.
        tie.poa.enter();
        // The cookie's slot 0 holds the tie whose POA to exit, and slot 1 the POACurrent to
        // restore.
        return new POATie[] { tie, POACurrent.push(tie) };
    }

    /** Restores the POACurrent and ends the request admitted by preinvoke. */
    public void postinvoke(Object cookie) {
        POATie[] c = (POATie[]) cookie;
        // Undone in the reverse order of preinvoke.
        POACurrent.pop(c[1]);
        c[0].poa.exit();
    }
}
