package com.ibm.rmi.corba.DynamicAny;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynFixed;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

import com.ibm.CORBA.ras.ORBRas;

/**
 * A DynAny of a fixed-point type: no components; the value is kept in an Any.
 */
public class DynFixedImpl extends DynAnyImpl implements DynFixed {
    private final int digits, scale;

    DynFixedImpl(ORB orb, TypeCode type) {
        super(orb, type);
        try {
            digits = real.fixed_digits();
            scale = real.fixed_scale();
        } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            throw fail(this, "DynFixedImpl:29", e);
        }
    }

    void init() {
        value = orb.create_any();
        // The zero carries the type's scale, so get_value shows that many fractional digits, e.g.
        // "0.00" for scale 2.
        value.insert_fixed(BigDecimal.ZERO.setScale(scale), real);
    }

    /** Returns the value as a fixed-point literal without exponent. */
    public String get_value() {
        check();
        return value.extract_fixed().toPlainString();
    }

    /** Sets the value from a literal; false if fractional digits were dropped, InvalidValue if too big. */
    public boolean set_value(String val) throws TypeMismatch, InvalidValue {
        check();
        BigDecimal b;
        try {
            // Surrounding blanks and one trailing d or D, as in a fixed literal, are dropped
            // before parsing.
            b = new BigDecimal(val.trim().replaceFirst("[dD]$", ""));
        } catch (NumberFormatException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "set_value:60", e);
            throw new TypeMismatch();
        }
        // Extra fractional digits are cut toward zero, e.g. 1.239 at scale 2 becomes 1.23.
        BigDecimal r = b.setScale(scale, RoundingMode.DOWN);
        // At most digits - scale integer digits fit; with digits 5 and scale 2, 999.99 passes but
        // 1000.00 does not.
        if (r.precision() - r.scale() > digits - scale) throw new InvalidValue();
        value.insert_fixed(r, real);
        // compareTo ignores scale, so 1.5 stored as 1.50 still returns true.
        return r.compareTo(b) == 0;
    }
}
