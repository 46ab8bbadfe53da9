package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynSequence;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;

/**
 * A DynAny of a sequence: one component per element; starts empty.
 */
public class DynSequenceImpl extends DynAnyImpl implements DynSequence {
    DynSequenceImpl(ORB orb, TypeCode type) {
        super(orb, type);
    }

    /**
     * A new sequence has no elements, unlike an array.
     */
    void init() {
    }

    void read(InputStream in) {
        // The length prefix decides how many element components are rebuilt before their values
        // are read.
        int n = in.read_ulong();
        comps.clear();
        for (int i = 0; i < n; i++) comps.add(make(orb, types[0]));
        super.read(in);
    }

    void write(OutputStream out) {
        // The length goes first, as read expects.
        out.write_ulong(comps.size());
        super.write(out);
    }

    void checkLength(int n) throws InvalidValue {
        // A bound of 0 means unbounded, so then only a negative length fails.
        if (n < 0 || bound() > 0 && n > bound()) throw new InvalidValue();
    }

    /** Returns the number of elements. */
    public int get_length() {
        return component_count();
    }

    /** Sets the number of elements (new ones at default values); InvalidValue beyond the bound. */
    public void set_length(int len) throws InvalidValue {
        checkLength(len);
        int n = get_length();
        // Growing a sequence with no current position makes the first new element current.
        if (len > n && pos < 0) pos = n;
        while (comps.size() < len) comps.add(make(orb, types[0]));
        while (comps.size() > len) comps.remove(comps.size() - 1);
        // Shrinking below the current position leaves no current position.
        if (pos >= len) pos = -1;
    }
}
