/*
 * Holds one typed CORBA value for an Any and moves it between Java objects and CDR streams. Basic
 * kinds, object references, TypeCodes, nested Anys, fixed and valuetypes are kept as Java objects
 * and converted by readHeld and writeHeld. Structs, unions, enums, sequences, arrays and
 * exceptions are kept as a CDROutputStream filled by copy, which walks the TypeCode recursively. A
 * Streamable put in by insert_Streamable is written with its own _write and, for basic kinds,
 * turned into a Java object on first extraction. The fields type, value and valid change together:
 * set fills all three, and type(TypeCode) clears the value.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.util.Utility;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.VM_NONE;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.ValueBase;

/**
 * An Any. Values of basic kinds, object references, TypeCodes, Anys and valuetypes are held as
 * Java objects; structs, unions, enums, sequences, arrays and exceptions are held as their CDR
 * encoding, copied member by member from the stream they are read from.
 */
public class AnyImpl extends Any {

    private final ORB orb;
    /**
     * A new Any is of kind tk_null, so write_value writes nothing and equal treats two new Anys as
     * equal.
     */
    private TypeCode type = TypeCodeImpl.get_primitive_tc(TCKind.tk_null);
    /**
     * Holds a boxed basic value, a String, an Any, a TypeCode, an object reference, a BigDecimal,
     * a valuetype, a Streamable holder, or a CDROutputStream for the kinds that streamed()
     * accepts.
     */
    private Object value;
    /**
     * False after construction and after type(TypeCode); get and write_value refuse to use value
     * while it is false, except that tk_null and tk_void are written as nothing.
     */
    private boolean valid;

    /** Makes an Any of type tk_null. */
    public AnyImpl(ORB orb) {
        this.orb = orb;
    }

    /**
     * Aliases are stripped first, so an Any typed as an alias of long is extracted with
     * extract_long.
     */
    private int realKind() {
        return TypeCodeImpl.unalias(type).kind().value();
    }

    /**
     * These kinds are held as CDR bytes, not as a Java object; an enum is among them even though
     * readHeld can read it as an int ordinal.
     */
    private static boolean streamed(int k) {
        return k == TCKind._tk_struct || k == TCKind._tk_union || k == TCKind._tk_enum
            || k == TCKind._tk_sequence || k == TCKind._tk_array || k == TCKind._tk_except;
    }

    private void set(TCKind k, Object v) {
        set(TypeCodeImpl.get_primitive_tc(k), v);
    }

    /**
     * Keeps the TypeCode as given, with any alias, so type() returns what was inserted while
     * realKind still sees the underlying kind.
     */
    private void set(TypeCode t, Object v) {
        type = t;
        value = v;
        valid = true;
    }

    /**
     * Both the validity and the unaliased kind must match, so extracting a short from an Any
     * holding a long raises BAD_OPERATION rather than converting.
     */
    private Object get(int k) {
        if (!valid || realKind() != k) {
            throw new BAD_OPERATION("the Any holds no " + TCKind.from_int(k).value() + " but " + type,
                                    1330446337, CompletionStatus.COMPLETED_NO);
        }
        // A holder of a basic kind is written through its own _write and read back as the plain
        // Java object, which then replaces the holder in value; e.g. a short holder becomes a
        // Short.
        if (holder() && !streamed(k)) {
            value = readHeld(k, create_input_stream(), type);
        }
        return value;
    }

    private static MARSHAL marshal(String msg) {
        return new MARSHAL(msg, 1330446349, CompletionStatus.COMPLETED_NO);
    }

    /**
     * ValueBase objects are excluded so valuetypes go through readHeld and writeHeld as values,
     * even if they also implement Streamable.
     */
    private boolean holder() {
        return value instanceof Streamable && !(value instanceof ValueBase);
    }

    /** The type. */
    public TypeCode type() {
        return type;
    }

    /** Sets type, no value. */
    public void type(TypeCode t) {
        // The value is dropped because it may not match the new TypeCode; the Any must be filled
        // again, e.g. by read_value, before it can be written.
        type = t;
        value = null;
        valid = false;
    }

    /** A new stream. */
    public OutputStream create_output_stream() {
        return new CDROutputStream(orb);
    }

    /** A value stream. */
    public InputStream create_input_stream() {
        // CDR-held values are read from their own buffer, so each call starts from the first byte
        // of the value.
        if (value instanceof CDROutputStream) {
            return ((CDROutputStream) value).create_input_stream();
        }
        // Other values are encoded into a new stream first; for an Any with no value and a kind
        // other than null or void this raises BAD_OPERATION from write_value.
        CDROutputStream out = new CDROutputStream(orb);
        write_value(out);
        return out.create_input_stream();
    }

    /** Reads a t value. */
    public void read_value(InputStream in, TypeCode t) {
        // The TypeCode is stored as given, but readHeld gets the unaliased one so fixed digits and
        // scale and box ids come from the real type.
        type = t;
        int k = realKind();
        // The value is copied member by member into a stream owned by this Any, so it stays
        // readable after the source stream moves on.
        if (streamed(k)) {
            CDROutputStream data = new CDROutputStream(orb);
            copy(t, in, data);
            value = data;
        } else {
            value = readHeld(k, in, TypeCodeImpl.unalias(t));
        }
        valid = true;
    }

    /** Writes the value. */
    public void write_value(OutputStream out) {
        int k = realKind();
        // Null and void carry no data, so nothing is written whether or not a value was set.
        if (k == TCKind._tk_null || k == TCKind._tk_void) {
            return;
        }
        if (!valid) {
            throw new BAD_OPERATION("the Any has no value", 1330446338, CompletionStatus.COMPLETED_NO);
        }
        if (holder()) {
            ((Streamable) value)._write(out);
        } else if (value instanceof CDROutputStream) {
            // The held bytes are re-walked with copy instead of appended wholesale, so each member
            // is written with the target stream's own encoding and alignment.
            copy(type, ((CDROutputStream) value).create_input_stream(), out);
        } else {
            writeHeld(k, value, out, TypeCodeImpl.unalias(type));
        }
    }

    /** Copies one value of a type from a stream to another. */
    public static void copy(TypeCode tc, InputStream in, OutputStream out) {
        // Aliases are stripped at each level of the recursion, so members, elements and
        // discriminators that are aliases are copied by their real kind.
        TypeCode t = TypeCodeImpl.unalias(tc);
        int k = t.kind().value();
        try {
            switch (k) {
            case TCKind._tk_except:
                // An exception starts with its repository id string, after which its members are
                // copied just like a struct's.
                out.write_string(in.read_string());
                // fall through: the members follow the repository id
            case TCKind._tk_struct:
                for (int i = 0; i < t.member_count(); i++) {
                    copy(t.member_type(i), in, out);
                }
                break;
            case TCKind._tk_union:
                // The discriminator is read as a Java value so it can both be written out and used
                // to pick the branch.
                TypeCode dt = TypeCodeImpl.unalias(t.discriminator_type());
                Object d = readHeld(dt.kind().value(), in, dt);
                writeHeld(dt.kind().value(), d, out, dt);
                // When memberIndex returns a negative index no member data follows the
                // discriminator, so nothing more is copied.
                int i = TypeCodeImpl.memberIndex(t, TypeCodeImpl.discLong(d));
                if (i >= 0) {
                    copy(t.member_type(i), in, out);
                }
                break;
            case TCKind._tk_sequence:
                // A sequence length is read as a Java int, so a ulong above 2147483647 shows up as
                // negative and is rejected.
                int n = in.read_ulong();
                // A length of 0 in the TypeCode means unbounded; with a bound of 10 an incoming
                // length of 12 raises MARSHAL, while 10 passes.
                if (n < 0 || (t.length() > 0 && n > t.length())) {
                    throw marshal("sequence length " + n);
                }
                out.write_ulong(n);
                copyElements(t.content_type(), n, in, out);
                break;
            case TCKind._tk_array:
                // An array carries no length on the wire; its element count comes from the
                // TypeCode alone.
                copyElements(t.content_type(), t.length(), in, out);
                break;
            default:
                // Every other kind, including enum, round-trips through readHeld and writeHeld;
                // kinds those two do not handle raise MARSHAL.
                writeHeld(k, readHeld(k, in, t), out, t);
            }
        } catch (BadKind | Bounds e) {
            // TypeCode lookups that fail for this kind or index are reported as a MARSHAL error of
            // the copy.
            throw marshal(e.toString());
        }
    }

    private static void copyElements(TypeCode ct, int n, InputStream in, OutputStream out) {
        // An octet sequence or array is copied in one bulk read and write, e.g. a 1000-byte
        // payload takes one call instead of 1000 recursive copies.
        if (TypeCodeImpl.unalias(ct).kind().value() == TCKind._tk_octet) {
            byte[] b = new byte[n];
            in.read_octet_array(b, 0, n);
            out.write_octet_array(b, 0, n);
            return;
        }
        for (int j = 0; j < n; j++) {
            copy(ct, in, out);
        }
    }

    /** Reads a value of a kind not held as CDR (an enum is read as its ordinal). */
    static Object readHeld(int k, InputStream in, TypeCode t) {
        try {
            switch (k) {
            case TCKind._tk_null: case TCKind._tk_void: return null;
            // Unsigned kinds share the signed Java type of the same width, so a ushort of 65535 is
            // held as the Short -1 and written back with the same bits.
            case TCKind._tk_short: case TCKind._tk_ushort: return Short.valueOf(in.read_short());
            // An enum is held as its ordinal, read as a 32-bit long, the same as long and ulong.
            case TCKind._tk_long: case TCKind._tk_ulong: case TCKind._tk_enum:
                return Integer.valueOf(in.read_long());
            case TCKind._tk_longlong: case TCKind._tk_ulonglong: return Long.valueOf(in.read_longlong());
            case TCKind._tk_float: return Float.valueOf(in.read_float());
            case TCKind._tk_double: return Double.valueOf(in.read_double());
            case TCKind._tk_boolean: return Boolean.valueOf(in.read_boolean());
            case TCKind._tk_char: return Character.valueOf(in.read_char());
            case TCKind._tk_wchar: return Character.valueOf(in.read_wchar());
            case TCKind._tk_octet: return Byte.valueOf(in.read_octet());
            case TCKind._tk_any: return in.read_any();
            case TCKind._tk_TypeCode: return in.read_TypeCode();
            case TCKind._tk_objref: return in.read_Object();
            case TCKind._tk_string: return in.read_string();
            case TCKind._tk_wstring: return in.read_wstring();
            case TCKind._tk_fixed:
                // A CDRInputStream is given the digits and scale from the TypeCode to decode the
                // fixed value; other streams use the portable read_fixed without them.
                return in instanceof CDRInputStream
                    ? ((CDRInputStream) in).read_fixed(t.fixed_digits(), t.fixed_scale()) : in.read_fixed();
            case TCKind._tk_value: case TCKind._tk_value_box:
                // Valuetype kinds need a CORBA_2_3 input stream, which offers read_value and
                // read_abstract_interface.
                return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
            case TCKind._tk_abstract_interface:
                return ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface();
            default:
                throw marshal("cannot read kind " + k);
            }
        } catch (BadKind e) {
            throw marshal(e.toString());
        }
    }

    /** Writes a value of a kind not held as CDR (an enum as its ordinal). */
    static void writeHeld(int k, Object v, OutputStream out, TypeCode t) {
        // The CORBA_2_3 cast is made only for kinds numbered from tk_value upward, so basic kinds
        // can be written to any portable OutputStream.
        org.omg.CORBA_2_3.portable.OutputStream o = (k >= TCKind._tk_value)
            ? (org.omg.CORBA_2_3.portable.OutputStream) out : null;
        try {
            switch (k) {
            case TCKind._tk_null: case TCKind._tk_void: break;
            case TCKind._tk_short: case TCKind._tk_ushort: out.write_short(((Short) v).shortValue()); break;
            case TCKind._tk_long: case TCKind._tk_ulong: case TCKind._tk_enum:
                out.write_long(((Integer) v).intValue());
                break;
            case TCKind._tk_longlong: case TCKind._tk_ulonglong: out.write_longlong(((Long) v).longValue()); break;
            case TCKind._tk_float: out.write_float(((Float) v).floatValue()); break;
            case TCKind._tk_double: out.write_double(((Double) v).doubleValue()); break;
            case TCKind._tk_boolean: out.write_boolean(((Boolean) v).booleanValue()); break;
            case TCKind._tk_char: out.write_char(((Character) v).charValue()); break;
            case TCKind._tk_wchar: out.write_wchar(((Character) v).charValue()); break;
            case TCKind._tk_octet: out.write_octet(((Byte) v).byteValue()); break;
            case TCKind._tk_any: out.write_any((Any) v); break;
            case TCKind._tk_TypeCode: out.write_TypeCode((TypeCode) v); break;
            case TCKind._tk_objref: out.write_Object((org.omg.CORBA.Object) v); break;
            case TCKind._tk_string: out.write_string((String) v); break;
            case TCKind._tk_wstring: out.write_wstring((String) v); break;
            case TCKind._tk_fixed:
                if (out instanceof CDROutputStream) {
                    ((CDROutputStream) out).write_fixed((BigDecimal) v, t.fixed_digits(), t.fixed_scale());
                } else {
                    out.write_fixed((BigDecimal) v);
                }
                break;
            case TCKind._tk_value:
                o.write_value((Serializable) v);
                break;
            case TCKind._tk_value_box:
                // A boxed value is written with its BoxedValueHelper when Utility.boxHelper finds
                // one for the TypeCode's id, and as a plain value otherwise.
                BoxedValueHelper h = Utility.boxHelper(t.id());
                if (h == null) {
                    o.write_value((Serializable) v);
                } else {
                    o.write_value((Serializable) v, h);
                }
                break;
            case TCKind._tk_abstract_interface: o.write_abstract_interface(v); break;
            default:
                throw marshal("cannot write kind " + k);
            }
        } catch (BadKind e) {
            throw marshal(e.toString());
        }
    }

    /** Compares type, value. */
    public boolean equal(Any a) {
        if (a == this) {
            return true;
        }
        // Types must be equal by TypeCode.equal before values are compared, so a long 5 and a
        // ulong 5 are not equal.
        if (a == null || !type.equal(a.type())) {
            return false;
        }
        int k = realKind();
        switch (k) {
        case TCKind._tk_null: case TCKind._tk_void:
            return true;
        case TCKind._tk_objref:
            org.omg.CORBA.Object x = extract_Object();
            org.omg.CORBA.Object y = a.extract_Object();
            // References are compared with _is_equivalent, since two references to the same object
            // can encode differently.
            return x == null ? y == null : y != null && x._is_equivalent(y);
        default:
            // Other values are compared by their CDR encodings: two Anys holding the long 5 both
            // write the same four bytes and are equal.
            CDROutputStream o1 = new CDROutputStream(orb);
            CDROutputStream o2 = new CDROutputStream(orb);
            write_value(o1);
            a.write_value(o2);
            return Arrays.equals(o1.toByteArray(), o2.toByteArray());
        }
    }

    /** Puts a short. */
    public void insert_short(short v) { set(TCKind.tk_short, Short.valueOf(v)); }

    /** Gets a short. */
    public short extract_short() { return ((Short) get(TCKind._tk_short)).shortValue(); }

    /** Puts a ushort. */
    public void insert_ushort(short v) { set(TCKind.tk_ushort, Short.valueOf(v)); }

    /** Gets a ushort. */
    public short extract_ushort() { return ((Short) get(TCKind._tk_ushort)).shortValue(); }

    /** Puts a long. */
    public void insert_long(int v) { set(TCKind.tk_long, Integer.valueOf(v)); }

    /** Gets a long. */
    public int extract_long() { return ((Integer) get(TCKind._tk_long)).intValue(); }

    /** Puts a ulong. */
    public void insert_ulong(int v) { set(TCKind.tk_ulong, Integer.valueOf(v)); }

    /** Gets a ulong. */
    public int extract_ulong() { return ((Integer) get(TCKind._tk_ulong)).intValue(); }

    /** Puts a longlong. */
    public void insert_longlong(long v) { set(TCKind.tk_longlong, Long.valueOf(v)); }

    /** Gets a longlong. */
    public long extract_longlong() { return ((Long) get(TCKind._tk_longlong)).longValue(); }

    /** Puts a ulonglong. */
    public void insert_ulonglong(long v) { set(TCKind.tk_ulonglong, Long.valueOf(v)); }

    /** Gets a ulonglong. */
    public long extract_ulonglong() { return ((Long) get(TCKind._tk_ulonglong)).longValue(); }

    /** Puts a float. */
    public void insert_float(float v) { set(TCKind.tk_float, Float.valueOf(v)); }

    /** Gets a float. */
    public float extract_float() { return ((Float) get(TCKind._tk_float)).floatValue(); }

    /** Puts a double. */
    public void insert_double(double v) { set(TCKind.tk_double, Double.valueOf(v)); }

    /** Gets a double. */
    public double extract_double() { return ((Double) get(TCKind._tk_double)).doubleValue(); }

    /** Puts a boolean. */
    public void insert_boolean(boolean v) { set(TCKind.tk_boolean, Boolean.valueOf(v)); }

    /** Gets a boolean. */
    public boolean extract_boolean() { return ((Boolean) get(TCKind._tk_boolean)).booleanValue(); }

    /** Puts a char. */
    public void insert_char(char v) {
        // Only values up to 0xff are accepted for char: 255 is stored, while 256 raises
        // DATA_CONVERSION.
        if (v > 0xff) {
            throw new DATA_CONVERSION("char out of range: " + (int) v, 1330446339, CompletionStatus.COMPLETED_NO);
        }
        set(TCKind.tk_char, Character.valueOf(v));
    }

    /** Gets a char. */
    public char extract_char() { return ((Character) get(TCKind._tk_char)).charValue(); }

    /** Puts a wchar. */
    public void insert_wchar(char v) { set(TCKind.tk_wchar, Character.valueOf(v)); }

    /** Gets a wchar. */
    public char extract_wchar() { return ((Character) get(TCKind._tk_wchar)).charValue(); }

    /** Puts an octet. */
    public void insert_octet(byte v) { set(TCKind.tk_octet, Byte.valueOf(v)); }

    /** Gets an octet. */
    public byte extract_octet() { return ((Byte) get(TCKind._tk_octet)).byteValue(); }

    /** Puts a string. */
    public void insert_string(String v) { set(TCKind.tk_string, v); }

    /** Gets a string. */
    public String extract_string() { return (String) get(TCKind._tk_string); }

    /** Puts a wstring. */
    public void insert_wstring(String v) { set(TCKind.tk_wstring, v); }

    /** Gets a wstring. */
    public String extract_wstring() { return (String) get(TCKind._tk_wstring); }

    /** Puts an any. */
    public void insert_any(Any v) { set(TCKind.tk_any, v); }

    /** Gets an any. */
    public Any extract_any() { return (Any) get(TCKind._tk_any); }

    /** Puts a TypeCode. */
    public void insert_TypeCode(TypeCode v) { set(TCKind.tk_TypeCode, v); }

    /** Gets a TypeCode. */
    public TypeCode extract_TypeCode() { return (TypeCode) get(TCKind._tk_TypeCode); }

    /** Puts an object. */
    public void insert_Object(org.omg.CORBA.Object v) {
        // Without a TypeCode the reference is typed as plain CORBA::Object.
        insert_Object(v, new TypeCodeImpl(orb, TCKind._tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object"));
    }

    /** Puts a t object. */
    public void insert_Object(org.omg.CORBA.Object v, TypeCode t) {
        if (TypeCodeImpl.unalias(t).kind().value() != TCKind._tk_objref) {
            throw new BAD_PARAM("not an objref TypeCode", 1330446350, CompletionStatus.COMPLETED_NO);
        }
        set(t, v);
    }

    /** Gets an object. */
    public org.omg.CORBA.Object extract_Object() {
        return (org.omg.CORBA.Object) get(TCKind._tk_objref);
    }

    /** Puts a value. */
    public void insert_Value(Serializable v) {
        // The TypeCode is built from the value itself by valueType.
        insert_Value(v, valueType(v));
    }

    /** Puts a t value. */
    public void insert_Value(Serializable v, TypeCode t) {
        int k = TypeCodeImpl.unalias(t).kind().value();
        if (k != TCKind._tk_value && k != TCKind._tk_value_box && k != TCKind._tk_abstract_interface) {
            throw new MARSHAL("not a value TypeCode", 1330446350, CompletionStatus.COMPLETED_NO);
        }
        set(t, v);
    }

    private TypeCode valueType(Serializable v) {
        // A ValueBase supplies its most derived repository id as the first truncatable id; any
        // other Serializable gets an empty id, and the TypeCode has no members, a tk_null base and
        // the VM_NONE modifier.
        String[] ids = v instanceof ValueBase ? ((ValueBase) v)._truncatable_ids() : new String[] {""};
        return new TypeCodeImpl(orb, TCKind._tk_value, ids[0], "", VM_NONE.value,
                                TypeCodeImpl.get_primitive_tc(TCKind.tk_null), new ValueMember[0]);
    }

    /** Gets a value. */
    public Serializable extract_Value() {
        // An Any with no value gets kind -1, so it fails the check below with BAD_OPERATION.
        int k = valid ? realKind() : -1;
        if (k != TCKind._tk_value && k != TCKind._tk_value_box && k != TCKind._tk_abstract_interface) {
            throw new BAD_OPERATION("the Any holds no value but " + type, 1330446337, CompletionStatus.COMPLETED_NO);
        }
        return (Serializable) get(k);
    }

    /** Puts a fixed. */
    public void insert_fixed(BigDecimal v) {
        // Digits and scale come from the BigDecimal itself: 123.45 has precision 5 and scale 2, so
        // the TypeCode is fixed<5,2>.
        insert_fixed(v, new TypeCodeImpl(orb, TCKind._tk_fixed, v.precision(), v.scale()));
    }

    /** Puts a t fixed. */
    public void insert_fixed(BigDecimal v, TypeCode t) {
        if (TypeCodeImpl.unalias(t).kind().value() != TCKind._tk_fixed) {
            throw new BAD_INV_ORDER("not a fixed TypeCode", 1330446350, CompletionStatus.COMPLETED_NO);
        }
        set(t, v);
    }

    /** Gets a fixed. */
    public BigDecimal extract_fixed() {
        return (BigDecimal) get(TCKind._tk_fixed);
    }

    /** Puts a Streamable. */
    public void insert_Streamable(Streamable s) {
        set(s._type(), s);
    }

    /** Gets the Streamable. */
    public Streamable extract_Streamable() {
        // Only the held object is checked, not valid or the type; a basic value already turned
        // into a plain Java object by get is no longer Streamable here.
        if (!(value instanceof Streamable)) {
            throw new BAD_INV_ORDER("the Any holds no Streamable", 1330446351, CompletionStatus.COMPLETED_NO);
        }
        return (Streamable) value;
    }
}
