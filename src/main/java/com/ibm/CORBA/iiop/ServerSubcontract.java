package com.ibm.CORBA.iiop;

/**
 * The server side of object references: export, destroy, dispatch and locate.
 */
public interface ServerSubcontract {

    /**
     * Exports a servant.
     *
     * @param key the user key, or null to let the object manager choose one
     * @param servant the servant (an ObjectImpl)
     * @param profile the template profile (host, port, version), or null
     * @return the servant, now carrying its delegate
     */
    Object createObjref(UserKey key, Object servant, Profile profile);

    /**
     * Removes an exported servant.
     *
     * @param ref the servant
     */
    void destroyObjref(Object ref);

    /**
     * Serves a request.
     *
     * @param req the request
     * @return the reply
     */
    ServerResponse dispatch(ServerRequest req);

    /**
     * Locates an object.
     *
     * @param key the object key
     * @return null when the object is here, else the reference to forward to
     */
    IOR locate(ObjectKey key);
}
