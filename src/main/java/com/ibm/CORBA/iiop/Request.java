package com.ibm.CORBA.iiop;

/**
 * A GIOP request as seen by the server: its target and operation.
 */
public interface Request {

    /** @return the object key the request addresses */
    ObjectKey getObjectKeyObject();

    /** @return the name of the operation invoked */
    String getOperationName();
}
