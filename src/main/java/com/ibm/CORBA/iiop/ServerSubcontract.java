package com.ibm.CORBA.iiop;

/**
 * The server side of object references: export, destroy, dispatch and locate.
 */
public interface ServerSubcontract {

    /**
     * Exports a servant (an ObjectImpl) under the user key (null: the object manager chooses one)
     * with the template profile (null: none); returns the servant, now carrying its delegate.
     */
    Object createObjref(UserKey key, Object servant, Profile profile);

    /** Removes an exported servant. */
    void destroyObjref(Object ref);

    /** Serves a request and returns the reply. */
    ServerResponse dispatch(ServerRequest req);

    /** @return null when the object of the key is here, else the reference to forward to */
    IOR locate(ObjectKey key);
}
