package com.ibm.rmi.poa;

import com.ibm.CORBA.ras.ORBRas;

import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The delegate a Servant of this ORB's POAs gets: answers what the Servant base class asks
 * (its ORB, reference, POA, object id, default POA, type checks).
 */
final class ServantDelegate implements org.omg.PortableServer.portable.Delegate {

    /**
     * The root POA: default_POA always returns it, and orb takes its ORB.
     */
    private final POAImpl root;

    ServantDelegate(POAImpl root) {
        this.root = root;
    }

    /** The ORB of the root POA. */
    public org.omg.CORBA.ORB orb(Servant self) {
        return root.orb;
    }

    /**
     * Inside a request on self, the reference of that request; otherwise the reference the
     * default POA gives it, maybe by implicit activation (OBJ_ADAPTER if it gives none).
     */
    public org.omg.CORBA.Object this_object(Servant self) {
        // Matched by identity, so a request on another servant of the same class does not count.
        POATie call = POACurrent.current();
        if (call != null && call.servant == self) {
            // Uses the reference of the object id being served rather than asking the POA again,
            // which could give a different id or fail.
            return call.reference();
        }
        try {
            // _default_POA may be overridden by the servant; any failure, including the POA's
            // policy exceptions, becomes OBJ_ADAPTER.
            return self._default_POA().servant_to_reference(self);
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "this_object:1", e);
            throw new OBJ_ADAPTER("servant has no reference: " + e, 0x4942FE04,
                CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Outside a request on self, OBJ_ADAPTER is thrown, so poa and object_id work only during a
     * call.
     */
    private static POATie call(Servant self) {
        POATie call = POACurrent.current();
        if (call == null || call.servant != self) {
            throw new OBJ_ADAPTER("not inside a request on this servant", 0x4942FE05,
                CompletionStatus.COMPLETED_NO);
        }
        return call;
    }

    /** The POA of the request self is serving. */
    public POA poa(Servant self) {
        return call(self).poa;
    }

    /** The object id of the request self is serving. */
    public byte[] object_id(Servant self) {
        // Cloned so the caller cannot change the id of the running request.
        return call(self).id.clone();
    }

    /** The root POA. */
    public POA default_POA(Servant self) {
        return root;
    }

    /** Whether <code>repId</code> is one of the servant's interfaces or CORBA::Object. */
    public boolean is_a(Servant self, String repId) {
        POATie call = POACurrent.current();
        // Inside a request the servant can answer per POA and id; outside one it gets nulls and
        // must accept them.
        String[] ids = call != null && call.servant == self
            ? self._all_interfaces(call.poa, call.id) : self._all_interfaces(null, null);
        // CORBA::Object always matches; a null repId gives false.
        return Arrays.asList(ids).contains(repId) || "IDL:omg.org/CORBA/Object:1.0".equals(repId);
    }

    /** A servant exists. */
    public boolean non_existent(Servant self) {
        // Always false, because a servant reached here exists.
        return false;
    }

    /** No interface repository. */
    public org.omg.CORBA.Object get_interface_def(Servant self) {
        throw new NO_IMPLEMENT("get_interface_def not implemented", 0x4942FE06,
            CompletionStatus.COMPLETED_NO);
    }
}
