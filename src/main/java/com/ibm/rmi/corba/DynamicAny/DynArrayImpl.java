package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynArray;

/**
 * A DynAny of an array: one component per element, as many as the TypeCode's length.
 */
public class DynArrayImpl extends DynAnyImpl implements DynArray {
    DynArrayImpl(ORB orb, TypeCode type) {
        super(orb, type);
    }

    void init() {
        // Adds exactly bound() components of the element type, so a zero length gives none.
        for (int i = bound(); i > 0; i--) comps.add(make(orb, types[0]));
    }
}
