package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ContextList;

/**
 * The context property names a dynamic request sends.
 */
public class ContextListImpl extends ContextList {
    /**
     * Only add puts entries in, so every entry is a String and the cast in item holds.
     */
    private final List items = new ArrayList();

    /** Creates an empty list. */
    public ContextListImpl(org.omg.CORBA.ORB orb) {
    }

    /** Returns the number of names. */
    public int count() { return items.size(); }

    /** Adds a context property name. */
    public void add(String name) { items.add(name); }

    /** Returns the name at index. */
    public String item(int index) throws Bounds {
        // The bounds check comes first, so callers get the declared Bounds rather than an
        // IndexOutOfBoundsException.
        if (index < 0 || index >= items.size())
            throw new Bounds();
        return (String) items.get(index);
    }

    /** Removes the name at index. */
    public void remove(int index) throws Bounds {
        // Called only for its bounds check. Nothing is removed for a bad index.
        item(index);
        items.remove(index);
    }
}
