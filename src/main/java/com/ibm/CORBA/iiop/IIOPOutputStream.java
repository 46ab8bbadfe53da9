package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/**
 * The output stream of one GIOP message (a Request, Reply, LocateRequest or LocateReply):
 * it leaves room for the 12-byte GIOP header, which the connection fills when it sends.
 */
public class IIOPOutputStream extends com.ibm.rmi.iiop.CDROutputStream implements ServerResponse {

    private final Connection connection;
    private int messageType;
    /**
     * The message version defaults to GIOP 1.2.
     */
    private int giopMinor = 2;
    private int requestId;
    /**
     * True unless the request is marked oneway.
     */
    private boolean responseExpected = true;
    private int replyStatus;

    /** Creates the stream of a message to send on a connection (or null). */
    public IIOPOutputStream(ORB orb, Connection connection) {
        // The first HEADER_SIZE bytes are reserved for the GIOP header, which the connection
        // writes when it sends.
        super(orb, orb.getBufferSize(), com.ibm.rmi.iiop.GIOP.HEADER_SIZE);
        this.connection = connection;
    }

    /** @return the connection the message goes to */
    public Connection getConnection() { return connection; }

    /** Sets what the message is: GIOP type, minor version and request id. */
    public void setMessage(int type, int minor, int requestId) {
        this.messageType = type;
        this.giopMinor = minor;
        this.requestId = requestId;
        // The minor goes to the stream too, not just to the header field.
        setGIOPMinor(minor);
    }

    /** @return the GIOP message type */
    public int getMessageType() { return messageType; }

    /** @return the GIOP minor version */
    public int getGIOPMinor() { return giopMinor; }

    /** @return the request id */
    public int getRequestId() { return requestId; }

    /** @return false for a oneway request */
    public boolean isResponseExpected() { return responseExpected; }

    /** @param b whether a reply is expected */
    public void setResponseExpected(boolean b) { responseExpected = b; }

    /** {@inheritDoc} */
    public int getReplyStatus() { return replyStatus; }

    /** @param status the reply status written in the header */
    public void setReplyStatus(int status) { replyStatus = status; }
}
