package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * A DynAny of a value type: its components are the state members, those of the concrete base
 * types first. The member operations raise InvalidValue on a null value.
 */
public class DynValueImpl extends DynValueCommonImpl implements DynValue {
    DynValueImpl(ORB orb, TypeCode type) {
        super(orb, type);
    }

    private void notNull() throws InvalidValue {
        // Member operations report a null value as InvalidValue.
        if (is_null()) throw new InvalidValue();
    }

    /** The current member's name. */
    public String current_member_name() throws TypeMismatch, InvalidValue {
        notNull();
        // The null check runs before the base lookup, so a null value always gives InvalidValue
        // here.
        return super.current_member_name();
    }

    /** The current member's kind. */
    public TCKind current_member_kind() throws TypeMismatch, InvalidValue {
        notNull();
        return super.current_member_kind();
    }

    /** The members as name-value pairs. */
    public NameValuePair[] get_members() throws InvalidValue {
        notNull();
        return pairs();
    }

    /** Sets the members (making a null value non-null). */
    public void set_members(NameValuePair[] value) throws TypeMismatch, InvalidValue {
        super.set_members(value);
        // Cleared only after the base call returns, so a failed set keeps the null flag.
        nul = false;
    }

    /** The members as name-DynAny pairs. */
    public NameDynAnyPair[] get_members_as_dyn_any() throws InvalidValue {
        notNull();
        return pairsDyn();
    }

    /** Sets the members from name-DynAny pairs (making a null value non-null). */
    public void set_members_as_dyn_any(NameDynAnyPair[] value) throws TypeMismatch, InvalidValue {
        super.set_members_as_dyn_any(value);
        // As in set_members, a failure leaves the null flag unchanged.
        nul = false;
    }
}
