package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.*;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;

import com.ibm.CORBA.ras.ORBRas;

/**
 * The ORB's DynAnyFactory (initial reference "DynAnyFactory"). TypeCodes of kind tk_Principal,
 * tk_native, tk_abstract_interface and tk_longdouble raise InconsistentTypeCode.
 */
public class DynAnyFactoryImpl extends LocalObject implements DynAnyFactory {
    private final com.ibm.rmi.corba.ORB orb;

    /** Creates the factory for an ORB. */
    public DynAnyFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /** Creates a DynAny holding a copy of the type and value of an Any. */
    public DynAny create_dyn_any(Any value) throws InconsistentTypeCode {
        return create(null, value);
    }

    /** Creates a DynAny of a type at its default value. */
    public DynAny create_dyn_any_from_type_code(TypeCode type) throws InconsistentTypeCode {
        return create(type, null);
    }

    private DynAny create(TypeCode type, Any value) throws InconsistentTypeCode {
        try {
            DynAnyImpl d = value == null ? DynAnyImpl.make(orb, type) : DynAnyImpl.load(orb, value);
            // Only DynAnys handed out by the factory are marked top, so destroy on them also
            // destroys their components. Components made inside keep top false.
            d.top = true;
            return d;
        } catch (BAD_TYPECODE e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "create:63", e);
            throw new InconsistentTypeCode();
        }
    }
}
