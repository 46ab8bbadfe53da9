package com.ibm.rmi.io;

import java.lang.reflect.Field;

/**
 * A serializable field of a class: its name, type and, when bound, the reflected field.
 * Fields sort as java.io.ObjectStreamField sorts: primitives first, then by name.
 */
public class ObjectStreamField implements Comparable {
    private final String name;
    private final Class type;
    private Field field;

    /** Makes the field description of a reflected field, bound to it. */
    public ObjectStreamField(Field field) {
        // Name and type are taken from the reflected field, so both constructors describe it in
        // the same way.
        this(field.getName(), field.getType());
        this.field = field;
    }

    /** Makes an unbound field description of the given name and type. */
    public ObjectStreamField(String name, Class type) {
        this.name = name;
        this.type = type;
    }

    /** Returns the field name. */
    public String getName() {
        return name;
    }

    /** Returns the field type. */
    public Class getType() {
        return type;
    }

    /**
     * Returns the JVM type signature of the field type, for example "I" or "Ljava/lang/String;".
     */
    public String getSignature() {
        // The same type always gives the same signature, for example int gives "I".
        return ObjectStreamClass.getSignature(type);
    }

    /** Returns the reflected field, or null if unbound. */
    public Field getField() {
        return field;
    }

    /** Binds this description to a reflected field. */
    public void setField(Field field) {
        this.field = field;
    }

    /** Orders primitive fields before object fields, then by name. */
    public int compareTo(Object o) {
        ObjectStreamField other = (ObjectStreamField) o;
        // Names compare with String.compareTo, which is case-sensitive, so "Z" sorts before "a".
        // For example, fields int b, String c and int a sort as a, b, c.
        boolean prim = type.isPrimitive();
        if (prim != other.type.isPrimitive()) {
            return prim ? -1 : 1;
        }
        return name.compareTo(other.name);
    }

    /** Returns the type signature and the name. */
    public String toString() {
        return getSignature() + " " + name;
    }
}
