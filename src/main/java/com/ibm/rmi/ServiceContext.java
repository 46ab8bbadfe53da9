package com.ibm.rmi;

/**
 * A GIOP service context: an id and its encapsulated data.
 */
public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext {

    private final int id;
    private final byte[] data;

    /** A context of the id and data (a CDR encapsulation). */
    public ServiceContext(int id, byte[] data) {
        this.id = id;
        // The array is stored as given, not copied, and getData returns this same array.
        this.data = data;
    }

    /** The id. */
    public int getId() {
        return id;
    }

    /** The data. */
    public byte[] getData() {
        return data;
    }
}
