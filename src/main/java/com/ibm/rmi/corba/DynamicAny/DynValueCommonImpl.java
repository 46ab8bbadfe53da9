package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynValueCommon;

/**
 * The base of DynAnys of value types and value boxes: null (no components) or a value whose
 * components are the state members (or the boxed value). The CDR form is a value tag, the
 * repository id and the members; a null value is tag 0.
 */
public abstract class DynValueCommonImpl extends DynAnyImpl implements DynValueCommon {
    /** True for a null value. */
    boolean nul = true;

    DynValueCommonImpl(ORB orb, TypeCode type) {
        super(orb, type);
    }

    void init() {
    }

    /** True for a null value. */
    public boolean is_null() {
        check();
        return nul;
    }

    /** Makes the value null. */
    public void set_to_null() {
        check();
        nul = true;
        comps.clear();
        // No components, so no current position.
        pos = -1;
    }

    /** Replaces a null value with one whose members have their default values. */
    public void set_to_value() {
        check();
        // A non-null value keeps its members as they are.
        if (!nul) return;
        nul = false;
        for (TypeCode t : types) comps.add(make(orb, t));
        seek(0);
    }

    void read(InputStream in) {
        int tag = in.read_long();
        // Cleared first so a null tag leaves no old members.
        set_to_null();
        if (tag == 0) return;
        // Value tags lie in 0x7fffff00 to 0x7fffffff; anything else is rejected.
        if ((tag & 0xffffff00) != 0x7fffff00) {
            throw new MARSHAL("value tag " + Integer.toHexString(tag), 1229125123, CompletionStatus.COMPLETED_NO);
        }
        // Bit 0x01: a codebase URL string precedes the type information.
        if ((tag & 1) != 0) in.read_string();
        // Bits 0x06: 2 means one repository id, 6 a count and that many, 0 none; all are skipped.
        int n = (tag & 6) == 2 ? 1 : (tag & 6) == 6 ? in.read_long() : 0;
        for (int i = 0; i < n; i++) in.read_string();
        // Bit 0x08 marks chunked encoding: a chunk size comes before the members and an end tag
        // after them.
        if ((tag & 8) != 0) in.read_long();
        set_to_value();
        super.read(in);
        if ((tag & 8) != 0) in.read_long();
    }

    void write(OutputStream out) {
        if (nul) {
            out.write_long(0);
            return;
        }
        // Always written unchunked, with one repository id and no codebase.
        out.write_long(0x7fffff02);
        out.write_string(id());
        super.write(out);
    }

    /** Equal also in being null or not. */
    public boolean equal(DynAny d) {
        // d is cast to DynValueCommon only after super.equal holds.
        return super.equal(d) && ((DynValueCommon) d).is_null() == nul;
    }
}
