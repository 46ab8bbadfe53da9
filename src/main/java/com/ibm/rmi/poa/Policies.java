package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.*;

/**
 * The seven POA policy objects. Each holds its policy type and the int form of its value; the
 * POA reads them through {@link Base#value}.
 */
final class Policies {

    private Policies() {
    }

    /** Policy type of the thread policy; the other POA policy types follow it. */
    static final int FIRST = THREAD_POLICY_ID.value;

    /** Number of POA policy types. */
    static final int COUNT = REQUEST_PROCESSING_POLICY_ID.value - FIRST + 1;

    /** Common part of the POA policies. */
    abstract static class Base extends LocalObject implements Policy {
        final int type;
        final int value;

        Base(int type, int value) {
            this.type = type;
            this.value = value;
        }

        /** The policy type. */
        public int policy_type() {
            return type;
        }

        /** The policy is immutable, so it is its own copy. */
        public Policy copy() {
            return this;
        }

        /** Nothing to release. */
        public void destroy() {
        }
    }

    static final class Thread extends Base implements ThreadPolicy {
        Thread(ThreadPolicyValue v) { super(THREAD_POLICY_ID.value, v.value()); }
        /** The value. */
        public ThreadPolicyValue value() { return ThreadPolicyValue.from_int(value); }
    }

    static final class Lifespan extends Base implements LifespanPolicy {
        Lifespan(LifespanPolicyValue v) { super(LIFESPAN_POLICY_ID.value, v.value()); }
        /** The value. */
        public LifespanPolicyValue value() { return LifespanPolicyValue.from_int(value); }
    }

    static final class IdUniqueness extends Base implements IdUniquenessPolicy {
        IdUniqueness(IdUniquenessPolicyValue v) { super(ID_UNIQUENESS_POLICY_ID.value, v.value()); }
        /** The value. */
        public IdUniquenessPolicyValue value() { return IdUniquenessPolicyValue.from_int(value); }
    }

    static final class IdAssignment extends Base implements IdAssignmentPolicy {
        IdAssignment(IdAssignmentPolicyValue v) { super(ID_ASSIGNMENT_POLICY_ID.value, v.value()); }
        /** The value. */
        public IdAssignmentPolicyValue value() { return IdAssignmentPolicyValue.from_int(value); }
    }

    static final class ImplicitActivation extends Base implements ImplicitActivationPolicy {
        ImplicitActivation(ImplicitActivationPolicyValue v) { super(IMPLICIT_ACTIVATION_POLICY_ID.value, v.value()); }
        /** The value. */
        public ImplicitActivationPolicyValue value() { return ImplicitActivationPolicyValue.from_int(value); }
    }

    static final class ServantRetention extends Base implements ServantRetentionPolicy {
        ServantRetention(ServantRetentionPolicyValue v) { super(SERVANT_RETENTION_POLICY_ID.value, v.value()); }
        /** The value. */
        public ServantRetentionPolicyValue value() { return ServantRetentionPolicyValue.from_int(value); }
    }

    static final class RequestProcessing extends Base implements RequestProcessingPolicy {
        RequestProcessing(RequestProcessingPolicyValue v) { super(REQUEST_PROCESSING_POLICY_ID.value, v.value()); }
        /** The value. */
        public RequestProcessingPolicyValue value() { return RequestProcessingPolicyValue.from_int(value); }
    }
}
