package com.ibm.rmi.pi;

import java.util.List;

import org.omg.CORBA.*;
import org.omg.IOP.*;
import org.omg.PortableInterceptor.ClientRequestInfo;

/**
 * The ClientRequestInfo of one outgoing request. Its slot table is a copy of the calling
 * thread's PICurrent taken when the request starts.
 */
public class ClientRequestInfoImpl extends RequestInfoImpl implements ClientRequestInfo {
    private final org.omg.CORBA.Object target;
    private final org.omg.CORBA.Object effectiveTarget;
    private String exceptionId;

    ClientRequestInfoImpl(org.omg.CORBA.ORB orb, int requestId, String operation,
                          boolean responseExpected, org.omg.CORBA.Object target,
                          org.omg.CORBA.Object effectiveTarget, Any[] slots) {
        super(orb, requestId, operation, responseExpected, slots);
        this.target = target;
        this.effectiveTarget = effectiveTarget;
    }

    /** Returns the object the client called. */
    public org.omg.CORBA.Object target() { return target; }

    /** Returns the object the request goes to (after forwards). */
    public org.omg.CORBA.Object effective_target() { return effectiveTarget; }

    /** Not available: the profile is the transport's. */
    public TaggedProfile effective_profile() { throw unavailable("effective_profile"); }

    /** Returns the exception received, at receive_exception. */
    public Any received_exception() {
        // Allowed only at the exception point. Before setExceptionId is called the id is null.
        check(point == EXCEPTION, "received_exception");
        return exceptionAny(exception, exceptionId);
    }

    /** Returns the repository id of the exception received, at receive_exception. */
    public String received_exception_id() {
        check(point == EXCEPTION, "received_exception_id");
        return exceptionId;
    }

    /** Not available: the components are the transport's. */
    public TaggedComponent get_effective_component(int id) { throw unavailable("get_effective_component"); }

    /** Not available: the components are the transport's. */
    public TaggedComponent[] get_effective_components(int id) { throw unavailable("get_effective_components"); }

    /** No request policies are known. */
    public Policy get_request_policy(int type) {
        // The minor code is 1 ORed with the OMG vendor minor code id.
        throw new INV_POLICY("no request policy " + type, 1 | OMGVMCID.value, CompletionStatus.COMPLETED_NO);
    }

    /** Adds a service context to the request, at send_request. */
    public void add_request_service_context(ServiceContext sc, boolean replace) {
        // Allowed only at the start point, that is, before the request is sent.
        check(point == START, "add_request_service_context");
        // replace is passed through, and it decides whether an existing context with the same id
        // is overwritten.
        add(requestContexts, sc, replace);
    }

    /** Adds the service contexts the interceptors added to the request header's list. */
    void addRequestContexts(List contexts) {
        // Each context is copied into a com.ibm.rmi.ServiceContext with the same id and data, and
        // appended after the entries already in the list.
        for (ServiceContext sc : requestContexts)
            contexts.add(new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data));
    }

    /** Records the repository id of a received exception. */
    void setExceptionId(String id) { exceptionId = id; }
}
