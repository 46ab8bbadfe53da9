package com.ibm.rmi.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.NamedValue;

/**
 * A named value: a name, an Any and the argument mode flags (ARG_IN, ARG_OUT, ARG_INOUT).
 */
public class NamedValueImpl extends NamedValue {
    private final String name;
    private final Any value;
    private final int flags;

    /** Creates a named value; a null Any is replaced by a new empty one. */
    public NamedValueImpl(org.omg.CORBA.ORB orb, String name, Any value, int flags) {
        this.name = name;
        // Ensures value() never returns null, so callers can set its type directly.
        this.value = value == null ? orb.create_any() : value;
        this.flags = flags;
    }

    /** Returns the name. */
    public String name() { return name; }

    /** Returns the value. */
    public Any value() { return value; }

    /** Returns the argument mode flags. */
    public int flags() { return flags; }
}
