package com.ibm.CORBA.iiop;

/**
 * A request handed to a server subcontract's dispatch.
 */
public interface ServerRequest extends Request {

    /** @return the GIOP request id */
    int getRequestId();

    /** @return false for a oneway request */
    boolean isResponseExpected();
}
