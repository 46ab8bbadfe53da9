package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.*;

/**
 * The seven POA policy objects. Each holds its policy type, its value and the int form of the
 * value, which the POA reads.
 */
final class Policies {

    /**
     * Holds only the nested policy classes; never instantiated.
     */
    private Policies() {
    }

    /** Policy type of the thread policy; the other POA policy types follow it. */
    static final int FIRST = THREAD_POLICY_ID.value;

    /** Number of POA policy types. */
    static final int COUNT = REQUEST_PROCESSING_POLICY_ID.value - FIRST + 1;

    /** Common part of the POA policies; V is the policy's value type. */
    abstract static class Base<V> extends LocalObject implements Policy {
        final int type;
        final V policyValue;
        /**
         * The int form of policyValue, kept so the POA can compare values without the enum object;
         * every subclass passes v.value() here.
         */
        final int value;

        /**
         * Subclasses pass their fixed policy id, so policy_type() always matches the interface the
         * object implements.
         */
        Base(int type, V policyValue, int value) {
            this.type = type;
            this.policyValue = policyValue;
            this.value = value;
        }

        /** The policy type. */
        public int policy_type() {
            return type;
        }

        /** The value. */
        public V value() {
            return policyValue;
        }

        /** The policy is immutable, so it is its own copy. */
        public Policy copy() {
            // All fields are final and set once in the constructor, so a copy would be
            // indistinguishable from this object.
            return this;
        }

        /** Nothing to release. */
        public void destroy() {
        }
    }

    static final class Thread extends Base<ThreadPolicyValue> implements ThreadPolicy {
        /**
         * A null v fails here with NullPointerException, because v.value() is called at
         * construction.
         */
        Thread(ThreadPolicyValue v) { super(THREAD_POLICY_ID.value, v, v.value()); }
    }

    static final class Lifespan extends Base<LifespanPolicyValue> implements LifespanPolicy {
        Lifespan(LifespanPolicyValue v) { super(LIFESPAN_POLICY_ID.value, v, v.value()); }
    }

    static final class IdUniqueness extends Base<IdUniquenessPolicyValue> implements IdUniquenessPolicy {
        IdUniqueness(IdUniquenessPolicyValue v) { super(ID_UNIQUENESS_POLICY_ID.value, v, v.value()); }
    }

    static final class IdAssignment extends Base<IdAssignmentPolicyValue> implements IdAssignmentPolicy {
        IdAssignment(IdAssignmentPolicyValue v) { super(ID_ASSIGNMENT_POLICY_ID.value, v, v.value()); }
    }

    static final class ImplicitActivation extends Base<ImplicitActivationPolicyValue>
            implements ImplicitActivationPolicy {
        ImplicitActivation(ImplicitActivationPolicyValue v) { super(IMPLICIT_ACTIVATION_POLICY_ID.value, v, v.value()); }
    }

    static final class ServantRetention extends Base<ServantRetentionPolicyValue> implements ServantRetentionPolicy {
        ServantRetention(ServantRetentionPolicyValue v) { super(SERVANT_RETENTION_POLICY_ID.value, v, v.value()); }
    }

    static final class RequestProcessing extends Base<RequestProcessingPolicyValue>
            implements RequestProcessingPolicy {
        RequestProcessing(RequestProcessingPolicyValue v) { super(REQUEST_PROCESSING_POLICY_ID.value, v, v.value()); }
    }
}
