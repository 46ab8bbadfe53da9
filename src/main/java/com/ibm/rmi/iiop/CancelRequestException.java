package com.ibm.rmi.iiop;

/**
 * Thrown on the server when the client cancelled a request (GIOP CancelRequest):
 * no reply is sent for it.
 */
public class CancelRequestException extends RuntimeException {

    /** Creates the exception for a request id. */
    public CancelRequestException(int requestId) {
        // The request id is kept only in the message text.
        super("request " + requestId + " cancelled");
    }
}
