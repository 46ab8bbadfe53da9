package com.ibm.rmi.pi;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.NVList;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableServer.Servant;

/**
 * The ServerRequestInfo of one received request. Its slot table is the request's
 * PICurrent, bound to the thread that serves it.
 */
public class ServerRequestInfoImpl extends RequestInfoImpl implements ServerRequestInfo {
    private final com.ibm.rmi.iiop.ServerRequestImpl request;
    private final byte[] objectKey;
    private Object target;
    private Any dsiException;

    ServerRequestInfoImpl(org.omg.CORBA.ORB orb, com.ibm.rmi.iiop.ServerRequestImpl request, Any[] slots) {
        super(orb, request.getRequestId(), request.getOperationName(), request.isResponseExpected(), slots);
        this.request = request;
        // The key is read once. object_id and adapter_id return clones, so callers cannot alter
        // it.
        objectKey = request.getObjectKeyObject().getBytes();
        // The request's service contexts are copied here. Any added to the request later are not
        // seen.
        addAll(requestContexts, request.getServiceContexts());
    }

    /** Returns the request's slot table (what the ORB binds to the serving thread). */
    public Object getRequestCurrent() { return slots; }

    /** Sets the servant the request goes to. */
    public void setTarget(Object servant) {
        target = servant;
        // Moves to INTERMEDIATE, which makes target_is_a and target_most_derived_interface valid.
        point = INTERMEDIATE;
    }

    /** Records the DSI parameters read. */
    public void setDSIArguments(NVList list) { dsiArguments = list; }

    /** Records the DSI result or exception set by the servant. */
    public void setDSIResult(Any result, Any exception) {
        this.result = result;
        dsiException = exception;
    }

    /** Records the system exception the reply being made carries. */
    public void setSendingException(Exception e) { exception = e; }

    /** Records the forward reference (a CORBA.iiop.IOR) of the reply being made. */
    public void setForwardReference(Object ior) { forward = ior; }

    /** Returns the exception being sent, at send_exception. */
    public Any sending_exception() {
        check(point == EXCEPTION, "sending_exception");
        // An exception set by a DSI servant takes precedence. Otherwise one is built from the
        // recorded exception, and the given id is used only when that is not a system exception.
        return dsiException != null ? dsiException : exceptionAny(exception, "IDL:omg.org/CORBA/UNKNOWN:1.0");
    }

    /** Returns the object key of the target. */
    public byte[] object_id() { return objectKey.clone(); }

    /** Returns the object key of the target (no adapter id is kept apart). */
    public byte[] adapter_id() { return objectKey.clone(); }

    /** Returns the server id. */
    public String server_id() { return ""; }

    /** Returns the ORB id. */
    public String orb_id() { return ""; }

    /** Returns the adapter name. */
    public String[] adapter_name() { return new String[0]; }

    /** Returns the most derived interface of the target, once it is known. */
    public String target_most_derived_interface() {
        check(target != null, "target_most_derived_interface");
        String[] ids = ids();
        // The first repository id is taken as the most derived. A target with no ids gives an
        // empty string.
        return ids.length == 0 ? "" : ids[0];
    }

    /** No server policies are known. */
    public Policy get_server_policy(int type) {
        // No server policy is tracked, so every type raises INV_POLICY.
        throw new INV_POLICY("no server policy " + type, 2 | OMGVMCID.value, CompletionStatus.COMPLETED_NO);
    }

    /** Sets a slot of the request's table. */
    public void set_slot(int id, Any data) throws InvalidSlot {
        CurrentImpl.setSlot(slots, id, data);
    }

    /** Tells whether the target is of the repository id, once the target is known. */
    public boolean target_is_a(String id) {
        check(target != null, "target_is_a");
        return java.util.Arrays.asList(ids()).contains(id);
    }

    /** Adds a service context to the reply (sent when added before the reply is made). */
    public void add_reply_service_context(ServiceContext sc, boolean replace) {
        // With replace false, a duplicate id raises BAD_INV_ORDER before anything reaches the
        // request.
        if (add(replyContexts, sc, replace))
            request.addReplyServiceContext(new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data));
    }

    private String[] ids() {
        // A servant answers from the object key, and a stub from its own ids. Any other target has
        // no ids.
        if (target instanceof Servant)
            return ((Servant) target)._all_interfaces(null, objectKey);
        if (target instanceof ObjectImpl)
            return ((ObjectImpl) target)._ids();
        return new String[0];
    }
}
