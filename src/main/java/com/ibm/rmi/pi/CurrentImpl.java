package com.ibm.rmi.pi;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * PICurrent: the slots allocated by ORB initializers, one table per thread. A request
 * takes a copy of the calling thread's table (client side) or binds its own table to
 * the thread that serves it (server side).
 */
public class CurrentImpl extends LocalObject implements Current {
    private final org.omg.CORBA.ORB orb;
    /**
     * Each thread gets its own table. The request paths swap tables in through setSlots.
     */
    private final ThreadLocal slots = new ThreadLocal();
    /**
     * Stays 0 until initComplete, so any table made before then has no slots.
     */
    private int slotCount;

    /** Creates PICurrent for the ORB; the slot count is set when initialization completes. */
    public CurrentImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /** Sets the number of slots the initializers allocated. */
    void setSlotCount(int count) { slotCount = count; }

    /** Returns the slot of the calling thread; an unset slot is an empty Any. */
    public Any get_slot(int id) throws InvalidSlot {
        return getSlot(orb, getSlots(), id);
    }

    /** Sets the slot of the calling thread. */
    public void set_slot(int id, Any data) throws InvalidSlot {
        setSlot(getSlots(), id, data);
    }

    /** Returns the calling thread's table, made on first use. */
    Any[] getSlots() {
        Any[] s = (Any[]) slots.get();
        // A missing table, or one of another length, is replaced by a fresh empty one, and the old
        // values are dropped. After setSlots(null) this gives the thread a new table.
        if (s == null || s.length != slotCount) {
            s = new Any[slotCount];
            slots.set(s);
        }
        return s;
    }

    /** Binds a request's table to the calling thread (null: a fresh one). */
    void setSlots(Any[] table) { slots.set(table); }

    /** Returns a copy of the calling thread's table. */
    Any[] copySlots() { return getSlots().clone(); }

    /** Returns slot id of the table; an unset slot is an empty Any. */
    static Any getSlot(org.omg.CORBA.ORB orb, Any[] table, int id) throws InvalidSlot {
        if (id < 0 || id >= table.length)
            throw new InvalidSlot();
        // An unset slot returns a new empty Any on each call. Changing that Any does not store it;
        // only setSlot does.
        return table[id] == null ? orb.create_any() : table[id];
    }

    /** Sets slot id of the table. */
    static void setSlot(Any[] table, int id, Any data) throws InvalidSlot {
        if (id < 0 || id >= table.length)
            throw new InvalidSlot();
        // Storing null makes the slot read as unset again.
        table[id] = data;
    }
}
