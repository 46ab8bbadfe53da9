package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.RequestImpl;
import com.ibm.rmi.corba.ServantObjectImpl;

import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The delegate of a stub over IIOP. Calls go through the ORB's ClientGIOP to the forwarded
 * reference if there is one, else to the original. An exported servant's delegate also counts
 * the requests in progress and is detached by unexport.
 */
public class ClientDelegate extends com.ibm.rmi.corba.ClientSubcontract {

    private ORB orb;
    private com.ibm.rmi.IOR ior;
    /**
     * Volatile because getIOR reads it without the lock.
     */
    private volatile IOR forward;
    private Object servant;
    private ServantObjectImpl servantObject;
    private int requests;
    private boolean unexported;

    /** Binds ORB, IOR, servant. */
    public void setOrb(ORB orb, com.ibm.rmi.IOR ior, Object servant, ServerDelegate server) {
        this.orb = orb;
        this.ior = ior;
        setServant(servant, server);
    }

    /** Binds the delegate to a (new) servant, or null, exported under the same key. */
    public synchronized void setServant(Object servant, ServerDelegate server) {
        this.servant = servant;
        // Each binding gets a new ServantObjectImpl.
        servantObject = servant == null ? null : new ServantObjectImpl(servant);
        // Rebinding clears unexported, so requests are counted again.
        unexported = false;
    }

    /** The original IOR. */
    public IOR marshal() {
        // This gives the original reference, never the forward; is_equivalent, hash and toString
        // rely on that split.
        return ior;
    }

    /** @return the reference calls go to: the forwarded one if any, else the original */
    public IOR getIOR() {
        // Read once, so the null check and the return see the same reference.
        IOR f = forward;
        return f != null ? f : ior;
    }

    /** Sends calls to that reference; null goes back to the original. */
    public void setForwardIOR(IOR fwd) {
        forward = fwd;
    }

    /** Detaches the servant. */
    public synchronized void unexport() {
        unexported = true;
        if (servant instanceof ObjectImpl) {
            ((ObjectImpl) servant)._set_delegate(orb.getDisconnectedDelegate());
        }
    }

    /** The servant object. */
    public synchronized ServantObjectImpl getServant() {
        return servantObject;
    }

    /** Counts a call, or -1. */
    public synchronized int incrementRequestCounter() {
        // After unexport no further request is counted. The counter is not reset.
        return unexported ? -1 : ++requests;
    }

    /** Uncounts a call. */
    public synchronized void decrementRequestCounter(ServantObjectImpl so) {
        requests--;
    }

    /** The ORB. */
    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    /** Not implemented. */
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT("get_interface_def not implemented", 1229128449, CompletionStatus.COMPLETED_NO);
    }

    /** Returns self. */
    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    /** Does nothing. */
    public void release(org.omg.CORBA.Object self) {
    }

    /** Tells if a repId. */
    public boolean is_a(org.omg.CORBA.Object self, String repId) {
        // The target's type id and the CORBA Object id are true without a call.
        if (repId.equals(getIOR().getTypeId()) || repId.equals("IDL:omg.org/CORBA/Object:1.0")) {
            return true;
        }
        // A local ObjectImpl servant answers from _ids without a remote call.
        Object s = servant;
        return s instanceof ObjectImpl ? Arrays.asList(((ObjectImpl) s)._ids()).contains(repId)
            : call(self, "_is_a", repId);
    }

    /** Asks; true if gone. */
    public boolean non_existent(org.omg.CORBA.Object self) {
        try {
            return call(self, "_non_existent", null);
        } catch (OBJECT_NOT_EXIST e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "non_existent:1", e);
            return true;
        }
    }

    /** Sends a special operation that answers a boolean, again on a RemarshalException. */
    private boolean call(org.omg.CORBA.Object self, String op, String arg) {
        // Each RemarshalException (e.g. after a forward) sends the request again from the start.
        while (true) {
            InputStream in = null;
            try {
                OutputStream out = request(self, op, true);
                if (arg != null) {
                    out.write_string(arg);
                }
                in = invoke(self, out);
                return in.read_boolean();
            } catch (RemarshalException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "call:1", e);
            } catch (ApplicationException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "call:2", e);
                // A user exception is unexpected here and may follow server work, hence
                // COMPLETED_MAYBE.
                throw new UNKNOWN("Unexpected user exception " + e.getId(), 1229128450, CompletionStatus.COMPLETED_MAYBE);
            } finally {
                // Runs after every attempt, with in null if no reply arrived.
                releaseReply(self, in);
            }
        }
    }

    /** Compares the IORs. */
    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object rhs) {
        if (self == rhs) {
            return true;
        }
        try {
            // If rhs is not an ObjectImpl, the ClassCastException is caught and the answer is
            // false.
            Object d = ((ObjectImpl) rhs)._get_delegate();
            return d instanceof ClientSubcontract
                && ((ClientSubcontract) d).marshal().stringify().equals(ior.stringify());
        } catch (RuntimeException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "is_equivalent:1", e);
            return false;
        }
    }

    /** IOR hash in 0..max. */
    public int hash(org.omg.CORBA.Object self, int max) {
        // The hash and max are taken as unsigned, and the result lies in 0..max. Example: hashCode
        // -1 with max Integer.MAX_VALUE gives 4294967295 % 2^31 = 2147483647.
        return (int) ((ior.stringify().hashCode() & 0xffffffffL) % ((max & 0xffffffffL) + 1));
    }

    /** Answers is_equivalent for an object. */
    public boolean equals(org.omg.CORBA.Object self, Object obj) {
        return obj instanceof org.omg.CORBA.Object && is_equivalent(self, (org.omg.CORBA.Object) obj);
    }

    /** Hashes the IOR. */
    public int hashCode(org.omg.CORBA.Object self) {
        // Matches equals, since both use the stringified original IOR.
        return hash(self, Integer.MAX_VALUE);
    }

    /** The stub class and IOR. */
    public String toString(org.omg.CORBA.Object self) {
        // Shows the reference calls go to, which may be the forward.
        return self.getClass().getName() + ":" + getIOR().stringify();
    }

    /** Starts a request. */
    public OutputStream request(org.omg.CORBA.Object self, String op, boolean responseExpected) {
        return orb.getClientGIOP().request(this, op, responseExpected);
    }

    /** Sends; gets reply. */
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream out)
            throws ApplicationException, RemarshalException {
        return orb.getClientGIOP().invoke(this, out);
    }

    /** Releases the reply (nothing to do). */
    public void releaseReply(org.omg.CORBA.Object self, InputStream in) {
    }

    /** A DII request. */
    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String op) {
        // Starts with no arguments and a result with an empty name, a new any and flags 0.
        return create_request(self, null, op, orb.create_list(0), orb.create_named_value("", orb.create_any(), 0));
    }

    /** A DII request. */
    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
            org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result) {
        return create_request(self, ctx, op, args, result, orb.create_exception_list(), orb.create_context_list());
    }

    /** A DII request. */
    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
            org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result, org.omg.CORBA.ExceptionList exc,
            org.omg.CORBA.ContextList ctxs) {
        return new RequestImpl(orb, self, ctx, op, args, result, exc, ctxs);
    }
}
