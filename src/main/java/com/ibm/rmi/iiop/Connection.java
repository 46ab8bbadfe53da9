package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.IOP.CodeSets;
import org.omg.IOP.SendingContextRunTime;

/**
 * One GIOP connection to a peer: the socket, its reader loop (run on the ORB's ReaderPool),
 * the replies awaited on it (client) and the requests it carries (server), and what was
 * agreed on it: code sets and the partner's version.
 */
public class Connection implements Runnable {

    /**
     * This holds "GIOP" and major version 1. The minor is checked apart from it.
     */
    private static final byte[] MAGIC = { 'G', 'I', 'O', 'P', 1 };
    /**
     * This is set only while serve runs and removed in its finally, because pool threads are
     * reused.
     */
    private static final ThreadLocal<com.ibm.CORBA.iiop.ORB> SERVING = new ThreadLocal<>();
    private final com.ibm.CORBA.iiop.ORB orb;
    private final TransportManager manager;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final boolean server;
    private final String key;
    /**
     * This maps request id to Reply, client side. active maps request id to a cancelled flag,
     * server side. partial maps request id (-1 before GIOP 1.2) to the fragments joined so far.
     */
    private final Map pending = new HashMap();
    private final Map active = new HashMap();
    private final Map partial = new HashMap();
    private int nextRequestId;
    private boolean contextsSent;
    private volatile boolean closed;
    /**
     * closing is read and written only under this lock. closed is volatile so that write can test
     * it without the lock.
     */
    private boolean closing;
    private volatile PartnerVersion partner;
    private volatile int[] codeSets;
    private short addressing = -1;
    private volatile long lastUsed = System.currentTimeMillis();

    /** Wraps a connected socket; key is the peer's host:port of an outgoing connection, else null. */
    public Connection(com.ibm.CORBA.iiop.ORB orb, TransportManager manager, Socket socket,
                      boolean server, String key) throws IOException {
        this.orb = orb;
        this.manager = manager;
        this.socket = socket;
        this.server = server;
        this.key = key;
        this.in = new DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
        this.out = new java.io.BufferedOutputStream(socket.getOutputStream());
    }

    /** @return the peer's host:port of an outgoing connection, or null */
    public String getKey() { return key; }

    /** @return true once closed */
    public boolean isClosed() { return closed; }

    /** @return the time of the last request or reply */
    public long getLastUsed() { return lastUsed; }

    /** @return true when no reply is awaited */
    public synchronized boolean isIdle() { return pending.isEmpty(); }

    /** @return the next request id of this connection */
    public synchronized int newRequestId() { return nextRequestId++; }

    /** @return the addressing disposition the server asked for, or -1 */
    public synchronized short getAddressingDisposition() { return addressing; }

    /** @param d the addressing disposition the server asked for */
    public synchronized void setAddressingDisposition(short d) { addressing = d; }

    /** @return true when the connection contexts go with the next message (once, or always per SendConnectionContexts) */
    public synchronized boolean takeContextsTurn() {
        // The first caller always gets true. Later ones get true only when the ORB always sends
        // the contexts.
        boolean send = !contextsSent || orb.alwaysSendConnectionContexts();
        contextsSent = true;
        return send;
    }

    /**
     * Chooses the code sets of an outgoing connection from the server's component (null: the
     * defaults): this ORB's native set when the server has it or converts from it, else the
     * server's. Returns true when chosen now (the CodeSets context is to be sent).
     */
    public synchronized boolean negotiateCodeSets(CodeSetComponentInfo info) {
        // The choice is made once per connection. With no component the code sets stay null and
        // the streams keep their defaults.
        if (codeSets != null || info == null) {
            return false;
        }
        codeSets = new int[] { choose(orb.getCharEncoding(), info.getCharCodeSet(), info.getCharConversionSets()),
                               choose(orb.getWCharEncoding(), info.getWCharCodeSet(), info.getWCharConversionSets()) };
        return true;
    }

    private static int choose(int mine, int theirs, int[] conv) {
        // A server native set of 0 means none is given. For example, mine ISO-8859-1 and theirs
        // UTF-8 give mine if UTF-8's conversion sets list ISO-8859-1, else UTF-8.
        if (mine == theirs || theirs == 0) {
            return mine;
        }
        for (int c : conv) {
            if (c == mine) {
                return mine;
            }
        }
        return theirs;
    }

    /** Applies the connection's code sets and a GIOP minor to a CDRInputStream or CDROutputStream. */
    public void prepare(Object s, int minor) {
        // The volatile is read once so the char and wchar sets applied come from the same pair.
        int[] cs = codeSets;
        if (s instanceof CDRInputStream) {
            ((CDRInputStream) s).setGIOPMinor(minor);
            if (cs != null) {
                ((CDRInputStream) s).setCodeSets(cs[0], cs[1]);
            }
        } else {
            ((CDROutputStream) s).setGIOPMinor(minor);
            if (cs != null) {
                ((CDROutputStream) s).setCodeSets(cs[0], cs[1]);
            }
        }
    }

    /** Reads the connection contexts of a message: CodeSets and the partner version. */
    public void readContexts(List contexts) {
        byte[] pv = GIOP.find(contexts, GIOP.PARTNER_VERSION);
        if (pv != null) {
            partner = new PartnerVersion(pv);
        }
        byte[] cs = GIOP.find(contexts, CodeSets.value);
        if (cs != null) {
            CDRInputStream s = new CDRInputStream(orb, cs);
            // The pair is char code set, then wchar code set, as addContexts writes it. The server
            // adopts the client's choice.
            codeSets = new int[] { s.read_ulong(), s.read_ulong() };
        }
    }

    /**
     * Adds this ORB's connection contexts to a list: CodeSets (client, once chosen), the
     * partner version context and, when SendingContextRunTimeSupported, this ORB's CodeBase.
     */
    public void addContexts(List contexts) {
        int[] cs = codeSets;
        // Only a client sends CodeSets. The local cs keeps the lambda on the same pair.
        if (!server && cs != null) {
            contexts.add(new com.ibm.rmi.ServiceContext(CodeSets.value, GIOP.encapsulate(orb, o -> {
                o.write_ulong(cs[0]);
                o.write_ulong(cs[1]);
            })));
        }
        contexts.add(orb.getPartnerServiceCtx());
        if (orb.getCbSupported()) {
            try {
                // Until the partner's version is known, this ORB's own partner context stands in
                // for it.
                PartnerVersion pv = partner != null ? partner
                    : new PartnerVersion(orb.getPartnerServiceCtx().getData());
                com.ibm.CORBA.iiop.IOR ior = orb.getServantIOR(pv);
                contexts.add(new com.ibm.rmi.ServiceContext(SendingContextRunTime.value,
                                                            GIOP.encapsulate(orb, ior::write)));
            } catch (RuntimeException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "addContexts:230", e);
            }
        }
    }

    // Client side.

    /** Registers a reply awaited for a request id and returns the slot it arrives in. */
    public synchronized Reply expect(int requestId) {
        Reply r = new Reply();
        // This must be called before the request is sent, because a reply whose id is not pending
        // is dropped.
        pending.put(Integer.valueOf(requestId), r);
        lastUsed = System.currentTimeMillis();
        return r;
    }

    /** Forgets an awaited reply (after a timeout) and tells the server with a CancelRequest. */
    public void cancel(int requestId, int minor) {
        synchronized (this) {
            pending.remove(Integer.valueOf(requestId));
        }
        // A CancelRequest is the 12-octet header plus the 4-octet request id.
        byte[] m = new byte[16];
        putInt(m, GIOP.HEADER_SIZE, requestId);
        sendSmall(m, GIOP.CANCEL_REQUEST, minor);
    }

    /** A reply awaited by a client thread. */
    public static final class Reply {
        private CDRInputStream stream;
        private int status;
        private SystemException error;
        private List contexts;

        synchronized void deliver(CDRInputStream s, int status, List contexts) {
            this.stream = s;
            this.status = status;
            this.contexts = contexts;
            notifyAll();
        }

        synchronized void fail(SystemException e) {
            // Once a reply has been delivered, a later close does not replace it with an error.
            if (stream == null) {
                error = e;
                notifyAll();
            }
        }

        /** Waits timeout milliseconds (0: no limit) for the reply; false when the time ran out. */
        public synchronized boolean await(long timeout) {
            // A timeout of 0 becomes wait(0), which has no limit. Spurious wakeups loop. An
            // interrupt is logged and the wait goes on, its status cleared.
            long end = System.currentTimeMillis() + timeout;
            while (stream == null && error == null) {
                long left = timeout == 0 ? 0 : end - System.currentTimeMillis();
                if (timeout != 0 && left <= 0) {
                    return false;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "await:310", e);
                }
            }
            if (error != null) {
                // The close reason is thrown in the waiting client thread.
                throw error;
            }
            return true;
        }

        /** @return the reply stream, positioned at the body */
        public CDRInputStream getStream() { return stream; }

        /** @return the reply's service contexts */
        public List getContexts() { return contexts; }

        /** @return the reply or locate status */
        public int getStatus() { return status; }
    }

    // Server side.

    /** @return true when a CancelRequest came for the request */
    public synchronized boolean isCancelled(int requestId) {
        // This is false for an unknown or finished id.
        return Boolean.TRUE.equals(active.get(Integer.valueOf(requestId)));
    }

    private synchronized void finished(int requestId) {
        active.remove(Integer.valueOf(requestId));
        // This wakes shutdown, which waits for active to empty.
        notifyAll();
    }

    /** @return the ORB whose request the calling thread serves, or null */
    public static com.ibm.CORBA.iiop.ORB serving() {
        return SERVING.get();
    }

    /**
     * Runs on a pool thread. The finally clears the thread's ORB, then ends the request in active,
     * then calls postInvoke.
     */
    private void serve(ServerRequestImpl req) {
        com.ibm.CORBA.iiop.ServerResponse resp = null;
        SERVING.set(orb);
        try {
            try {
                ((com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager()).receiveRequestServiceContexts(req);
                // CancelRequestException is rethrown ahead of the RuntimeException catch, so no
                // reply is built. The outer catch only logs it.
                resp = subcontract(req.getObjectKeyObject()).dispatch(req);
            } catch (CancelRequestException e) {
                throw e;
            } catch (com.ibm.rmi.pi.ForwardRequestWrapper e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "serve:375", e);
                resp = req.createLocationForward(orb.objectToIOR(e.forward.forward));
            } catch (SystemException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "serve:370", e);
                resp = req.createSystemExceptionResponse(e);
            } catch (RuntimeException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "serve:373", e);
                resp = req.createUnknownExceptionResponse(new org.omg.CORBA.portable.UnknownException(e));
            }
            // A null response becomes a normal reply with no result.
            if (resp == null) {
                resp = req.createResponse(null);
            }
            // the ending points run for a oneway too; its reply is not sent
            resp = ((com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager()).sendReply(req, resp);
            if (req.isResponseExpected()) {
                send((IIOPOutputStream) resp);
            }
        } catch (CancelRequestException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "serve:383", e);
        } catch (SystemException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "serve:385", e);
        } finally {
            SERVING.remove();
            finished(req.getRequestId());
            req.postInvoke();
        }
    }

    private com.ibm.CORBA.iiop.ServerSubcontract subcontract(com.ibm.CORBA.iiop.ObjectKey k) {
        com.ibm.CORBA.iiop.ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(k);
        if (sc == null) {
            throw new org.omg.CORBA.OBJECT_NOT_EXIST("no subcontract for " + k, 0x4942F201,
                                                    CompletionStatus.COMPLETED_NO);
        }
        return sc;
    }

    private void locate(CDRInputStream s, int minor) {
        int requestId = s.read_ulong();
        // The reply is started before parsing, so the error path can rewind into it.
        IIOPOutputStream o = newMessage(GIOP.LOCATE_REPLY, minor, requestId);
        o.write_ulong(requestId);
        try {
            com.ibm.CORBA.iiop.ObjectKey k = minor < 2 ? new com.ibm.CORBA.iiop.ObjectKey(GIOP.readOctets(s))
                : GIOP.readTarget(orb, s);
            com.ibm.CORBA.iiop.IOR fwd = subcontract(k).locate(k);
            if (fwd == null) {
                o.write_ulong(GIOP.OBJECT_HERE);
            } else {
                o.write_ulong(GIOP.OBJECT_FORWARD);
                fwd.write(o);
            }
        } catch (SystemException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "locate:424", e);
            // This rewinds to just after the request id (12 + 4 octets), dropping any forward
            // already written.
            o.setPosition(GIOP.HEADER_SIZE + 4);
            // Before GIOP 1.2 a LocateReply has no system exception status, so every failure
            // answers UNKNOWN_OBJECT.
            if (minor < 2 || e instanceof org.omg.CORBA.OBJECT_NOT_EXIST) {
                o.write_ulong(GIOP.UNKNOWN_OBJECT);
            } else {
                o.write_ulong(GIOP.LOC_SYSTEM_EXCEPTION);
                com.ibm.rmi.util.Utility.writeSystemException(e, o);
            }
        }
        send(o);
    }

    // Sending.

    /** Starts a message of a GIOP type, minor and request id on this connection, with its code sets. */
    public IIOPOutputStream newMessage(int type, int minor, int requestId) {
        IIOPOutputStream o = orb.newOutputStream(this);
        o.setMessage(type, minor, requestId);
        prepare(o, minor);
        return o;
    }

    /**
     * Octets 0-4 hold the magic and version 1, octet 5 the minor, octet 6 the flags (0:
     * big-endian, no more fragments) and octet 7 the type. Octets 8-11 hold the big-endian size
     * after the 12-octet header.
     */
    private static void header(byte[] m, int minor, int type, int size) {
        System.arraycopy(MAGIC, 0, m, 0, MAGIC.length);
        m[5] = (byte) minor;
        m[6] = 0;
        m[7] = (byte) type;
        putInt(m, 8, size);
    }

    private static void putInt(byte[] m, int off, int v) {
        m[off] = (byte) (v >>> 24);
        m[off + 1] = (byte) (v >>> 16);
        m[off + 2] = (byte) (v >>> 8);
        m[off + 3] = (byte) v;
    }

    /**
     * Sends a message, in fragments of FragmentSize octets when it is longer (GIOP 1.1 and
     * later), the fragments of one message never interleaved with another's.
     */
    public void send(IIOPOutputStream o) {
        byte[] b = o.getBuffer();
        int len = o.getPosition();
        int minor = o.getGIOPMinor();
        int frag = orb.getFragmentSize();
        try {
            // GIOP 1.0 has no fragments, so the message goes whole.
            if (minor == 0 || frag <= 0 || len <= frag) {
                header(b, minor, o.getMessageType(), len - GIOP.HEADER_SIZE);
                write(b, 0, len, true);
                return;
            }
            // A GIOP 1.2 Fragment header adds the request id after the 12-octet header.
            int fragHeader = minor >= 2 ? 16 : GIOP.HEADER_SIZE;
            // The lock on out is held across all fragments so no other message's bytes interleave.
            // write takes the same lock again, which is allowed since Java locks are reentrant.
            synchronized (out) {
                header(b, minor, o.getMessageType(), frag - GIOP.HEADER_SIZE);
                b[6] = GIOP.FLAG_FRAGMENT;
                write(b, 0, frag, false);
                byte[] m = new byte[fragHeader];
                for (int pos = frag; pos < len; ) {
                    // For example, frag 1024, GIOP 1.2 and len 3000 give the first 1024 octets,
                    // then fragments of 1008 and 968 body octets. Only the last has its fragment
                    // flag cleared.
                    int n = Math.min(frag - fragHeader, len - pos);
                    header(m, minor, GIOP.FRAGMENT, n + fragHeader - GIOP.HEADER_SIZE);
                    if (pos + n < len) {
                        m[6] = GIOP.FLAG_FRAGMENT;
                    }
                    if (minor >= 2) {
                        putInt(m, GIOP.HEADER_SIZE, o.getRequestId());
                    }
                    write(m, 0, fragHeader, false);
                    write(b, pos, n, false);
                    pos += n;
                }
                out.flush();
            }
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "send:490", e);
            COMM_FAILURE failure = new COMM_FAILURE("send failed: " + e, 0x4942F202, CompletionStatus.COMPLETED_NO);
            close(failure);
            throw failure;
        } finally {
            // lastUsed is updated after a failed send too.
            lastUsed = System.currentTimeMillis();
        }
    }

    private void write(byte[] b, int off, int len, boolean flush) throws IOException {
        // A write after close fails as an IOException, which send turns into COMM_FAILURE.
        if (closed) {
            throw new IOException("connection closed");
        }
        synchronized (out) {
            out.write(b, off, len);
            if (flush) {
                out.flush();
            }
        }
    }

    private void sendHeaderOnly(int type, int minor) {
        sendSmall(new byte[GIOP.HEADER_SIZE], type, minor);
    }

    private void sendSmall(byte[] m, int type, int minor) {
        header(m, minor, type, m.length - GIOP.HEADER_SIZE);
        try {
            write(m, 0, m.length, true);
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendSmall:520", e);
        }
    }

    // Reading.

    /** Reads and handles messages until the connection closes. */
    public void run() {
        SystemException reason = new COMM_FAILURE("connection closed by peer", 0x4942F203,
                                                  CompletionStatus.COMPLETED_MAYBE);
        try {
            while (!closed) {
                byte[] h = new byte[GIOP.HEADER_SIZE];
                try {
                    in.readFully(h);
                } catch (SocketTimeoutException e) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "run:540", e);
                    sendHeaderOnly(GIOP.MESSAGE_ERROR, 1);
                    reason = new org.omg.CORBA.MARSHAL("fragment timeout", 0x4942F204,
                                                       CompletionStatus.COMPLETED_MAYBE);
                    break;
                }
                // The octet is signed, so a minor above 127 reads as negative.
                int minor = h[5];
                if (!java.util.Arrays.equals(h, 0, MAGIC.length, MAGIC, 0, MAGIC.length) || minor < 0 || minor > 2) {
                    // For a minor out of range the MessageError is sent as GIOP 1.2.
                    sendHeaderOnly(GIOP.MESSAGE_ERROR, minor < 0 || minor > 2 ? 2 : minor);
                    reason = new COMM_FAILURE("bad GIOP header", 0x4942F205, CompletionStatus.COMPLETED_MAYBE);
                    break;
                }
                boolean little = (h[6] & GIOP.FLAG_LITTLE_ENDIAN) != 0;
                // GIOP 1.0 has no fragment flag, so the bit is ignored there.
                boolean more = minor > 0 && (h[6] & GIOP.FLAG_FRAGMENT) != 0;
                int type = h[7];
                int size = readInt(h, 8, little);
                // The size is capped at 0x4000000 octets (64 MiB) before anything is allocated.
                if (size < 0 || size > 0x4000000) {
                    sendHeaderOnly(GIOP.MESSAGE_ERROR, minor);
                    reason = new COMM_FAILURE("bad GIOP size", 0x4942F205, CompletionStatus.COMPLETED_MAYBE);
                    break;
                }
                byte[] m = new byte[GIOP.HEADER_SIZE + size];
                System.arraycopy(h, 0, m, 0, GIOP.HEADER_SIZE);
                in.readFully(m, GIOP.HEADER_SIZE, size);
                if (type == GIOP.FRAGMENT || more) {
                    m = assemble(m, type, minor, little, more);
                    if (m == null) {
                        continue;
                    }
                    // The type comes from the first fragment's header.
                    type = m[7];
                }
                if (!handle(m, type, minor, little)) {
                    reason = new TRANSIENT("connection closed by peer before reply", 0x4942F206,
                                           CompletionStatus.COMPLETED_NO);
                    break;
                }
            }
        } catch (IOException e) {
            if (!closed) {
                ORBRas.orbTrcLogger.exception(4104L, this, "run:580", e);
            }
        } catch (RuntimeException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "run:583", e);
            sendHeaderOnly(GIOP.MESSAGE_ERROR, 1);
        }
        close(reason);
    }

    private static int readInt(byte[] m, int off, boolean little) {
        return little ? (m[off] & 0xff) | (m[off + 1] & 0xff) << 8 | (m[off + 2] & 0xff) << 16 | (m[off + 3] & 0xff) << 24
            : (m[off + 3] & 0xff) | (m[off + 2] & 0xff) << 8 | (m[off + 1] & 0xff) << 16 | (m[off] & 0xff) << 24;
    }

    /**
     * Joins fragments: the first message (fragment bit set) and the Fragment messages after
     * it, keyed by request id in GIOP 1.2. Returns the whole message, or null while more is to come.
     */
    private byte[] assemble(byte[] m, int type, int minor, boolean little, boolean more)
        throws IOException {
        // Only GIOP 1.2 fragments carry a request id. Earlier versions all use -1, so one
        // fragmented message is assembled at a time.
        Integer id = Integer.valueOf(minor >= 2 && m.length >= 16 ? readInt(m, GIOP.HEADER_SIZE, little) : -1);
        ByteArrayOutputStream whole;
        if (type != GIOP.FRAGMENT) {
            // A new first message with an id already partial replaces the earlier one.
            whole = new ByteArrayOutputStream(m.length * 2);
            whole.write(m, 0, m.length);
            partial.put(id, whole);
        } else {
            whole = (ByteArrayOutputStream) partial.get(id);
            // A Fragment with no first message is dropped.
            if (whole == null) {
                return null;
            }
            int skip = minor >= 2 ? 16 : GIOP.HEADER_SIZE;
            // The joined header keeps the first fragment's size. handle goes by the array length.
            whole.write(m, skip, m.length - skip);
        }
        if (more) {
            // The timeout applies while any message is partial. 0 (no limit) is restored only when
            // none is.
            socket.setSoTimeout(orb.getFragmentTimeout());
            return null;
        }
        partial.remove(id);
        if (partial.isEmpty()) {
            socket.setSoTimeout(0);
        }
        return whole.toByteArray();
    }

    /** Handles one whole message; false when the peer closed the connection (CloseConnection). */
    private boolean handle(byte[] m, int type, int minor, boolean little) {
        CDRInputStream s = new CDRInputStream(orb, m, 0, m.length, little);
        s.setPosition(GIOP.HEADER_SIZE);
        switch (type) {
        case GIOP.REQUEST:
            ServerRequestImpl req = new ServerRequestImpl(orb, this, m, little, minor);
            req.consumeServiceContexts();
            synchronized (this) {
                // The request is dropped with no reply, and it is kept out of active so shutdown
                // does not wait for it.
                if (closing) {
                    return true; // shutting down: the request is not served
                }
                // The request is registered before it goes to the pool, so a CancelRequest or
                // shutdown already sees it.
                active.put(Integer.valueOf(req.getRequestId()), Boolean.FALSE);
            }
            orb.getThreadPool().execute(() -> serve(req));
            return true;
        case GIOP.LOCATE_REQUEST:
            prepare(s, minor);
            orb.getThreadPool().execute(() -> locate(s, minor));
            return true;
        case GIOP.CANCEL_REQUEST:
            synchronized (this) {
                // replace marks only requests still active. A cancel for an unknown or finished id
                // is ignored.
                active.replace(Integer.valueOf(s.read_ulong()), Boolean.TRUE);
            }
            return true;
        case GIOP.REPLY:
        case GIOP.LOCATE_REPLY:
            prepare(s, minor);
            // Before GIOP 1.2 the service contexts precede the request id. From 1.2 on they follow
            // the status.
            List contexts = type == GIOP.REPLY && minor < 2 ? GIOP.readServiceContexts(s) : new ArrayList();
            int requestId = s.read_ulong();
            int status = s.read_ulong();
            if (type == GIOP.REPLY && minor >= 2) {
                contexts = GIOP.readServiceContexts(s);
                GIOP.alignBody(s, m.length);
            }
            readContexts(contexts);
            Reply r;
            synchronized (this) {
                r = (Reply) pending.remove(Integer.valueOf(requestId));
                lastUsed = System.currentTimeMillis();
            }
            // A reply no one awaits, because it timed out or was cancelled, is dropped.
            if (r != null) {
                r.deliver(s, status, contexts);
            }
            return true;
        case GIOP.CLOSE_CONNECTION:
            // This ends run with TRANSIENT, COMPLETED_NO, as the reason for the replies still
            // awaited.
            return false;
        case GIOP.MESSAGE_ERROR:
            // run catches this as a RuntimeException, answers with its own MessageError and
            // closes.
            throw new COMM_FAILURE("MessageError received", 0x4942F207, CompletionStatus.COMPLETED_MAYBE);
        default:
            // An unknown type gets a MessageError, but the connection stays open.
            sendHeaderOnly(GIOP.MESSAGE_ERROR, minor);
            return true;
        }
    }

    // Closing.

    /** Closes the connection; the replies still awaited fail with the reason. */
    public void close(SystemException reason) {
        List waiting;
        synchronized (this) {
            // Closing twice does nothing.
            if (closed) {
                return;
            }
            closed = true;
            // This wakes a shutdown waiting for active requests.
            notifyAll();
            waiting = new ArrayList(pending.values());
            pending.clear();
        }
        try {
            // The socket is closed outside the lock. A reader blocked in read then gets an
            // IOException, which is not logged since closed is set.
            socket.close();
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "close:700", e);
        }
        for (Object r : waiting) {
            ((Reply) r).fail(reason);
        }
        manager.remove(this);
    }

    /**
     * Takes no more requests, waits until those in progress have replied, then closes the
     * connection in order: a server tells its client with CloseConnection first.
     */
    public void shutdown() {
        synchronized (this) {
            closing = true;
            // The wait ends when active is empty or the connection closed, because close also
            // notifies.
            while (!active.isEmpty() && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "shutdown:1", e);
                }
            }
        }
        if (server && !closed) {
            // Only a server announces the close, as GIOP 1.2.
            sendHeaderOnly(GIOP.CLOSE_CONNECTION, 2);
        }
        close(new TRANSIENT("connection closed", 0x4942F208, CompletionStatus.COMPLETED_NO));
    }
}
