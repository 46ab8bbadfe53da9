package com.ibm.rmi.corba;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.OutputStream;

import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

/**
 * The ServerRequest a DynamicImplementation servant gets: arguments() reads the IN and INOUT
 * parameters from the request stream, set_result / set_exception record the answer, and
 * ServerDelegate.dispatchDynamic sends it (checkResultCalled, marshalReplyParams).
 */
public class ServerRequestImpl extends ServerRequest {
    private final com.ibm.rmi.iiop.ServerRequestImpl request;
    private final InterceptorManager manager;
    private final ServerRequestInfoImpl info;
    private final Object servant;
    private NVList params;
    private Any result;
    private Any exception;

    /**
     * Wraps the IIOP request for a DSI servant; manager and info run receive_request
     * once the arguments are read (info is null without server interceptors).
     */
    public ServerRequestImpl(com.ibm.rmi.iiop.ServerRequestImpl request, com.ibm.CORBA.iiop.ORB orb,
                             InterceptorManager manager, ServerRequestInfoImpl info, Object servant) {
        this.request = request;
        this.manager = manager;
        this.info = info;
        this.servant = servant;
    }

    /** Returns the operation name. */
    public String operation() { return request.getOperationName(); }

    /** Reads the IN and INOUT parameters into the list, whose Anys carry their types; may be called once. */
    public void arguments(NVList list) {
        // params also records that arguments has run; a second call would read past the arguments
        // in the stream.
        if (params != null)
            throw new BAD_INV_ORDER("arguments called twice", 1229124378, CompletionStatus.COMPLETED_NO);
        if (exception != null)
            throw new BAD_INV_ORDER("arguments called after set_exception", 1229124379, CompletionStatus.COMPLETED_NO);
        // Assigned before reading, so a call that fails while reading still counts as made, and a
        // later call is rejected.
        params = list;
        try {
            // Only IN and INOUT values are read; OUT parameters have no value in the request.
            NVListImpl.read(list, ARG_OUT.value, request);
        } catch (Bounds e) {
            throw new MARSHAL(e.toString(), 1229124380, CompletionStatus.COMPLETED_NO);
        }
        // Interceptors run only after the arguments are in the list, so receive_request can see
        // them.
        if (info != null) {
            info.setDSIArguments(list);
            info.setTarget(servant);
            manager.iterateReceiveRequest(info);
        }
    }

    /** Records the result; arguments must have been called, and only once before. */
    public void set_result(Any any) {
        // The result may be set once, only after arguments, and never after set_exception.
        if (params == null || result != null || exception != null)
            throw new BAD_INV_ORDER("set_result out of order", 1229124381, CompletionStatus.COMPLETED_NO);
        result = any;
    }

    /** Records an exception (a user or system exception in an Any) as the answer. */
    public void set_exception(Any any) {
        // There is no order check here: set_exception may come before arguments or after
        // set_result, and it may replace an earlier exception.
        if (any == null || any.type().kind() != TCKind.tk_except)
            throw new BAD_PARAM("set_exception needs an exception Any", 1229124382, CompletionStatus.COMPLETED_NO);
        exception = any;
    }

    /** Not implemented. */
    public Context ctx() {
        throw new NO_IMPLEMENT("ctx not implemented", 1229124383, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Returns the exception set, or null for a normal reply; the servant must have called
     * arguments or set_exception.
     */
    public Any checkResultCalled() {
        // COMPLETED_MAYBE because the servant has already run when this is checked.
        if (exception == null && params == null)
            throw new BAD_INV_ORDER("DSI servant called neither arguments nor set_exception",
                    1229124384, CompletionStatus.COMPLETED_MAYBE);
        if (info != null)
            info.setDSIResult(exception == null ? result : null, exception);
        return exception;
    }

    /** Writes the result, then the OUT and INOUT parameters. */
    public void marshalReplyParams(OutputStream out) {
        // A servant that never called set_result sends no result value.
        if (result != null)
            result.write_value(out);
        try {
            NVListImpl.write(params, ARG_IN.value, out);
        } catch (Bounds e) {
            // COMPLETED_YES because the servant has finished by the time the reply is written.
            throw new MARSHAL(e.toString(), 1229124385, CompletionStatus.COMPLETED_YES);
        }
    }
}
