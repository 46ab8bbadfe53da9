package com.ibm.CORBA.iiop;

/**
 * A request handed to a server subcontract's dispatch.
 */
public interface ServerRequest extends Request {

    /**
     * Returns the GIOP request id.
     *
     * @return the request id
     */
    int getRequestId();

    /**
     * Tells whether the client waits for a reply.
     *
     * @return false for a oneway request
     */
    boolean isResponseExpected();
}
