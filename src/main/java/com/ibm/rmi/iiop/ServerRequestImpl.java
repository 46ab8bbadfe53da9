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
    private Runnable postInvoke;
    /** The last reply begun: its contexts, its body start, whether contexts came later. */
    private List headerContexts;
    private int bodyStart;
    private boolean lateContexts;

    /** Reads the request header of a whole Request message (GIOP header included). */
    public ServerRequestImpl(com.ibm.CORBA.iiop.ORB orb, Connection connection, byte[] message,
                             boolean little, int minor) {
        super(orb, message, 0, message.length, little);
        this.connection = connection;
        this.minor = minor;
        // Prepares the stream from the connection before the header is read.
        // consumeServiceContexts does this again once the request's contexts are in the
        // connection.
        connection.prepare(this, minor);
        setPosition(GIOP.HEADER_SIZE);
        // GIOP 1.0/1.1 put the service contexts before the request id. 1.2 puts them after the
        // operation.
        List before = minor < 2 ? GIOP.readServiceContexts(this) : null;
        requestId = read_ulong();
        responseExpected = (read_octet() & 1) != 0;
        // GIOP 1.1 and 1.2 have three reserved octets after the response flags. 1.0 has none.
        if (minor > 0) {
            setPosition(getPosition() + 3);
        }
        key = minor < 2 ? new ObjectKey(GIOP.readOctets(this)) : GIOP.readTarget(orb, this);
        operation = read_string();
        if (minor < 2) {
            // Reads and discards the requesting principal of 1.0/1.1.
            GIOP.readOctets(this);
            contexts = before;
        } else {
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

    /** @return the request's service contexts (ServiceContext) */
    public List getServiceContexts() { return contexts; }

    /** Adds a service context to the reply (once begun: see withLateContexts). */
    public void addReplyServiceContext(ServiceContext sc) {
        replyContexts.add(sc);
        // Once a reply header exists, a late context also goes into that header's list and forces
        // a rebuild in withLateContexts.
        if (headerContexts != null) {
            headerContexts.add(sc);
            lateContexts = true;
        }
    }

    /** The reply with the contexts added late (send_reply); a pad context keeps the body aligned. */
    public ServerResponse withLateContexts(ServerResponse resp) {
        if (!lateContexts) {
            return resp;
        }
        // Saved first because replyHeader resets bodyStart.
        int start = bodyStart;
        IIOPOutputStream o = (IIOPOutputStream) resp, n = replyHeader(o.getReplyStatus(), headerContexts);
        // The body was marshalled for the old body start. Every context is a multiple of 4 octets,
        // so the shift is 0 or 4 mod 8. A pad context (id, length, 4 octets: 12 in all) turns a
        // shift of 4 into 16. For example, 40 -> 52 becomes 40 -> 64.
        if ((n.getPosition() - start) % 8 != 0) {
            headerContexts.add(new com.ibm.rmi.ServiceContext(0x4942F2FF, new byte[4]));
            n = replyHeader(o.getReplyStatus(), headerContexts);
        }
        // Copies the old body unchanged after the new header.
        n.write_octet_array(o.getBuffer(), start, o.getPosition() - start);
        return n;
    }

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

    /** Reads the request's connection contexts into the connection, once, and applies its code sets here. */
    public void consumeServiceContexts() {
        synchronized (this) {
            // Check-and-set under the lock, so only one caller reads the contexts. A second caller
            // may return before the first has finished.
            if (contextsConsumed) {
                return;
            }
            contextsConsumed = true;
        }
        connection.readContexts(contexts);
        connection.prepare(this, minor);
    }

    /** Notes what ServerDelegate.doPostinvoke needs (poa may be null); it runs after the reply is sent. */
    public void setPostInvoke(ServerDelegate sd, Object poa, Object servant, Object cookie) {
        postInvoke = () -> sd.doPostinvoke((org.omg.PortableServer.POA) poa, key, servant, cookie, operation);
    }

    /** Runs the postinvoke noted, once. */
    void postInvoke() {
        // Cleared before running, so it runs at most once even if it throws. The exception is
        // logged, not raised.
        Runnable r = postInvoke;
        postInvoke = null;
        if (r != null) {
            try {
                r.run();
            } catch (RuntimeException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "postInvoke:170", e);
            }
        }
    }

    private IIOPOutputStream beginReply(int status) {
        // No reply is built for a request the connection has cancelled.
        if (connection.isCancelled(requestId)) {
            throw new CancelRequestException(requestId);
        }
        // A copy, so the connection's contexts never enter replyContexts and each reply has its
        // own list.
        List l = new ArrayList(replyContexts);
        if (connection.takeContextsTurn()) {
            connection.addContexts(l);
        }
        return replyHeader(status, l);
    }

    private IIOPOutputStream replyHeader(int status, List l) {
        IIOPOutputStream o = connection.newMessage(GIOP.REPLY, minor, requestId);
        o.setReplyStatus(status);
        // GIOP 1.0/1.1 write the contexts before the request id. 1.2 writes them after the status
        // and pads the body to 8.
        if (minor < 2) {
            GIOP.writeServiceContexts(o, l);
        }
        o.write_ulong(requestId);
        o.write_ulong(status);
        if (minor >= 2) {
            GIOP.writeServiceContexts(o, l);
            GIOP.alignBody(o);
        }
        // Kept for withLateContexts: the list a late context is added to, and where this reply's
        // body starts.
        headerContexts = l;
        bodyStart = o.getPosition();
        return o;
    }

    /** Creates a NO_EXCEPTION reply, to write the results into (the argument is not used). */
    public ServerResponse createResponse(Object unused) { return beginReply(GIOP.NO_EXCEPTION); }

    /** Creates a USER_EXCEPTION reply, to write the exception into. */
    public ServerResponse createUserExceptionResponse() { return beginReply(GIOP.USER_EXCEPTION); }

    /** Creates a SYSTEM_EXCEPTION reply carrying an exception. */
    public ServerResponse createSystemExceptionResponse(SystemException e) {
        // Recorded for the interceptors before the reply is begun.
        if (info != null) info.setSendingException(e);
        IIOPOutputStream o = beginReply(GIOP.SYSTEM_EXCEPTION);
        com.ibm.rmi.util.Utility.writeSystemException(e, o);
        return o;
    }

    /** Creates a SYSTEM_EXCEPTION reply with UNKNOWN for an exception the servant raised. */
    public ServerResponse createUnknownExceptionResponse(UnknownException e) {
        // The UNKNOWN message names the servant's exception when one is carried.
        Throwable t = e.originalEx == null ? e : e.originalEx;
        return createSystemExceptionResponse(new UNKNOWN(t.toString(), 0x4942F209,
                                                         CompletionStatus.COMPLETED_MAYBE));
    }

    /** Creates a LOCATION_FORWARD reply to the IOR. */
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
