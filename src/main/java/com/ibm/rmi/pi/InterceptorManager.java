package com.ibm.rmi.pi;

import java.util.*;

import org.omg.CORBA.Any;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.GenericStub;
import com.ibm.rmi.iiop.GIOP;
import com.ibm.rmi.util.Utility;

/**
 * Runs the ORB initializers and the portable interceptors they register: client and
 * server request interceptors at their interception points, IOR interceptors when a
 * reference is made. Starting points run in registration order, ending points in reverse
 * order over the interceptors whose starting point completed.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {
    /**
     * Indexes into lists and interceptors. All three must keep this order.
     */
    static final int CLIENT = 0, SERVER = 1, IOR = 2;

    private final com.ibm.rmi.corba.ORB orb;
    /**
     * Filled by add while the initializers run. They are read at request time only through the
     * snapshots below.
     */
    private final List[] lists = { new ArrayList(), new ArrayList(), new ArrayList() };
    /**
     * Empty until initComplete, so no interceptor runs before initialization ends.
     */
    private final Interceptor[][] interceptors = new Interceptor[3][0];
    private final ORBInitInfoImpl initInfo;
    private CurrentImpl current;
    private int slotCount;
    /** Client requests between send_request and their reply, by request stream. */
    private final Map pending = new WeakHashMap();

    /** Creates the ORB's interceptor manager. */
    public InterceptorManager(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
        initInfo = new ORBInitInfoImpl(orb, this);
    }

    /** Loads the ORBInitializer classes named and calls pre_init; returns those that did not fail. */
    public List runPreInit(List classNames) {
        List inits = new ArrayList();
        for (int i = 0; i < classNames.size(); i++) {
            try {
                // A class that fails to load, construct or pre_init is logged and left out, so its
                // post_init never runs. Interceptors it added before failing stay registered.
                Class c = Utility.loadClass((String) classNames.get(i));
                ORBInitializer init = (ORBInitializer) c.getDeclaredConstructor().newInstance();
                init.pre_init(initInfo);
                inits.add(init);
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runPreInit:1", e);
            }
        }
        return inits;
    }

    /** Calls post_init of the initializers; one that fails is skipped. */
    public void runPostInit(List inits) {
        for (int i = 0; i < inits.size(); i++) {
            try {
                ((ORBInitializer) inits.get(i)).post_init(initInfo);
            } catch (RuntimeException e) {
                // Only RuntimeException is caught. An Error from post_init stops the remaining
                // initializers.
                ORBRas.orbTrcLogger.exception(4104L, this, "runPostInit:1", e);
            }
        }
    }

    /** Ends initialization: the interceptor lists and the slot count are fixed. */
    public void initComplete(CurrentImpl current) {
        this.current = current;
        // The slot count is final here, because allocate_slot_id raises OBJECT_NOT_EXIST once
        // initInfo is complete.
        current.setSlotCount(slotCount);
        // Completing first means no add can come after the snapshot below is taken.
        initInfo.complete();
        for (int k = 0; k < 3; k++)
            interceptors[k] = (Interceptor[]) lists[k].toArray(new Interceptor[0]);
    }

    /** Adds an interceptor; a second one of the same non-empty name is refused. */
    synchronized void add(int kind, Interceptor i) throws DuplicateName {
        String name = i.name();
        // An empty name may be shared by any number of interceptors. Only non-empty names must be
        // unique within one kind.
        for (int j = 0; name.length() > 0 && j < lists[kind].size(); j++)
            if (name.equals(((Interceptor) lists[kind].get(j)).name()))
                throw new DuplicateName(name);
        lists[kind].add(i);
    }

    /** Allocates a PICurrent slot. */
    synchronized int allocateSlot() { return slotCount++; }

    /** Tells whether server request interceptors are registered. */
    public boolean haveServerInterceptors() { return interceptors[SERVER].length > 0; }

    /** Binds a request's slot table (ServerRequestInfoImpl.getRequestCurrent) to the thread. */
    public void setThreadCurrent(Object slots) { current.setSlots((Any[]) slots); }

    /** Runs receive_request_service_contexts; an exception raised is kept in the request. */
    public void receiveRequestServiceContexts(com.ibm.rmi.iiop.ServerRequestImpl req) {
        if (!haveServerInterceptors())
            return;
        // Each request gets a fresh table of slotCount empty slots. The serving thread's PICurrent
        // is not copied.
        ServerRequestInfoImpl info = new ServerRequestInfoImpl(orb, req, new Any[slotCount]);
        req.setServerRequestInfo(info);
        Interceptor[] list = interceptors[SERVER];
        try {
            // started counts the interceptors whose starting point returned. If the third raises,
            // started is 2, and only the first two get an ending point.
            for (; info.started < list.length; info.started++)
                ((ServerRequestInterceptor) list[info.started]).receive_request_service_contexts(info);
        } catch (ForwardRequest f) {
            // The request is not stopped here. The exception is stored for the ORB to act on, and
            // the checked ForwardRequest is wrapped to fit.
            req.setInterceptorException(new ForwardRequestWrapper(f));
        } catch (RuntimeException e) {
            req.setInterceptorException(e);
        }
    }

    /** Runs receive_request once the servant is known; a ForwardRequest is thrown wrapped. */
    public void iterateReceiveRequest(ServerRequestInfoImpl info) {
        // Only interceptors that completed receive_request_service_contexts get receive_request. A
        // SystemException passes through unwrapped, and the later interceptors are skipped.
        for (int i = 0; i < info.started; i++) {
            try {
                ((ServerRequestInterceptor) interceptors[SERVER][i]).receive_request(info);
            } catch (ForwardRequest f) {
                throw new ForwardRequestWrapper(f);
            }
        }
    }

    /** Runs the server ending points; returns the response, or the exception or forward raised. */
    public ServerResponse sendReply(com.ibm.rmi.iiop.ServerRequestImpl req, ServerResponse resp) {
        ServerRequestInfoImpl info = req.getServerRequestInfo();
        if (info == null)
            return resp;
        // The exception and forward come from setSendingException and setForwardReference. The
        // status comes from the GIOP reply.
        info.setReply(RequestInfoImpl.fromGIOP(resp.getReplyStatus()), info.exception, info.forward);
        boolean raised = endPoints(info, false);
        // Unbinds the request's table, so the thread's next use of PICurrent starts with a fresh
        // one.
        current.setSlots(null);
        if (!raised)
            return req.withLateContexts(resp);
        // An ending point that raised replaces the reply: a system exception reply, or a location
        // forward to the reference it gave.
        if (info.replyStatus == SYSTEM_EXCEPTION.value)
            return req.createSystemExceptionResponse((SystemException) info.exception);
        return req.createLocationForward(orb.objectToIOR((org.omg.CORBA.Object) info.forward));
    }

    /**
     * Runs send_request with a copy of the thread's PICurrent (not for a local target under
     * NoLocalInterceptors) and adds the contexts set to contexts; a system exception raised is
     * thrown, a ForwardRequest forwards d and returns false: the request must start over.
     */
    public boolean sendRequest(ClientDelegate d, String operation, IIOPOutputStream out, List contexts) {
        Interceptor[] list = interceptors[CLIENT];
        // A colocated call (servant present) skips the interceptors only when NoLocalInterceptors
        // is set.
        if (list.length == 0 || (d.getServant() != null && orb.noLocalInterceptors()))
            return true;
        org.omg.CORBA.Object target = new GenericStub(d.marshal().getTypeId(), d);
        // After a forward the delegate's IOR differs from the one marshalled, and a second object
        // is made for it. Otherwise one object serves as both targets.
        ClientRequestInfoImpl info = new ClientRequestInfoImpl(orb, out.getRequestId(), operation,
                out.isResponseExpected(), target,
                d.getIOR() == d.marshal() ? target : orb.IORToObject(d.getIOR()), current.copySlots());
        try {
            for (; info.started < list.length; info.started++)
                ((ClientRequestInterceptor) list[info.started]).send_request(info);
            // Contexts are handed over only after every send_request has returned. A raise adds
            // none.
            info.addRequestContexts(contexts);
            synchronized (pending) {
                // The map is weak, so an entry whose stream is dropped without a reply does not
                // stay. It is locked because replies can arrive on other threads.
                pending.put(out, info);
            }
            return true;
        } catch (ForwardRequest f) {
            info.setReply(LOCATION_FORWARD.value, null, f.forward);
        } catch (SystemException e) {
            info.setReply(SYSTEM_EXCEPTION.value, e, null);
        }
        // Only interceptors that completed send_request get receive_exception or receive_other,
        // and these may change the outcome again.
        endPoints(info, true);
        try {
            // A system exception leaves this method. A forward is caught below, and false makes
            // the caller resend to the new IOR.
            raise(d, info);
        } catch (RemarshalException r) {
            // forwarded: the request starts over
        }
        return false;
    }

    /**
     * Runs the client ending points for the reply of a request sendRequest started (in stays
     * where it was); what an interceptor raises is thrown, a ForwardRequest as a forward.
     * A oneway (in null) has no reply: it ends at receive_other with SUCCESSFUL.
     */
    public void receiveReply(ClientDelegate d, OutputStream out, int giopStatus, CDRInputStream in,
            List contexts) throws RemarshalException {
        ClientRequestInfoImpl info;
        synchronized (pending) {
            // Removing the entry ensures each request's ending points run only once.
            info = (ClientRequestInfoImpl) pending.remove(out);
        }
        // Requests that sendRequest skipped, or already ended itself, have no entry.
        if (info == null)
            return;
        if (in == null) {
            info.setReply(SUCCESSFUL.value, null, null);
            info.point = RequestInfoImpl.OTHER;
        } else {
            RequestInfoImpl.addAll(info.replyContexts, contexts);
            // The exception id or forward IOR is read only to fill the info. Resetting the
            // position lets the caller read the reply body from where it was.
            int pos = in.getPosition();
            SystemException se = null;
            Object fwd = null;
            if (giopStatus == GIOP.USER_EXCEPTION) {
                info.setExceptionId(in.read_string());
            } else if (giopStatus == GIOP.SYSTEM_EXCEPTION) {
                se = Utility.readSystemException(in);
                info.setExceptionId(Utility.systemExceptionId(se));
            } else if (giopStatus == GIOP.LOCATION_FORWARD || giopStatus == GIOP.LOCATION_FORWARD_PERM) {
                fwd = new com.ibm.rmi.IOR(orb, in);
            }
            in.setPosition(pos);
            info.setReply(RequestInfoImpl.fromGIOP(giopStatus), se, fwd);
        }
        // If no ending point raised, the reply goes on as received.
        if (endPoints(info, true))
            raise(d, info);
    }

    /** Throws the system exception raised, or forwards d and throws RemarshalException. */
    private void raise(ClientDelegate d, RequestInfoImpl info) throws RemarshalException {
        // endPoints records only a system exception or a forward, so any other status here is a
        // forward.
        if (info.replyStatus == SYSTEM_EXCEPTION.value)
            throw (SystemException) info.exception;
        d.setForwardIOR(orb.objectToIOR((org.omg.CORBA.Object) info.forward));
        throw new RemarshalException();
    }

    /** Runs the ending points in reverse order; returns true if one raised (the info holds it). */
    private boolean endPoints(RequestInfoImpl info, boolean client) {
        Interceptor[] list = interceptors[client ? CLIENT : SERVER];
        boolean raised = false;
        // Runs in reverse from started - 1. For example, started 3 runs interceptors 2, 1, 0.
        for (int i = info.started - 1; i >= 0; i--) {
            try {
                if (client) {
                    ClientRequestInterceptor c = (ClientRequestInterceptor) list[i];
                    ClientRequestInfoImpl ci = (ClientRequestInfoImpl) info;
                    if (info.point == RequestInfoImpl.REPLY) c.receive_reply(ci);
                    else if (info.point == RequestInfoImpl.EXCEPTION) c.receive_exception(ci);
                    else c.receive_other(ci);
                } else {
                    ServerRequestInterceptor s = (ServerRequestInterceptor) list[i];
                    ServerRequestInfoImpl si = (ServerRequestInfoImpl) info;
                    if (info.point == RequestInfoImpl.REPLY) s.send_reply(si);
                    else if (info.point == RequestInfoImpl.EXCEPTION) s.send_exception(si);
                    else s.send_other(si);
                }
            } catch (ForwardRequest f) {
                // setReply also moves the point, so the remaining interceptors see the new outcome
                // at receive_exception or receive_other. The last raise wins.
                info.setReply(LOCATION_FORWARD.value, null, f.forward);
                raised = true;
            } catch (SystemException e) {
                info.setReply(SYSTEM_EXCEPTION.value, e, null);
                raised = true;
            }
        }
        return raised;
    }

    /** Runs establish_components for a reference's IIOP profile (from IIOP 1.1 on). */
    public void establishComponents(com.ibm.rmi.IIOPProfile profile) {
        Interceptor[] list = interceptors[IOR];
        // An IIOP 1.0 profile has no tagged components, so IOR interceptors are not run for it.
        if (list.length == 0 || profile.getGIOPMinor() == 0)
            return;
        IORInfoImpl info = new IORInfoImpl(profile);
        for (int i = 0; i < list.length; i++) {
            try {
                ((IORInterceptor) list[i]).establish_components(info);
            } catch (RuntimeException e) {
                // A failing interceptor is logged and skipped. The others still run, and the
                // reference is still made.
                ORBRas.orbTrcLogger.exception(4104L, this, "establishComponents:1", e);
            }
        }
    }
}
