package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.*;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynValueBox;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

import com.ibm.CORBA.ras.ORBRas;

/**
 * A DynAny of a value box: one component, the boxed value, unless null.
 */
public class DynValueBoxImpl extends DynValueCommonImpl implements DynValueBox {
    DynValueBoxImpl(ORB orb, TypeCode type) {
        super(orb, type);
    }

    /** Returns the boxed value; InvalidValue if null. */
    public Any get_boxed_value() throws InvalidValue {
        return get_boxed_value_as_dyn_any().to_any();
    }

    /** Sets the boxed value (making a null value non-null); TypeMismatch for another type. */
    public void set_boxed_value(Any boxed) throws TypeMismatch {
        // Checked before set_to_value so a mismatched type leaves a null box null.
        if (!types[0].equivalent(boxed.type())) throw new TypeMismatch();
        // A value that is already non-null keeps its component, which from_any then overwrites.
        set_to_value();
        try {
            comps.get(0).from_any(boxed);
        } catch (InvalidValue e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "set_boxed_value:38", e);
            // InvalidValue is reported as TypeMismatch, the only exception this operation
            // declares.
            throw new TypeMismatch();
        }
    }

    /** Returns the boxed value as a DynAny; InvalidValue if null. */
    public DynAny get_boxed_value_as_dyn_any() throws InvalidValue {
        if (is_null()) throw new InvalidValue();
        return comps.get(0);
    }

    /** Sets the boxed value from a DynAny (making a null value non-null). */
    public void set_boxed_value_as_dyn_any(DynAny boxed) throws TypeMismatch {
        // Going through an Any applies set_boxed_value's type check.
        set_boxed_value(boxed.to_any());
    }
}
