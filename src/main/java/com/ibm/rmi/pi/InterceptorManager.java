package com.ibm.rmi.pi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.GenericStub;
import com.ibm.rmi.util.Utility;

/**
 * Runs the ORB initializers and the portable interceptors they register: client and
 * server request interceptors at their interception points, IOR interceptors when a
 * reference is made. Starting points run in registration order, ending points in reverse
 * order over the interceptors whose starting point completed.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {
    static final int CLIENT = 0, SERVER = 1, IOR = 2;

    private final com.ibm.rmi.corba.ORB orb;
    private final List[] lists = { new ArrayList(), new ArrayList(), new ArrayList() };
    private final Interceptor[][] interceptors = new Interceptor[3][0];
    private final ORBInitInfoImpl initInfo;
    private CurrentImpl current;
    private int slotCount;
    /** Client requests between send_request and their reply, by request stream. */
    private final Map pending = new WeakHashMap();

    /**
     * Creates the ORB's interceptor manager.
     */
    public InterceptorManager(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
        initInfo = new ORBInitInfoImpl(orb, this);
    }

    /**
     * Loads the ORBInitializer classes named and calls their pre_init; a class that fails
     * is skipped.
     *
     * @return the initializers, for runPostInit
     */
    public List runPreInit(List classNames) {
        List inits = new ArrayList();
        for (int i = 0; i < classNames.size(); i++) {
            String name = (String) classNames.get(i);
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                Class c = Class.forName(name, true, cl != null ? cl : getClass().getClassLoader());
                ORBInitializer init = (ORBInitializer) c.getDeclaredConstructor().newInstance();
                init.pre_init(initInfo);
                inits.add(init);
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runPreInit:1", e);
            }
        }
        return inits;
    }

    /**
     * Calls post_init of the initializers; one that fails is skipped.
     */
    public void runPostInit(List inits) {
        for (int i = 0; i < inits.size(); i++) {
            try {
                ((ORBInitializer) inits.get(i)).post_init(initInfo);
            } catch (RuntimeException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runPostInit:1", e);
            }
        }
    }

    /**
     * Ends initialization: the interceptor lists and the slot count are fixed.
     */
    public void initComplete(CurrentImpl current) {
        this.current = current;
        current.setSlotCount(slotCount);
        initInfo.complete();
        for (int k = 0; k < 3; k++)
            interceptors[k] = (Interceptor[]) lists[k].toArray(new Interceptor[lists[k].size()]);
    }

    /** Adds an interceptor; a second one of the same non-empty name is refused. */
    synchronized void add(int kind, Interceptor i) throws DuplicateName {
        String name = i.name();
        for (int j = 0; name.length() > 0 && j < lists[kind].size(); j++)
            if (name.equals(((Interceptor) lists[kind].get(j)).name()))
                throw new DuplicateName(name);
        lists[kind].add(i);
    }

    /** Allocates a PICurrent slot. */
    synchronized int allocateSlot() { return slotCount++; }

    /** Tells whether server request interceptors are registered. */
    public boolean haveServerInterceptors() { return interceptors[SERVER].length > 0; }

    /** Tells whether client request interceptors are registered. */
    public boolean haveClientInterceptors() { return interceptors[CLIENT].length > 0; }

    /** Binds a request's slot table (ServerRequestInfoImpl.getRequestCurrent) to the thread. */
    public void setThreadCurrent(Object slots) { current.setSlots((Any[]) slots); }

    /**
     * Runs receive_request_service_contexts for a request that arrived and gives the request
     * its info; an exception an interceptor raises is kept for throwInterceptorException.
     */
    public void receiveRequestServiceContexts(com.ibm.rmi.iiop.ServerRequestImpl req) {
        if (!haveServerInterceptors())
            return;
        ServerRequestInfoImpl info = new ServerRequestInfoImpl(orb, req, new Any[slotCount]);
        req.setServerRequestInfo(info);
        Interceptor[] list = interceptors[SERVER];
        try {
            for (; info.started < list.length; info.started++)
                ((ServerRequestInterceptor) list[info.started]).receive_request_service_contexts(info);
        } catch (ForwardRequest f) {
            req.setInterceptorException(new ForwardRequestWrapper(f));
        } catch (RuntimeException e) {
            req.setInterceptorException(e);
        }
    }

    /**
     * Runs receive_request once the servant is known; a ForwardRequest is thrown as a
     * ForwardRequestWrapper.
     */
    public void iterateReceiveRequest(ServerRequestInfoImpl info) {
        Interceptor[] list = interceptors[SERVER];
        for (int i = 0; i < info.started; i++) {
            try {
                ((ServerRequestInterceptor) list[i]).receive_request(info);
            } catch (ForwardRequest f) {
                throw new ForwardRequestWrapper(f);
            }
        }
    }

    /**
     * Runs send_reply, send_exception or send_other for the response about to be sent.
     *
     * @return the response, or a new one when an interceptor raised a system exception or
     *         a ForwardRequest
     */
    public ServerResponse sendReply(com.ibm.rmi.iiop.ServerRequestImpl req, ServerResponse resp) {
        ServerRequestInfoImpl info = req.getServerRequestInfo();
        if (info == null)
            return resp;
        info.setReply(RequestInfoImpl.fromGIOP(resp.getReplyStatus()), info.exception, info.forward);
        Exception e = endPoints(info, false);
        current.setSlots(null);
        if (e instanceof ForwardRequest)
            return req.createLocationForward(orb.objectToIOR(((ForwardRequest) e).forward));
        if (e != null)
            return req.createSystemExceptionResponse((SystemException) e);
        return resp;
    }

    /**
     * Starts a client request: takes a copy of the thread's PICurrent, runs send_request and
     * adds the service contexts the interceptors added to contexts. A system exception an
     * interceptor raises is thrown. Nothing is done without client interceptors, or for a
     * local target when NoLocalInterceptors is set.
     *
     * @return false when an interceptor forwarded the delegate: the request must start over
     */
    public boolean sendRequest(ClientDelegate d, String operation, IIOPOutputStream out, List contexts) {
        if (!haveClientInterceptors() || (d.getServant() != null && orb.noLocalInterceptors()))
            return true;
        org.omg.CORBA.Object target = new GenericStub(d.marshal().getTypeId(), d);
        ClientRequestInfoImpl info = new ClientRequestInfoImpl(orb, out.getRequestId(), operation,
                out.isResponseExpected(), target,
                d.getIOR() == d.marshal() ? target : orb.IORToObject(d.getIOR()), current.copySlots());
        Interceptor[] list = interceptors[CLIENT];
        try {
            for (; info.started < list.length; info.started++)
                ((ClientRequestInterceptor) list[info.started]).send_request(info);
            info.addRequestContexts(contexts);
            synchronized (pending) {
                pending.put(out, info);
            }
            return true;
        } catch (ForwardRequest f) {
            info.setReply(LOCATION_FORWARD.value, null, f.forward);
        } catch (SystemException e) {
            info.setReply(SYSTEM_EXCEPTION.value, e, null);
        }
        Exception e = endPoints(info, true);
        try {
            finish(d, e != null ? e : info.exception != null ? info.exception
                    : new ForwardRequest((org.omg.CORBA.Object) info.forward));
        } catch (RemarshalException r) {
            return false;
        }
        return true;
    }

    /**
     * Runs receive_reply, receive_exception or receive_other for the reply of a request
     * started by sendRequest; the reply stream is left where it was. When an interceptor
     * raises a system exception it is thrown; a ForwardRequest forwards the delegate and
     * throws RemarshalException; else the reply is handled as usual.
     */
    public void receiveReply(ClientDelegate d, OutputStream out, int giopStatus, CDRInputStream in)
            throws RemarshalException {
        ClientRequestInfoImpl info;
        synchronized (pending) {
            info = (ClientRequestInfoImpl) pending.remove(out);
        }
        if (info == null)
            return;
        int pos = in.getPosition();
        SystemException se = null;
        Object fwd = null;
        if (giopStatus == 1) {
            info.setExceptionId(in.read_string());
        } else if (giopStatus == 2) {
            se = Utility.readSystemException(in);
            info.setExceptionId(RequestInfoImpl.systemExceptionId(se));
        } else if (giopStatus == 3 || giopStatus == 4) {
            fwd = new com.ibm.rmi.IOR(orb, in);
        }
        in.setPosition(pos);
        info.setReply(RequestInfoImpl.fromGIOP(giopStatus), se, fwd);
        finish(d, endPoints(info, true));
    }

    private void finish(ClientDelegate d, Exception e) throws RemarshalException {
        if (e instanceof ForwardRequest) {
            d.setForwardIOR(orb.objectToIOR(((ForwardRequest) e).forward));
            throw new RemarshalException();
        }
        if (e != null)
            throw (SystemException) e;
    }

    /**
     * Runs the ending point of the reply status over the interceptors that started, in
     * reverse order; an exception raised changes the point for the rest.
     *
     * @return the last exception an interceptor raised, or null
     */
    private Exception endPoints(RequestInfoImpl info, boolean client) {
        Interceptor[] list = interceptors[client ? CLIENT : SERVER];
        Exception raised = null;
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
                info.setReply(LOCATION_FORWARD.value, null, f.forward);
                raised = f;
            } catch (SystemException e) {
                info.setReply(SYSTEM_EXCEPTION.value, e, null);
                raised = e;
            }
        }
        return raised;
    }

    /**
     * Runs establish_components of the IOR interceptors for a reference being made; the
     * components they add go into its IIOP profile (from IIOP 1.1 on).
     */
    public void establishComponents(com.ibm.rmi.IIOPProfile profile) {
        Interceptor[] list = interceptors[IOR];
        if (list.length == 0 || profile.getGIOPMinor() == 0)
            return;
        IORInfoImpl info = new IORInfoImpl(profile);
        for (int i = 0; i < list.length; i++) {
            try {
                ((IORInterceptor) list[i]).establish_components(info);
            } catch (RuntimeException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "establishComponents:1", e);
            }
        }
    }
}
