package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.TypeCode;

/**
 * The TypeCodes of the user exceptions a dynamic request may raise.
 */
public class ExceptionListImpl extends ExceptionList {
    /**
     * Holds only TypeCodes, since add takes nothing else; item relies on that for its cast.
     */
    private final List items = new ArrayList();

    /** Returns the number of TypeCodes. */
    public int count() { return items.size(); }

    /** Adds an exception TypeCode. */
    public void add(TypeCode tc) { items.add(tc); }

    /** Returns the TypeCode at index. */
    public TypeCode item(int index) throws Bounds {
        if (index < 0 || index >= items.size())
            throw new Bounds();
        return (TypeCode) items.get(index);
    }

    /** Removes the TypeCode at index. */
    public void remove(int index) throws Bounds {
        // Checks the index first, so a bad index throws Bounds rather than
        // IndexOutOfBoundsException.
        item(index);
        items.remove(index);
    }
}
