package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference: a type id and the profiles that tell where the object is.
 */
public interface IOR {

    /** @return the first profile (the one calls go to), or null for the null reference */
    Profile getProfile();

    /** @return the IIOP profile of that index */
    Profile getProfile(int index);

    /** @return "IOR:" followed by the hex digits of the encapsulated reference */
    String stringify();

    /** @return the repository id of the object's most derived type ("" when unknown) */
    String getTypeId();

    /** @return true for the null reference (empty type id, no profiles) */
    boolean isNull();

    /** Writes the reference (type id, then the tagged profiles) to a CDR stream. */
    void write(org.omg.CORBA.portable.OutputStream out);
}
