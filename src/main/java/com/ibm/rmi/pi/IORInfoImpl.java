package com.ibm.rmi.pi;

import org.omg.CORBA.*;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.*;

/**
 * What IOR interceptors see while a reference is made: they add tagged components to its
 * IIOP profile.
 */
public class IORInfoImpl extends LocalObject implements IORInfo {
    private final com.ibm.rmi.IIOPProfile profile;

    /**
     * Made for each reference by InterceptorManager.establishComponents and shared by all IOR
     * interceptors for it.
     */
    IORInfoImpl(com.ibm.rmi.IIOPProfile profile) {
        this.profile = profile;
    }

    /** No policies are known. */
    public Policy get_effective_policy(int type) {
        // No policy is tracked here, so every type raises INV_POLICY.
        throw new INV_POLICY("no policy " + type, 3 | OMGVMCID.value, CompletionStatus.COMPLETED_NO);
    }

    /** Adds a component to the profile. */
    public void add_ior_component(TaggedComponent c) { profile.addComponent(c.tag, c.component_data); }

    /** Adds a component to the IIOP profile (the only profile made). */
    public void add_ior_component_to_profile(TaggedComponent c, int profileId) {
        // Only the IIOP profile is made, so any other profile id raises BAD_PARAM and nothing is
        // added.
        if (profileId != TAG_INTERNET_IOP.value)
            throw new BAD_PARAM("no profile " + profileId, 29 | OMGVMCID.value, CompletionStatus.COMPLETED_NO);
        add_ior_component(c);
    }

    /** Not implemented. */
    public int manager_id() { throw notImplemented("manager_id"); }

    /** Not implemented. */
    public short state() { throw notImplemented("state"); }

    /** Not implemented. */
    public ObjectReferenceTemplate adapter_template() { throw notImplemented("adapter_template"); }

    /** Not implemented. */
    public ObjectReferenceFactory current_factory() { throw notImplemented("current_factory"); }

    /** Not implemented. */
    public void current_factory(ObjectReferenceFactory f) { throw notImplemented("current_factory"); }

    private static NO_IMPLEMENT notImplemented(String op) {
        // Every unsupported operation raises NO_IMPLEMENT with this same minor code, so only the
        // message tells them apart.
        return new NO_IMPLEMENT(op + " not implemented", 1229124389, CompletionStatus.COMPLETED_NO);
    }
}
