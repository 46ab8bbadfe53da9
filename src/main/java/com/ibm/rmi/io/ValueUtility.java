/*
 * Maps Java classes to IDL value descriptions and back. translate builds a FullValueDescription
 * from an ObjectStreamClass: members walks the serializable fields and typeCode builds each
 * field's TypeCode recursively, choosing primitive, wstring box, any, interface, abstract
 * interface, sequence box or value TypeCodes. One set of classes under description is shared
 * through the recursion, so self-referencing types become recursive TypeCodes. getType goes the
 * other way, from a received member to a Java class.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.PRIVATE_MEMBER;
import org.omg.CORBA.PUBLIC_MEMBER;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.VM_CUSTOM;
import org.omg.CORBA.VM_NONE;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;

/** Translates between Java classes and their IDL descriptions in the Java to IDL mapping. */
public class ValueUtility {
    /**
     * PRIMITIVES and KINDS are parallel arrays: index i of one matches index i of the other, so
     * int maps to tk_long and long to tk_longlong; reordering one alone breaks both getType and
     * typeCode.
     */
    private static final Class[] PRIMITIVES = {boolean.class, char.class, byte.class,
        short.class, int.class, long.class, float.class, double.class};
    private static final TCKind[] KINDS = {TCKind.tk_boolean, TCKind.tk_wchar, TCKind.tk_octet,
        TCKind.tk_short, TCKind.tk_long, TCKind.tk_longlong, TCKind.tk_float, TCKind.tk_double};

    /**
     * Returns the Java type of a value member: the primitive type of a primitive TypeCode
     * (char for tk_char and tk_wchar), else the class its RMI repository id names if it can be
     * loaded, else java.lang.Object.
     */
    public static Class getType(ValueMember member) {
        TCKind kind = member.type.kind();
        // KINDS holds only tk_wchar for char, so tk_char, which typeCode sends to partners without
        // wchar, is matched here to still read back as char.
        if (kind == TCKind.tk_char) {
            return char.class;
        }
        for (int i = 0; i < KINDS.length; i++) {
            if (KINDS[i] == kind) {
                return PRIMITIVES[i];
            }
        }
        // Strings travel as boxed wstrings, so this id maps straight to String without a class
        // load.
        if (RepositoryId.WSTRING_ID.equals(member.id)) {
            return String.class;
        }
        // Any other kind is resolved by its repository id; an unloadable class degrades to Object
        // instead of failing.
        try {
            return load(member.id);
        } catch (BAD_PARAM e) {
            ORBRas.orbTrcLogger.exception(4104L, ValueUtility.class.getName(), "getType:1", e);
            return Object.class;
        }
    }

    /** Loads the class of an RMI repository id through the context class loader, else BAD_PARAM. */
    static Class load(String repId) {
        String name = RepositoryId.getClassName(repId);
        try {
            // Passing false loads the class without running its static initializers.
            return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            ORBRas.orbTrcLogger.exception(4104L, ValueUtility.class.getName(), "load:1", e);
            throw new BAD_PARAM("Class not found: " + name, 1229124122, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Returns the FullValueDescription of the class described by osc, as told to a partner of
     * the given version: its serializable fields as members, its serializable superclass as
     * base value, and its TypeCode. Java char is tk_wchar unless the partner does not use
     * wchar; field types of remote and abstract interfaces are object references and abstract
     * interfaces, java.lang.Object, Serializable and Externalizable are any.
     */
    public static FullValueDescription translate(ORB orb, ObjectStreamClass osc, PartnerVersion pv) {
        Class c = osc.forClass();
        String id = RepositoryId.createForJavaType(c, false);
        Set<Class> seen = new HashSet<>();
        // Seeding seen with the described class makes a field of its own type get a recursive
        // TypeCode back to it rather than recursing forever.
        seen.add(c);
        ValueMember[] members = members(orb, osc, id, pv, seen);
        Class sup = serializableSuperclass(c);
        FullValueDescription fvd = new FullValueDescription();
        fvd.name = simpleName(c);
        fvd.id = id;
        fvd.is_custom = osc.isCustomMarshaled();
        fvd.defined_in = "";
        fvd.version = "1.0";
        // Operations, attributes, initializers and interfaces stay empty: only the state of a
        // serializable class is described.
        fvd.operations = new org.omg.CORBA.OperationDescription[0];
        fvd.attributes = new org.omg.CORBA.AttributeDescription[0];
        fvd.members = members;
        fvd.initializers = new org.omg.CORBA.Initializer[0];
        fvd.supported_interfaces = new String[0];
        fvd.abstract_base_values = new String[0];
        // An empty base_value means no serializable superclass.
        fvd.base_value = sup != null ? RepositoryId.createForJavaType(sup, false) : "";
        fvd.type = orb.create_value_tc(id, fvd.name, fvd.is_custom ? VM_CUSTOM.value : VM_NONE.value,
                                       sup != null ? typeCode(orb, sup, pv, seen) : null, members);
        return fvd;
    }

    private static ValueMember[] members(ORB orb, ObjectStreamClass osc, String definedIn,
                                         PartnerVersion pv, Set<Class> seen) {
        ObjectStreamField[] fields = osc.getFields();
        ValueMember[] members = new ValueMember[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Class t = fields[i].getType();
            // An unbound field, one with no reflected field, counts as public.
            boolean isPrivate = fields[i].getField() != null
                && Modifier.isPrivate(fields[i].getField().getModifiers());
            // Primitive members carry an empty repository id; their TypeCode alone identifies
            // them.
            members[i] = new ValueMember(fields[i].getName(),
                                         t.isPrimitive() ? "" : RepositoryId.createForJavaType(t, false),
                                         definedIn, "1.0", typeCode(orb, t, pv, seen), null,
                                         isPrivate ? PRIVATE_MEMBER.value : PUBLIC_MEMBER.value);
        }
        return members;
    }

    private static TypeCode typeCode(ORB orb, Class c, PartnerVersion pv, Set<Class> seen) {
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (PRIMITIVES[i] == c) {
                // A null pv means no partner is known and wchar is assumed; for a partner where
                // useWChar is false, char becomes tk_char while every other primitive keeps its
                // KINDS entry.
                boolean wchar = pv == null
                    || PartnerVersionUtil.useWChar(pv.getPartnerMajor(), pv.getPartnerMinor());
                return orb.get_primitive_tc(c == char.class && !wchar ? TCKind.tk_char : KINDS[i]);
            }
        }
        if (c == String.class) {
            return orb.create_value_box_tc(RepositoryId.WSTRING_ID, "WStringValue",
                                           orb.create_wstring_tc(0));
        }
        ObjectStreamClass osc = ObjectStreamClass.lookup(c);
        // Tested before the interface checks, so Object, Serializable and Externalizable fields
        // become tk_any.
        if (osc.isAny()) {
            return orb.get_primitive_tc(TCKind.tk_any);
        }
        String id = RepositoryId.createForJavaType(c, false);
        String name = simpleName(c);
        if (osc.isRemoteInterface()) {
            return orb.create_interface_tc(id, name);
        }
        if (osc.isAbstractInterface(pv)) {
            return orb.create_abstract_interface_tc(id, name);
        }
        // A class already on the current path, such as a Node with a field of type Node, yields a
        // recursive TypeCode.
        if (!seen.add(c)) {
            return orb.create_recursive_tc(id);
        }
        try {
            if (c.isArray()) {
                // Arrays become value boxes of an unbounded sequence of the component TypeCode;
                // int[] gives a box of sequence of tk_long.
                return orb.create_value_box_tc(id, name, orb.create_sequence_tc(0,
                        typeCode(orb, c.getComponentType(), pv, seen)));
            }
            Class sup = serializableSuperclass(c);
            TypeCode base = sup != null ? typeCode(orb, sup, pv, seen) : null;
            return orb.create_value_tc(id, name,
                                       osc.isCustomMarshaled() ? VM_CUSTOM.value : VM_NONE.value,
                                       base, members(orb, osc, id, pv, seen));
        } finally {
            // Removing c on the way out keeps seen to the current path, so a class used by two
            // sibling fields is described in full both times.
            seen.remove(c);
        }
    }

    /** The serializable superclass of c, or null. */
    static Class serializableSuperclass(Class c) {
        Class s = c.getSuperclass();
        // Serializable is inherited, so a superclass that is not Serializable means no further
        // ancestor is either, and null ends the chain that bases walks.
        return s != null && java.io.Serializable.class.isAssignableFrom(s) ? s : null;
    }

    private static String simpleName(Class c) {
        String n = c.getName();
        // A class in no package has no dot, so lastIndexOf gives -1 and the whole name is kept; a
        // nested class a.b.Outer$Inner gives Outer$Inner.
        return n.substring(n.lastIndexOf('.') + 1);
    }
}
