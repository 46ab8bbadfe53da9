package com.ibm.CORBA.transport;

/** The ORB's transport (sockets). A plugin implementing it replaces the default one. */
public interface Transport
{
    /**
     * Opens a listening socket on host (null: all addresses) and port (0: an ephemeral one)
     * with the backlog queueDepth (0: the default).
     */
    java.net.ServerSocket createServerSocket(String host, int port, int queueDepth) throws java.io.IOException;

    /** Connects to a peer, waiting at most timeout milliseconds (0: no limit). */
    java.net.Socket createSocket(String host, int port, int timeout) throws java.io.IOException;
}
