/*
 * Makes plain TCP sockets for the ORB: listening sockets bound to one host, or to all addresses
 * when host is null, with a backlog, and client sockets connected within a timeout.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.Transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The default transport: plain TCP sockets.
 */
public class TransportImpl implements Transport {

    /** Creates the transport of an ORB. */
    public TransportImpl(com.ibm.CORBA.iiop.ORB orb) {
    }

    /** {@inheritDoc} */
    public ServerSocket createServerSocket(String host, int port, int queueDepth) throws IOException {
        ServerSocket ss = new ServerSocket();
        // Set before bind, where it takes effect, so a restarted listener can rebind a port still
        // in TIME_WAIT.
        ss.setReuseAddress(true);
        ss.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port),
                queueDepth);
        return ss;
    }

    /** {@inheritDoc} */
    public Socket createSocket(String host, int port, int timeout) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), timeout);
        s.setTcpNoDelay(true);
        return s;
    }
}
