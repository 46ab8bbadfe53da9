package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.rmi.iiop.ServerRequestImpl;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.portable.OutputStream;

/**
 * The objects published under their initial reference names: requests to
 * corbaloc:iiop:host:port/&lt;name&gt; are forwarded to them. It also serves the bootstrap server
 * (see {@link InitialReferenceClient}).
 */
public class INSRegistry implements ServerSubcontract
{
    private final com.ibm.rmi.iiop.ORB orb;
    /**
     * Guarded by this object's lock: registerService writes it and locate reads it, possibly on
     * other threads.
     */
    private final Map<String, org.omg.CORBA.Object> services = new HashMap<>();

    /** Creates the registry of <code>orb</code>. */
    public INSRegistry(com.ibm.rmi.iiop.ORB orb)
    {
        this.orb = orb;
    }

    /** Publishes <code>service</code> under <code>name</code>. */
    public synchronized void registerService(String name, org.omg.CORBA.Object service)
    {
        services.put(name, service);
    }

    /**
     * Returns the reference of the service the key names (null: the bootstrap server).
     * @exception OBJECT_NOT_EXIST if no service has that name
     */
    public IOR locate(ObjectKey key)
    {
        // The key bytes are decoded with the platform's default charset into the published name.
        String name = new String(key.getBytes());
        // Null tells the caller that the bootstrap server answers the key itself, with no forward.
        if (isBootstrap(name))
            return null;
        org.omg.CORBA.Object service;
        // Holds the lock only for the map read; objectToIOR runs outside it.
        synchronized (this) {
            service = services.get(name);
        }
        if (service == null)
            throw new OBJECT_NOT_EXIST("No service published as " + name, 1229126693,
                                       CompletionStatus.COMPLETED_NO);
        return orb.objectToIOR(service);
    }

    /** Answers a request with a location forward to the service its key names. */
    public ServerResponse dispatch(ServerRequest req)
    {
        ServerRequestImpl r = (ServerRequestImpl) req;
        // Every key other than the bootstrap key is forwarded; locate throws OBJECT_NOT_EXIST for
        // names not published.
        if (!isBootstrap(new String(r.getObjectKeyObject().getBytes())))
            return r.createLocationForward(locate(r.getObjectKeyObject()));
        // The bootstrap server answers from the registered initial references, not from this
        // registry's services map.
        Map<String, org.omg.CORBA.Object> published = orb.initialReferenceClient.getPublished();
        String op = r.getOperationName();
        if (op.equals("get")) {
            // An unpublished name gives null; the client treats a null reply as "not here" and
            // tries its next server.
            org.omg.CORBA.Object o = published.get(r.read_string());
            ServerResponse resp = r.createResponse(null);
            ((OutputStream) resp).write_Object(o);
            return resp;
        }
        if (op.equals("list")) {
            ServerResponse resp = r.createResponse(null);
            StringSeqHelper.write((OutputStream) resp, published.keySet().toArray(new String[0]));
            return resp;
        }
        // Only "get" and "list" exist; any other operation is refused without running anything.
        return r.createSystemExceptionResponse(new BAD_OPERATION(op, 1229126696, CompletionStatus.COMPLETED_NO));
    }

    private static boolean isBootstrap(String name)
    {
        return name.equals(InitialReferenceClient.BOOTSTRAP_KEY);
    }

    /** Not used: services are published with {@link #registerService}. */
    public Object createObjref(UserKey key, Object servant, Profile profile)
    {
        throw new NO_IMPLEMENT("createObjref not implemented", 1229126694, CompletionStatus.COMPLETED_NO);
    }

    /** Not used: published services stay. */
    public void destroyObjref(Object ref)
    {
        throw new NO_IMPLEMENT("destroyObjref not implemented", 1229126695, CompletionStatus.COMPLETED_NO);
    }
}
