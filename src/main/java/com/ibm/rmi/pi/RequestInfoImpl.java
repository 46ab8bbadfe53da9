package com.ibm.rmi.pi;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.Messaging.SYNC_WITH_TRANSPORT;
import org.omg.PortableInterceptor.*;

import com.ibm.rmi.iiop.GIOP;
import com.ibm.rmi.util.Utility;

/**
 * What client and server request interceptors share: the request, its service contexts,
 * its reply status and its slots. Operations are checked against the interception point.
 */
public abstract class RequestInfoImpl extends LocalObject {
    /** Interception points; the client's and the server's share the numbers. */
    static final int START = 0, INTERMEDIATE = 1, REPLY = 2, EXCEPTION = 3, OTHER = 4;

    final org.omg.CORBA.ORB orb;
    final int requestId;
    final String operation;
    final boolean responseExpected;
    final Any[] slots;
    /**
     * Each list may hold a context id once, through add, but addAll does not check for repeats.
     */
    final List<ServiceContext> requestContexts = new ArrayList<>();
    final List<ServiceContext> replyContexts = new ArrayList<>();
    /**
     * Moves from START to INTERMEDIATE through setTarget and to an ending point through setReply.
     * The checks read it to decide which operations are valid.
     */
    int point = START;
    /** How many interceptors completed the starting point. */
    int started;
    /**
     * -1 means no reply yet. reply_status cannot return it, since point reaches REPLY or later
     * only in setReply.
     */
    short replyStatus = -1;
    Exception exception;
    /** The forward reference: an object or a CORBA.iiop.IOR. */
    java.lang.Object forward;
    NVList dsiArguments;
    Any result;

    RequestInfoImpl(org.omg.CORBA.ORB orb, int requestId, String operation,
                    boolean responseExpected, Any[] slots) {
        this.orb = orb;
        this.requestId = requestId;
        this.operation = operation;
        this.responseExpected = responseExpected;
        this.slots = slots;
    }

    /** Returns the GIOP request id. */
    public int request_id() { return requestId; }

    /** Returns the operation name. */
    public String operation() { return operation; }

    /** Returns the parameters, known for DSI requests only. */
    public Parameter[] arguments() {
        if (dsiArguments == null)
            throw unavailable("arguments");
        // DSI parameters are read from the NVList at call time, so they reflect any values the
        // servant has written.
        Parameter[] p = new Parameter[dsiArguments.count()];
        try {
            for (int i = 0; i < p.length; i++) {
                NamedValue nv = dsiArguments.item(i);
                // ARG_IN, ARG_OUT, ARG_INOUT are 1, 2, 3; PARAM_IN, PARAM_OUT, PARAM_INOUT 0, 1, 2
                p[i] = new Parameter(nv.value(), ParameterMode.from_int((nv.flags() & 3) - 1));
            }
        } catch (Bounds e) {
            throw unavailable("arguments");
        }
        return p;
    }

    /** Not available with the portable stubs. */
    public TypeCode[] exceptions() { throw unavailable("exceptions"); }

    /** Not available with the portable stubs. */
    public String[] contexts() { throw unavailable("contexts"); }

    /** Not available with the portable stubs. */
    public String[] operation_context() { throw unavailable("operation_context"); }

    /** Returns the result, known for DSI requests only, at the reply point. */
    public Any result() {
        // The point is checked before availability. Outside the reply point the result raises
        // BAD_INV_ORDER even when it is known.
        check(point == REPLY, "result");
        if (result == null)
            throw unavailable("result");
        return result;
    }

    /** Tells whether a reply is expected. */
    public boolean response_expected() { return responseExpected; }

    /** Returns the sync scope of a oneway call. */
    public short sync_scope() { return SYNC_WITH_TRANSPORT.value; }

    /** Returns the reply status, at the ending points. */
    public short reply_status() {
        check(point >= REPLY, "reply_status");
        return replyStatus;
    }

    /** Returns the forward reference, when the reply status is LOCATION_FORWARD. */
    public org.omg.CORBA.Object forward_reference() {
        check(replyStatus == LOCATION_FORWARD.value, "forward_reference");
        // The IOR is turned into an object on the first call, and the object is kept. Later calls
        // return the same object.
        if (forward instanceof com.ibm.CORBA.iiop.IOR)
            forward = ((com.ibm.rmi.corba.ORB) orb).IORToObject((com.ibm.CORBA.iiop.IOR) forward);
        return (org.omg.CORBA.Object) forward;
    }

    /** Returns a slot of the request's table. */
    public Any get_slot(int id) throws InvalidSlot {
        return CurrentImpl.getSlot(orb, slots, id);
    }

    /** Returns the request service context of the id. */
    public ServiceContext get_request_service_context(int id) {
        return find(requestContexts, id);
    }

    /** Returns the reply service context of the id, at the ending points. */
    public ServiceContext get_reply_service_context(int id) {
        check(point >= REPLY, "get_reply_service_context");
        return find(replyContexts, id);
    }

    /** Sets the reply status and the exception (or forward reference) that goes with it. */
    void setReply(short status, Exception e, java.lang.Object fwd) {
        replyStatus = status;
        exception = e;
        forward = fwd;
        // SUCCESSFUL gives REPLY. The two exception statuses give EXCEPTION. LOCATION_FORWARD and
        // TRANSPORT_RETRY give OTHER. This picks which ending point runs.
        point = status == SUCCESSFUL.value ? REPLY
              : status == SYSTEM_EXCEPTION.value || status == USER_EXCEPTION.value ? EXCEPTION : OTHER;
    }

    /** Maps a GIOP reply status to a PortableInterceptor one. */
    static short fromGIOP(int giop) {
        switch (giop) {
            case GIOP.NO_EXCEPTION: return SUCCESSFUL.value;
            case GIOP.USER_EXCEPTION: return USER_EXCEPTION.value;
            case GIOP.SYSTEM_EXCEPTION: return SYSTEM_EXCEPTION.value;
            case GIOP.LOCATION_FORWARD: case GIOP.LOCATION_FORWARD_PERM: return LOCATION_FORWARD.value;
            // Any GIOP status not listed maps to TRANSPORT_RETRY.
            default: return TRANSPORT_RETRY.value;
        }
    }

    /** Adds a service context, or replaces one of its id if replace is true (then returns false). */
    static boolean add(List<ServiceContext> list, ServiceContext sc, boolean replace) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).context_id == sc.context_id) {
                // Without replace, a second context of the same id raises BAD_INV_ORDER. With
                // replace, the one in place is overwritten, and false tells the caller nothing was
                // appended.
                if (!replace)
                    throw new BAD_INV_ORDER("service context " + sc.context_id + " already set",
                            15 | OMGVMCID.value, CompletionStatus.COMPLETED_NO);
                list.set(i, sc);
                return false;
            }
        }
        list.add(sc);
        return true;
    }

    /** Adds the transport's service contexts (com.ibm.CORBA.iiop.ServiceContext) to the list. */
    static void addAll(List<ServiceContext> list, List<com.ibm.CORBA.iiop.ServiceContext> scs) {
        // Appends without checking ids. If ids repeat, find returns the first.
        for (com.ibm.CORBA.iiop.ServiceContext sc : scs)
            list.add(new ServiceContext(sc.getId(), sc.getData()));
    }

    private static ServiceContext find(List<ServiceContext> list, int id) {
        for (ServiceContext sc : list)
            if (sc.context_id == id)
                return sc;
        // A missing id raises BAD_PARAM; null is never returned.
        throw new BAD_PARAM("no service context " + id, 26 | OMGVMCID.value, CompletionStatus.COMPLETED_NO);
    }

    /** Raises BAD_INV_ORDER when the operation is not valid at this interception point. */
    void check(boolean valid, String op) {
        if (!valid)
            throw new BAD_INV_ORDER(op + " is not valid at this interception point",
                    14 | OMGVMCID.value, CompletionStatus.COMPLETED_NO);
    }

    static NO_RESOURCES unavailable(String op) {
        return new NO_RESOURCES(op + " is not available", 1 | OMGVMCID.value, CompletionStatus.COMPLETED_NO);
    }

    /** Returns an Any holding the exception: a system exception's fields, else its id. */
    Any exceptionAny(Exception e, String id) {
        OutputStream out = orb.create_output_stream();
        StructMember[] members;
        if (e instanceof SystemException) {
            // The stream is read back with the exception TypeCode built below, so what is written
            // must match those members in order.
            Utility.writeSystemException((SystemException) e, out);
            members = new StructMember[] {
                new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null),
                new StructMember("completed", orb.create_enum_tc("IDL:omg.org/CORBA/CompletionStatus:1.0",
                    "CompletionStatus", new String[] {"COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE"}), null) };
            // A system exception carries its own id. The id passed in is used only for other
            // exceptions.
            id = Utility.systemExceptionId((SystemException) e);
        } else {
            out.write_string(id);
            members = new StructMember[0];
        }
        Any a = orb.create_any();
        // The stream made from out reads back exactly what was written above.
        a.read_value(out.create_input_stream(), orb.create_exception_tc(id, "", members));
        return a;
    }
}
