package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.util.RepositoryId;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Repository;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.SendingContext.CodeBaseOperations;

/**
 * The SendingContext CodeBase of this ORB: tells a partner ORB the code base, the bases and
 * the full description of the value classes it is sent, by RMI repository id. Classes are
 * looked up through the thread's context class loader.
 */
public class FVDCodeBaseImpl implements CodeBaseOperations {
    /**
     * Reports version 0.0.0 until setPartnerVersion is called.
     */
    private PartnerVersion partner = new PartnerVersion((short) 0, (short) 0, (short) 0);
    private ORB orb;

    /** Sets the version of the partner ORB this CodeBase describes classes to. */
    public void setPartnerVersion(short major, short minor, short extended) {
        partner = new PartnerVersion(major, minor, extended);
    }

    /** Sets the ORB whose TypeCodes the descriptions are made of. */
    public void setORB(ORB orb) {
        this.orb = orb;
    }

    /** Returns the code base URL of the class with this repository id, "" if it has none. */
    public String implementation(String x) {
        // load throws BAD_PARAM when the class cannot be found, so an unknown id fails instead of
        // yielding "".
        String url = javax.rmi.CORBA.Util.getCodebase(ValueUtility.load(x));
        return url == null ? "" : url;
    }

    /** Same as implementation. */
    public String implementationx(String x) {
        return implementation(x);
    }

    /** Returns the code base URL of each class. */
    public String[] implementations(String[] x) {
        String[] ret = new String[x.length];
        for (int i = 0; i < x.length; i++) {
            ret[i] = implementation(x[i]);
        }
        return ret;
    }

    /** Returns the FullValueDescription of the class with this repository id. */
    public FullValueDescription meta(String x) {
        // setORB must have been called first. The description depends on the partner version, for
        // example whether char is sent as wchar.
        return ValueUtility.translate(orb, ObjectStreamClass.lookup(ValueUtility.load(x)), partner);
    }

    /** Returns the FullValueDescription of each class. */
    public FullValueDescription[] metas(String[] x) {
        FullValueDescription[] ret = new FullValueDescription[x.length];
        for (int i = 0; i < x.length; i++) {
            ret[i] = meta(x[i]);
        }
        return ret;
    }

    /**
     * Returns the repository ids of the serializable superclasses of the class with this
     * repository id, the direct superclass first.
     */
    public String[] bases(String x) {
        List<String> ids = new ArrayList<>();
        // Stops at the first superclass that is not serializable. For example, for C extends B
        // extends A extends Object, with A and B serializable, the result is [B, A].
        for (Class c = ValueUtility.serializableSuperclass(ValueUtility.load(x)); c != null;
             c = ValueUtility.serializableSuperclass(c)) {
            ids.add(RepositoryId.createForJavaType(c, false));
        }
        // A class with no serializable superclass gives an empty array.
        return ids.toArray(new String[0]);
    }

    /** No interface repository is offered. */
    public Repository get_ir() {
        throw new NO_IMPLEMENT("get_ir not implemented", 1229124121, CompletionStatus.COMPLETED_NO);
    }
}
