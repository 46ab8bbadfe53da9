package com.ibm.CORBA.iiop;

/**
 * A reply being written by the server: an output stream (the ORB's
 * IIOPOutputStream) positioned after the reply header.
 */
public interface ServerResponse {

    /** @return the GIOP reply status of this response (0 NO_EXCEPTION .. 5 NEEDS_ADDRESSING_MODE) */
    int getReplyStatus();
}
