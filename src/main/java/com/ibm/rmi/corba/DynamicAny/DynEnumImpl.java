package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynEnum;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;

/**
 * A DynAny of an enum: no components; the value (the enumerator's ordinal) is kept in an Any.
 */
public class DynEnumImpl extends DynAnyImpl implements DynEnum {
    DynEnumImpl(ORB orb, TypeCode type) {
        super(orb, type);
    }

    /** Returns the enumerator's name. */
    public String get_as_string() {
        return names[get_as_ulong()];
    }

    /** Sets the value by the enumerator's name; InvalidValue for an unknown name. */
    public void set_as_string(String name) throws InvalidValue {
        // An unknown name gives index -1, which set_as_ulong rejects with InvalidValue.
        set_as_ulong(java.util.Arrays.asList(names).indexOf(name));
    }

    /** Returns the enumerator's ordinal. */
    public int get_as_ulong() {
        check();
        return value.create_input_stream().read_ulong();
    }

    /** Sets the value by the enumerator's ordinal; InvalidValue out of range. */
    public void set_as_ulong(int ordinal) throws InvalidValue {
        check();
        // Only ordinals 0 to names.length - 1 name an enumerator.
        if (ordinal < 0 || ordinal >= names.length) throw new InvalidValue();
        OutputStream out = orb.create_output_stream();
        out.write_ulong(ordinal);
        // The ordinal is written as a ulong and read back into the Any under the enum's TypeCode,
        // so the Any holds it as that enum.
        value.read_value(out.create_input_stream(), real);
    }
}
