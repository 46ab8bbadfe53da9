/*
 * Answers every Delegate operation of a disconnected object by throwing OBJECT_NOT_EXIST with
 * status COMPLETED_NO, so a stub holding this delegate fails on any use instead of reaching a
 * servant. It keeps no state, so one instance can serve any number of stubs.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The delegate of a disconnected object: every call answers OBJECT_NOT_EXIST.
 */
public class DisconnectedDelegate extends org.omg.CORBA.portable.Delegate {

    /**
     * Builds a new exception on each call, so each throw carries its own stack trace; COMPLETED_NO
     * reports that no part of the operation ran.
     */
    private static OBJECT_NOT_EXIST gone() {
        return new OBJECT_NOT_EXIST("Object disconnected", 1229126537, CompletionStatus.COMPLETED_NO);
    }

    /** Disconnected. */
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw gone();
    }

    /** Disconnected. */
    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        throw gone();
    }

    /** Disconnected. */
    public void release(org.omg.CORBA.Object self) {
        // Even release throws, so cleanup code that releases references must expect
        // OBJECT_NOT_EXIST here.
        throw gone();
    }

    /** Disconnected. */
    public boolean is_a(org.omg.CORBA.Object self, String id) {
        throw gone();
    }

    /** Disconnected. */
    public boolean non_existent(org.omg.CORBA.Object self) {
        throw gone();
    }

    /** Disconnected. */
    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object rhs) {
        throw gone();
    }

    /** Disconnected. */
    public int hash(org.omg.CORBA.Object self, int max) {
        throw gone();
    }

    /** Disconnected. */
    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String op) {
        throw gone();
    }

    /** Disconnected. */
    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
            org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result) {
        throw gone();
    }

    /** Disconnected. */
    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
            org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result, org.omg.CORBA.ExceptionList exc,
            org.omg.CORBA.ContextList ctxs) {
        throw gone();
    }

    /** Disconnected. */
    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        // The ORB cannot be reached through a disconnected stub either.
        throw gone();
    }

    /** Disconnected. */
    public OutputStream request(org.omg.CORBA.Object self, String op, boolean responseExpected) {
        // Throws before any stream exists, so a generated stub fails at its first step and never
        // marshals arguments.
        throw gone();
    }

    /** Disconnected. */
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream out) {
        throw gone();
    }
}
