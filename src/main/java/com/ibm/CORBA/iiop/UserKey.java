package com.ibm.CORBA.iiop;

/**
 * The part of an object key that the object adapter chooses.
 */
public interface UserKey {

    /** @return the key's bytes */
    byte[] getBytes();
}
