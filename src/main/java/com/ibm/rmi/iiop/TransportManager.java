package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.Transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TRANSIENT;

/**
 * Holds the ORB's listener (a server socket on LocalHost:ListenerPort) and its connections:
 * the accepted ones and the outgoing ones, cached one per peer host:port.
 */
public class TransportManager {

    private final com.ibm.CORBA.iiop.ORB orb;
    private Transport transport;
    private ServerSocket listener;
    private final Map outgoing = new HashMap();
    private final Set accepted = new HashSet();

    /** Creates the transport manager of an ORB. */
    public TransportManager(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /** Returns the template profile of this server (host and listener port, no key), opening the listener on first need. */
    public Profile getServerIIOPProfile() {
        // Runs outside the block below because it takes the same lock itself.
        initTransports();
        synchronized (this) {
            return new com.ibm.rmi.IIOPProfile(orb.getLocalHost(), listener.getLocalPort(),
                                               orb.getMaxGIOPMinor(), null);
        }
    }

    /**
     * Opens the listener, if not open yet: on LocalHost when it was given (else on all
     * addresses), at ListenerPort (0: any), with a backlog of ServerSocketQueueDepth.
     */
    public synchronized void initTransports() {
        // Later calls do nothing, so the listener and its accept thread are created only once.
        if (listener != null) {
            return;
        }
        try {
            listener = getTransport().createServerSocket(orb.getUserSpecifiedLocalHost(),
                                                         orb.getListenerPort(), orb.getSocketQueueDepth());
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "initTransports:70", e);
            throw new COMM_FAILURE("cannot listen on port " + orb.getListenerPort() + ": " + e,
                                   0x4942F210, CompletionStatus.COMPLETED_NO);
        }
        // The thread keeps its own reference, because shutdown sets the field to null after
        // closing the socket.
        final ServerSocket ss = listener;
        Thread t = new Thread(() -> accept(ss), "ORB listener " + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private void accept(ServerSocket ss) {
        // The loop ends when shutdown closes the socket. The accept then fails, and that failure
        // is not logged.
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                s.setTcpNoDelay(true);
                Connection c = new Connection(orb, this, s, true, null);
                synchronized (this) {
                    accepted.add(c);
                }
                orb.getReaderPool().startReader(c);
            } catch (IOException e) {
                if (!ss.isClosed()) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "accept:95", e);
                }
            }
        }
    }

    /** Sets the transport (socket factory) used. */
    public synchronized void setTransport(Transport t) {
        transport = t;
    }

    private synchronized Transport getTransport() {
        if (transport == null) {
            transport = new TransportImpl(orb);
        }
        return transport;
    }

    /**
     * Returns the connection to a peer, connecting (within ConnectTimeout) when none is
     * open. When more than MaxOpenConnections are open, idle ones are closed, least recently
     * used first, down to MinOpenConnections.
     */
    public Connection getConnection(String host, int port) {
        // The cache key, in the form "host:port". It is also the connection's key, which remove
        // uses to drop it.
        String key = host + ":" + port;
        // Only the lookup holds the lock, so a slow connect does not block callers going to other
        // peers.
        synchronized (this) {
            Connection c = (Connection) outgoing.get(key);
            if (c != null && !c.isClosed()) {
                return c;
            }
        }
        Connection c;
        try {
            Socket s = getTransport().createSocket(host, port, orb.getConnectTimeout());
            c = new Connection(orb, this, s, false, key);
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getConnection:140", e);
            throw new TRANSIENT("cannot connect to " + key + ": " + e, 0x4942F211,
                                CompletionStatus.COMPLETED_NO);
        }
        // Another thread may have connected to the same peer in the meantime. The first connection
        // is kept and this one is closed, so at most one is cached per key.
        synchronized (this) {
            Connection old = (Connection) outgoing.get(key);
            if (old != null && !old.isClosed()) {
                c.close(null);
                return old;
            }
            outgoing.put(key, c);
        }
        orb.getReaderPool().startReader(c);
        trim();
        return c;
    }

    private void trim() {
        List idle = new ArrayList();
        synchronized (this) {
            // Only outgoing connections count. For example, with 101 open, HighWaterMark 100,
            // LowWaterMark 80 and 30 idle, the 21 least recently used idle ones are closed.
            if (outgoing.size() <= orb.getHighWaterMark()) {
                return;
            }
            for (Object c : outgoing.values()) {
                if (((Connection) c).isIdle()) {
                    idle.add(c);
                }
            }
            idle.sort(java.util.Comparator.comparingLong(c -> ((Connection) c).getLastUsed()));
            int excess = outgoing.size() - orb.getLowWaterMark();
            // When fewer are idle than the excess, all idle ones close. When LowWaterMark is at or
            // above the size, none do.
            if (idle.size() > excess) {
                idle = idle.subList(0, Math.max(excess, 0));
            }
        }
        // The lock is released before closing. A closed connection is replaced by the next
        // getConnection to its peer.
        for (Object c : idle) {
            ((Connection) c).close(new TRANSIENT("idle connection closed", 0x4942F212, CompletionStatus.COMPLETED_NO));
        }
    }

    /** Forgets a closed connection. */
    synchronized void remove(Connection c) {
        // Removes the cache entry only if it still maps to this connection, so a newer connection
        // under the same key is kept.
        outgoing.remove(c.getKey(), c);
        accepted.remove(c);
    }

    /** Closes the listener, then every connection once its requests in progress have replied. */
    public void shutdown() {
        List all;
        synchronized (this) {
            if (listener != null) {
                try {
                    listener.close();
                } catch (IOException e) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "shutdown:200", e);
                }
                listener = null;
            }
            // A snapshot, so that the connections are shut down outside the lock while the live
            // collections can still change.
            all = new ArrayList(outgoing.values());
            all.addAll(accepted);
        }
        for (Object c : all) {
            ((Connection) c).shutdown();
        }
    }
}
