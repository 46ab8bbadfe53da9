package com.ibm.rmi.pi;

import org.omg.CORBA.*;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;

/** What ORB initializers see during pre_init and post_init; unusable after. */
public class ORBInitInfoImpl extends LocalObject implements ORBInitInfo {
    private final com.ibm.rmi.corba.ORB orb;
    private final InterceptorManager manager;
    private boolean complete;

    ORBInitInfoImpl(com.ibm.rmi.corba.ORB orb, InterceptorManager manager) {
        this.orb = orb;
        this.manager = manager;
    }

    /** Ends initialization: later calls raise OBJECT_NOT_EXIST. */
    void complete() { complete = true; }

    private void check() {
        // Every operation checks this first. An initializer holding the info cannot add
        // interceptors or slots after the lists and slot count are fixed.
        if (complete)
            throw new OBJECT_NOT_EXIST("ORB initialization is over", 1229124386, CompletionStatus.COMPLETED_NO);
    }

    /** Returns the arguments given to ORB.init. */
    public String[] arguments() {
        check();
        String[] a = ((com.ibm.CORBA.iiop.ORB) orb).getArguments();
        // Returns a copy, so changing the array leaves the ORB's arguments unchanged. With no
        // arguments an empty array is returned.
        return a == null ? new String[0] : a.clone();
    }

    /** Returns the ORB id (the default ORB's is empty). */
    public String orb_id() {
        check();
        // Always empty, whatever ORB this is.
        return "";
    }

    /** Returns the ORB's codec factory. */
    public CodecFactory codec_factory() {
        check();
        // Each call gives a new factory that holds only the ORB.
        return new CodecFactoryImpl(orb);
    }

    /** Registers an initial reference; an empty or used name is invalid. */
    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        check();
        try {
            ((com.ibm.CORBA.iiop.ORB) orb).register_initial_reference(id, obj);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            // The ORB's InvalidName is mapped to the ORBInitInfo one with the same message.
            throw new InvalidName(e.getMessage());
        }
    }

    /** Resolves an initial reference. */
    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        check();
        try {
            return orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            // The message becomes the id asked for.
            throw new InvalidName(id);
        }
    }

    /** Adds a client request interceptor. */
    public void add_client_request_interceptor(ClientRequestInterceptor i) throws DuplicateName {
        check();
        manager.add(InterceptorManager.CLIENT, i);
    }

    /** Adds a server request interceptor. */
    public void add_server_request_interceptor(ServerRequestInterceptor i) throws DuplicateName {
        check();
        manager.add(InterceptorManager.SERVER, i);
    }

    /** Adds an IOR interceptor. */
    public void add_ior_interceptor(IORInterceptor i) throws DuplicateName {
        check();
        manager.add(InterceptorManager.IOR, i);
    }

    /** Allocates a PICurrent slot. */
    public int allocate_slot_id() {
        check();
        // Slot ids run 0, 1, 2 in call order across all initializers.
        return manager.allocateSlot();
    }

    /** Registers a policy factory with the ORB. */
    public void register_policy_factory(int type, PolicyFactory factory) {
        check();
        orb.register_policy_factory(type, factory);
    }
}
