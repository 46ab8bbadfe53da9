package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

/**
 * A GIOP Request received by the server: the input stream of its arguments (positioned at
 * the body once the header is read) and the response handler that builds its reply.
 */
public class ServerRequestImpl extends com.ibm.CORBA.iiop.CDRInputStream
    implements ResponseHandler, com.ibm.CORBA.iiop.Request, com.ibm.CORBA.iiop.ServerRequest {

    private final com.ibm.CORBA.iiop.ORB orb;
    private final Connection connection;
    private final int minor;
    private final int requestId;
    private final boolean responseExpected;
    private final ObjectKey key;
    private final String operation;
    private final List contexts;
    private final List replyContexts = new ArrayList();
    private boolean contextsConsumed;
    private ServerRequestInfoImpl info;
    private RuntimeException interceptorException;
    private ServerDelegate postDelegate;
    private Object postPoa;
    private Object postServant;
    private Object postCookie;
    private IIOPOutputStream reply;

    /**
     * Reads the request header of a whole Request message.
     *
     * @param orb the ORB
     * @param connection the connection it came on
     * @param message the message, GIOP header included
     * @param little the byte order
     * @param minor the GIOP minor version
     */
    public ServerRequestImpl(com.ibm.CORBA.iiop.ORB orb, Connection connection, byte[] message,
                             boolean little, int minor) {
        super(orb, message, 0, message.length, little);
        this.orb = orb;
        this.connection = connection;
        this.minor = minor;
        connection.prepare(this, minor);
        setPosition(GIOP.HEADER_SIZE);
        if (minor < 2) {
            contexts = GIOP.readServiceContexts(this);
            requestId = read_ulong();
            responseExpected = read_boolean();
            if (minor == 1) {
                setPosition(getPosition() + 3);
            }
            key = new ObjectKey(GIOP.readOctets(this));
            operation = read_string();
            GIOP.readOctets(this);
        } else {
            requestId = read_ulong();
            responseExpected = (read_octet() & 1) != 0;
            setPosition(getPosition() + 3);
            key = GIOP.readTarget(orb, this);
            operation = read_string();
            contexts = GIOP.readServiceContexts(this);
            GIOP.alignBody(this, message.length);
        }
    }

    /** {@inheritDoc} */
    public ObjectKey getObjectKeyObject() { return key; }

    /** {@inheritDoc} */
    public String getOperationName() { return operation; }

    /** {@inheritDoc} */
    public int getRequestId() { return requestId; }

    /** {@inheritDoc} */
    public boolean isResponseExpected() { return responseExpected; }

    /** @return the GIOP minor version of the request */
    public int getGIOPMinor() { return minor; }

    /** @return the connection the request came on */
    public Connection getConnection() { return connection; }

    /** @return the request's service contexts (ServiceContext) */
    public List getServiceContexts() { return contexts; }

    /**
     * Adds a service context to the reply (before the reply is created).
     *
     * @param sc the context
     */
    public void addReplyServiceContext(ServiceContext sc) { replyContexts.add(sc); }

    /** @return what the portable interceptors set for this request, or null */
    public ServerRequestInfoImpl getServerRequestInfo() { return info; }

    /** @param i the interceptors' request info */
    public void setServerRequestInfo(ServerRequestInfoImpl i) { info = i; }

    /** @param e an exception raised by a receive_request_service_contexts interceptor */
    public void setInterceptorException(RuntimeException e) { interceptorException = e; }

    /** Raises the exception an interceptor recorded, if any. */
    public void throwInterceptorException() {
        if (interceptorException != null) {
            throw interceptorException;
        }
    }

    /**
     * Reads the request's connection contexts (CodeSets, partner version,
     * SendingContextRunTime) into the connection, and applies the code sets to this stream.
     * Done once; the connection's reader does it in arrival order.
     */
    public void consumeServiceContexts() {
        synchronized (this) {
            if (contextsConsumed) {
                return;
            }
            contextsConsumed = true;
        }
        connection.readContexts(contexts);
        connection.prepare(this, minor);
    }

    /**
     * Notes what ServerDelegate.doPostinvoke needs; it runs after the reply is sent.
     *
     * @param sd the server delegate
     * @param poa the POA, or null
     * @param servant the servant
     * @param cookie what preinvoke returned
     */
    public void setPostInvoke(ServerDelegate sd, Object poa, Object servant, Object cookie) {
        postDelegate = sd;
        postPoa = poa;
        postServant = servant;
        postCookie = cookie;
    }

    /** Runs the postinvoke noted, once. */
    void postInvoke() {
        ServerDelegate sd = postDelegate;
        postDelegate = null;
        if (sd != null) {
            try {
                sd.doPostinvoke((org.omg.PortableServer.POA) postPoa, key, postServant, postCookie, operation);
            } catch (RuntimeException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "postInvoke:170", e);
            }
        }
    }

    /** @return the reply created for this request, or null */
    public IIOPOutputStream getReply() { return reply; }

    private IIOPOutputStream beginReply(int status) {
        if (connection.isCancelled(requestId)) {
            throw new CancelRequestException(requestId);
        }
        IIOPOutputStream o = orb.newOutputStream(connection);
        o.setMessage(GIOP.REPLY, minor, requestId);
        o.setReplyStatus(status);
        connection.prepare(o, minor);
        // Send-reply interception point: the reply's service contexts are gathered here.
        List l = new ArrayList(replyContexts);
        if (connection.takeContextsTurn()) {
            connection.addContexts(l);
        }
        if (minor < 2) {
            GIOP.writeServiceContexts(o, l);
            o.write_ulong(requestId);
            o.write_ulong(status);
        } else {
            o.write_ulong(requestId);
            o.write_ulong(status);
            GIOP.writeServiceContexts(o, l);
            GIOP.alignBody(o);
        }
        reply = o;
        return o;
    }

    /**
     * Creates a NO_EXCEPTION reply.
     *
     * @param unused not used
     * @return the reply, to write the results into
     */
    public ServerResponse createResponse(Object unused) { return beginReply(GIOP.NO_EXCEPTION); }

    /**
     * Creates a USER_EXCEPTION reply.
     *
     * @return the reply, to write the exception into
     */
    public ServerResponse createUserExceptionResponse() { return beginReply(GIOP.USER_EXCEPTION); }

    /**
     * Creates a SYSTEM_EXCEPTION reply carrying an exception.
     *
     * @param e the exception
     * @return the reply
     */
    public ServerResponse createSystemExceptionResponse(SystemException e) {
        if (info != null) info.setSendingException(e);
        IIOPOutputStream o = beginReply(GIOP.SYSTEM_EXCEPTION);
        com.ibm.rmi.util.Utility.writeSystemException(e, o);
        return o;
    }

    /**
     * Creates a SYSTEM_EXCEPTION reply with UNKNOWN for an exception the servant raised.
     *
     * @param e the wrapper of what the servant raised
     * @return the reply
     */
    public ServerResponse createUnknownExceptionResponse(UnknownException e) {
        Throwable t = e.originalEx == null ? e : e.originalEx;
        return createSystemExceptionResponse(new UNKNOWN(t.toString(), 0x4942F209,
                                                         CompletionStatus.COMPLETED_MAYBE));
    }

    /**
     * Creates a LOCATION_FORWARD reply.
     *
     * @param ior where the client is to go
     * @return the reply
     */
    public ServerResponse createLocationForward(IOR ior) {
        if (info != null) info.setForwardReference(ior);
        IIOPOutputStream o = beginReply(GIOP.LOCATION_FORWARD);
        ior.write(o);
        return o;
    }

    /** {@inheritDoc} */
    public OutputStream createReply() { return beginReply(GIOP.NO_EXCEPTION); }

    /** {@inheritDoc} */
    public OutputStream createExceptionReply() { return beginReply(GIOP.USER_EXCEPTION); }
}
