package com.ibm.CORBA.iiop;

/**
 * A GIOP request as seen by the server: its target and operation.
 */
public interface Request {

    /**
     * Returns the object key the request addresses.
     *
     * @return the object key
     */
    ObjectKey getObjectKeyObject();

    /**
     * Returns the name of the operation invoked.
     *
     * @return the operation name
     */
    String getOperationName();
}
