package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.*;

/**
 * A DynAny of a struct or an exception: one component per member. An exception's value
 * starts with its repository id.
 */
public class DynStructImpl extends DynAnyImpl implements DynStruct {
    DynStructImpl(ORB orb, TypeCode type) {
        super(orb, type);
    }

    void init() {
        for (TypeCode t : types) comps.add(make(orb, t));
    }

    /**
     * An empty struct or exception reports itself as not composite.
     */
    boolean composite() {
        return !comps.isEmpty();
    }

    void read(InputStream in) {
        // An exception's repository id is read and dropped; the TypeCode already fixes it.
        if (real.kind() == TCKind.tk_except) in.read_string();
        super.read(in);
    }

    void write(OutputStream out) {
        // The exception's id goes before the members, as read expects.
        if (real.kind() == TCKind.tk_except) out.write_string(id());
        super.write(out);
    }

    /** The members as name-value pairs. */
    public NameValuePair[] get_members() {
        return pairs();
    }

    /** The members as name-DynAny pairs. */
    public NameDynAnyPair[] get_members_as_dyn_any() {
        return pairsDyn();
    }
}
