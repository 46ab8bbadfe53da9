package com.ibm.rmi.corba;

import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The stub string_to_object returns: its one repository id is the reference's type id.
 */
public class GenericStub extends ObjectImpl {

    private final String[] ids;

    /** A stub with the delegate; an empty type id gives CORBA::Object. */
    public GenericStub(String typeId, Delegate delegate) {
        // A null or empty type id falls back to the CORBA::Object id, so _ids() always holds one
        // non-empty id.
        ids = new String[] { typeId == null || typeId.length() == 0 ? "IDL:omg.org/CORBA/Object:1.0" : typeId };
        _set_delegate(delegate);
    }

    /** The type id. */
    public String[] _ids() {
        // Returns a copy, so callers cannot change the stub's id.
        return ids.clone();
    }
}
