package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A list of named values, used for DII arguments and DSI parameters.
 */
public class NVListImpl extends NVList {
    private final org.omg.CORBA.ORB orb;
    private final List items;

    /** Creates an empty list sized for count items. */
    public NVListImpl(org.omg.CORBA.ORB orb, int count) {
        this.orb = orb;
        // A negative count is treated as 0, because ArrayList rejects a negative capacity.
        items = new ArrayList(Math.max(count, 0));
    }

    /** Returns the number of items. */
    public int count() { return items.size(); }

    /** Adds an unnamed item with an empty value. */
    public NamedValue add(int flags) { return add_value("", null, flags); }

    /** Adds a named item with an empty value. */
    public NamedValue add_item(String name, int flags) { return add_value(name, null, flags); }

    /** Adds a named item with the given value. */
    public NamedValue add_value(String name, Any value, int flags) {
        NamedValue nv = new NamedValueImpl(orb, name, value, flags);
        items.add(nv);
        return nv;
    }

    /** Returns the item at index. */
    public NamedValue item(int index) throws Bounds {
        if (index < 0 || index >= items.size())
            throw new Bounds();
        return (NamedValue) items.get(index);
    }

    /** Removes the item at index. */
    public void remove(int index) throws Bounds {
        // Checks the index first, so a bad index throws Bounds rather than
        // IndexOutOfBoundsException.
        item(index);
        items.remove(index);
    }

    /** Writes the values of the items whose mode is not skip. */
    static void write(NVList list, int skip, OutputStream out) throws Bounds {
        // Items go in list order; the caller passes ARG_OUT as skip when writing and ARG_IN as
        // skip when reading.
        for (int i = 0; i < list.count(); i++) {
            NamedValue nv = list.item(i);
            // Flags are compared by equality, so an item whose flags carry extra bits is never
            // skipped.
            if (nv.flags() != skip)
                nv.value().write_value(out);
        }
    }

    /** Reads the values of the items whose mode is not skip. */
    static void read(NVList list, int skip, InputStream in) throws Bounds {
        for (int i = 0; i < list.count(); i++) {
            NamedValue nv = list.item(i);
            if (nv.flags() != skip)
                nv.value().read_value(in, nv.value().type());
        }
    }
}
