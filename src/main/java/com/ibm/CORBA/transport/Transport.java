package com.ibm.CORBA.transport;

/**
 * The ORB's transport (sockets). A plugin implementing it replaces the default one.
 */
public interface Transport
{
    /**
     * Opens a listening socket.
     *
     * @param host the local host name or address to bind, or null for all
     * @param port the port, 0 for an ephemeral one
     * @param queueDepth the backlog, 0 for the default
     * @return the bound server socket
     * @throws java.io.IOException when it cannot be opened
     */
    java.net.ServerSocket createServerSocket(String host, int port, int queueDepth) throws java.io.IOException;

    /**
     * Opens a connection to a peer.
     *
     * @param host the peer host
     * @param port the peer port
     * @param timeout the connect timeout in milliseconds, 0 for none
     * @return the connected socket
     * @throws java.io.IOException when it cannot connect
     */
    java.net.Socket createSocket(String host, int port, int timeout) throws java.io.IOException;
}
