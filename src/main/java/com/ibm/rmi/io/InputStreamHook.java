package com.ibm.rmi.io;

/** Helpers for reading values through the RMI-IIOP stream protocol. */
public class InputStreamHook {
    /**
     * Translates java.io.ObjectStreamField descriptions (a class's serialPersistentFields)
     * into unbound com.ibm.rmi.io.ObjectStreamFields of the same names and types.
     *
     * @return an array of type com.ibm.rmi.io.ObjectStreamField[]
     */
    public static Object[] translateFields(Object[] fields) {
        // The result has the same length and order as the input. Every element must be a
        // java.io.ObjectStreamField. The results stay unbound until setField is called.
        ObjectStreamField[] ret = new ObjectStreamField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            java.io.ObjectStreamField f = (java.io.ObjectStreamField) fields[i];
            ret[i] = new ObjectStreamField(f.getName(), f.getType());
        }
        return ret;
    }
}
