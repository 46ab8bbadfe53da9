package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOP;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TIMEOUT;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The client side of GIOP: builds requests to the delegate's (possibly forwarded) IOR, sends
 * them on the cached connection to its host:port and reads their replies. The GIOP version is
 * the lower of the profile's and MaxGIOPMinor. A LOCATION_FORWARD reply makes the delegate use
 * the new IOR and the request be marshalled again; so does NEEDS_ADDRESSING_MODE (with the
 * addressing asked for) and a COMM_FAILURE or TRANSIENT that left the request not done, up
 * to requestRetriesCount times, requestRetriesDelay milliseconds apart.
 */
public class ClientGIOP {

    private final com.ibm.CORBA.iiop.ORB orb;
    /**
     * Keyed weakly by delegate, so an entry goes once its delegate is unreachable. The value is
     * the IOR last answered OBJECT_HERE, and the map is synchronized because many threads send
     * requests.
     */
    private final Map located = java.util.Collections.synchronizedMap(new WeakHashMap());
    /**
     * A per-thread retry count in a one-element array, so it can grow in place. It survives
     * RemarshalException and is removed on success, on oneway and when giving up.
     */
    private final ThreadLocal<int[]> retries = ThreadLocal.withInitial(() -> new int[1]);

    /** Creates the client GIOP of an ORB. */
    public ClientGIOP(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /**
     * Starts a request to the delegate's (possibly forwarded) IOR: connects, writes the
     * request header with the service contexts, and returns the stream for the arguments.
     */
    public OutputStream request(ClientDelegate d, String operation, boolean responseExpected) {
        // Each pass rereads the IOR, so a forward or a new addressing mode from the previous pass
        // takes effect.
        while (true) {
            com.ibm.CORBA.iiop.IOR ior = d.getIOR();
            Profile p = ior.getProfile();
            // For example a 1.2 profile with MaxGIOPMinor 1 gives GIOP 1.1.
            int minor = Math.min(p.getGIOPMinor(), orb.getMaxGIOPMinor());
            Connection c = connect(p);
            // A LocateRequest is sent only when the IOR differs by identity from the one last
            // located, so a forward makes the next request locate again.
            if (orb.getLocateRequest() && located.get(d) != ior && !locate(d, ior, c, minor)) {
                continue;
            }
            boolean chosen = c.negotiateCodeSets(p.getCodeSetComponentInfo());
            IIOPOutputStream out = c.newMessage(GIOP.REQUEST, minor, c.newRequestId());
            out.setResponseExpected(responseExpected);
            List contexts = new ArrayList();
            // Contexts are added on the connection's turn, or when negotiateCodeSets returned
            // true.
            if (c.takeContextsTurn() || chosen) {
                c.addContexts(contexts);
            }
            // When the interceptors refuse, the stream just built is dropped and the loop starts
            // again.
            if (!((com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager()).sendRequest(d, operation, out, contexts)) {
                continue;
            }
            // GIOP 1.0 and 1.1 put service contexts before the request id; 1.2 puts them after the
            // operation.
            if (minor < 2) {
                GIOP.writeServiceContexts(out, contexts);
            }
            out.write_ulong(out.getRequestId());
            // Response flags: 0 for oneway, 1 for 1.0/1.1 with a response, 3 for 1.2 with a
            // response.
            out.write_octet((byte) (!responseExpected ? 0 : minor < 2 ? 1 : 3));
            // GIOP 1.1 and 1.2 follow the flag with 3 reserved octets; 1.0 has none.
            if (minor > 0) {
                out.write_octet_array(new byte[3], 0, 3);
            }
            writeTarget(out, ior, c, minor);
            out.write_string(operation);
            if (minor < 2) {
                // The empty requesting principal of GIOP 1.0 and 1.1.
                GIOP.writeOctets(out, new byte[0]);
            } else {
                GIOP.writeServiceContexts(out, contexts);
                // The 1.2 body starts aligned after the service contexts.
                GIOP.alignBody(out);
            }
            return out;
        }
    }

    private void writeTarget(OutputStream out, com.ibm.CORBA.iiop.IOR ior, Connection c, int minor) {
        // Only 1.2 uses the disposition. A negative one means the connection has none yet, so the
        // ORB's default applies.
        short d = c.getAddressingDisposition();
        if (minor < 2) {
            GIOP.writeOctets(out, ior.getProfile().getObjectKeyObject().getBytes());
        } else {
            GIOP.writeTarget(out, ior, d >= 0 ? d : orb.getAddressingDisposition());
        }
    }

    private Connection connect(Profile p) {
        // Up to requestRetriesCount + 1 attempts. For example a count of 2 gives three attempts
        // and two pauses. Only SystemException is retried.
        for (int attempt = 0; ; attempt++) {
            try {
                return orb.getTransportManager().getConnection(p.getHost(), p.getPort());
            } catch (SystemException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "connect:122", e);
                if (attempt >= orb.getRequestRetriesCount()) {
                    throw e;
                }
                pause();
            }
        }
    }

    private void pause() {
        try {
            // An interrupt ends the pause early and is only traced; the retry still goes ahead.
            Thread.sleep(orb.getRequestRetriesDelay());
        } catch (InterruptedException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "pause:130", e);
        }
    }

    /**
     * Sends a LocateRequest (enableLocateRequest) and waits LocateRequestTimeout for the
     * answer (none: the request goes anyway). Returns false to start over (forwarded).
     */
    private boolean locate(ClientDelegate d, com.ibm.CORBA.iiop.IOR ior, Connection c, int minor) {
        IIOPOutputStream out = c.newMessage(GIOP.LOCATE_REQUEST, minor, c.newRequestId());
        out.write_ulong(out.getRequestId());
        writeTarget(out, ior, c, minor);
        // The reply slot is registered before sending, so a fast reply is not lost.
        Connection.Reply r = c.expect(out.getRequestId());
        c.send(out);
        // On timeout the request goes out unlocated and located is not updated, so the next
        // request locates again.
        if (!r.await(orb.getLocateRequestTimeout())) {
            c.cancel(out.getRequestId(), minor);
            return true;
        }
        CDRInputStream in = r.getStream();
        switch (r.getStatus()) {
        case GIOP.OBJECT_HERE:
            // Only OBJECT_HERE is remembered.
            located.put(d, ior);
            return true;
        case GIOP.OBJECT_FORWARD:
        case GIOP.OBJECT_FORWARD_PERM:
            d.setForwardIOR(new IOR(orb, in));
            return false;
        case GIOP.LOC_SYSTEM_EXCEPTION:
            throw com.ibm.rmi.util.Utility.readSystemException(in);
        case GIOP.LOC_NEEDS_ADDRESSING_MODE:
            // The disposition is kept on the connection; returning false rebuilds the request with
            // it.
            c.setAddressingDisposition(in.read_short());
            return false;
        default:
            throw new OBJECT_NOT_EXIST("LocateReply UNKNOWN_OBJECT", 0x4942F220, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Sends a request and waits RequestTimeout for its reply (then TIMEOUT, and the request
     * is cancelled). Returns the reply positioned at the results, or null for oneway;
     * RemarshalException when the request must be marshalled again (forward, retry).
     */
    public InputStream invoke(ClientDelegate d, OutputStream out)
        throws ApplicationException, RemarshalException {
        IIOPOutputStream o = (IIOPOutputStream) out;
        Connection c = o.getConnection();
        try {
            // Registered before send, as in locate. A oneway request has no reply slot.
            Connection.Reply r = o.isResponseExpected() ? c.expect(o.getRequestId()) : null;
            c.send(o);
            if (r == null) {
                retries.remove();
                ((com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager()).receiveReply(d, o, 0, null, null);
                return null;
            }
            if (!r.await(orb.getRequestTimeout())) {
                // TIMEOUT is COMPLETED_MAYBE, so the catch below never retries it.
                c.cancel(o.getRequestId(), o.getGIOPMinor());
                throw new TIMEOUT("no reply within " + orb.getRequestTimeout() + " ms", 0x4942F221,
                                  CompletionStatus.COMPLETED_MAYBE);
            }
            CDRInputStream in = r.getStream();
            ((com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager()).receiveReply(d, o, r.getStatus(), in, r.getContexts());
            switch (r.getStatus()) {
            case GIOP.NO_EXCEPTION:
                retries.remove();
                return in;
            case GIOP.USER_EXCEPTION:
                retries.remove();
                // The id is peeked and the position restored, so the ApplicationException's stream
                // starts at the id.
                int pos = in.getPosition();
                String id = in.read_string();
                in.setPosition(pos);
                throw new ApplicationException(id, in);
            case GIOP.SYSTEM_EXCEPTION:
                throw com.ibm.rmi.util.Utility.readSystemException(in);
            case GIOP.LOCATION_FORWARD:
            case GIOP.LOCATION_FORWARD_PERM:
                d.setForwardIOR(new IOR(orb, in));
                throw new RemarshalException();
            case GIOP.NEEDS_ADDRESSING_MODE:
                c.setAddressingDisposition(in.read_short());
                throw new RemarshalException();
            default:
                throw new COMM_FAILURE("bad reply status " + r.getStatus(), 0x4942F222,
                                       CompletionStatus.COMPLETED_MAYBE);
            }
        } catch (SystemException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "invoke:238", e);
            // Retried only when the request surely did not run, whether the failure came from send
            // or from a SYSTEM_EXCEPTION reply.
            if ((e instanceof COMM_FAILURE || e instanceof TRANSIENT)
                && e.completed == CompletionStatus.COMPLETED_NO) {
                // Post-increment: a count of 2 allows two remarshals, and the third failure is
                // thrown.
                if (retries.get()[0]++ < orb.getRequestRetriesCount()) {
                    pause();
                    throw new RemarshalException();
                }
            }
            retries.remove();
            throw e;
        }
    }
}
