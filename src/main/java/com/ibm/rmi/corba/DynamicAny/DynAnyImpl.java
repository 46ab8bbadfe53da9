package com.ibm.rmi.corba.DynamicAny;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

import com.ibm.CORBA.ras.ORBRas;

import static com.ibm.rmi.corba.TypeCodeImpl.unalias;

/**
 * A DynAny, and the base of the constructed ones. A value of a basic type (also enums and
 * fixed) is kept in an Any whose type is the unaliased TypeCode; a constructed value is a list
 * of component DynAnys with a current position. Values move to and from Anys through CDR
 * streams, member by member, as the TypeCode says.
 */
public class DynAnyImpl extends LocalObject implements DynAny {
    /** The ORB that makes Anys and streams. */
    final ORB orb;
    /** The type, as given. */
    final TypeCode type;
    /** The type without aliases. */
    final TypeCode real;
    /** The value of a basic type, null for a constructed one. */
    Any value;
    /** The components of a constructed value. */
    List<DynAnyImpl> comps = new ArrayList<DynAnyImpl>();
    /** The current position, -1 for none. */
    int pos = -1;
    /** Member names of a struct, exception, union, enum or value type. */
    String[] names;
    /** Member types, or the element type of a sequence, array or value box. */
    TypeCode[] types;
    /** True for a DynAny made by the factory or by copy, which destroy acts on. */
    boolean top;
    private boolean destroyed;

    DynAnyImpl(ORB orb, TypeCode type) {
        this.orb = orb;
        this.type = type;
        // Kind switches use the unaliased type. type is kept as given, so that to_any and the
        // equivalence checks report the alias.
        real = unalias(type);
        List<String> n = new ArrayList<String>();
        List<TypeCode> t = new ArrayList<TypeCode>();
        members(real, n, t);
        names = n.toArray(new String[0]);
        types = t.toArray(new TypeCode[0]);
    }

    /** Makes a DynAny of a type at its default value; BAD_TYPECODE for kinds without DynAny. */
    static DynAnyImpl make(ORB orb, TypeCode tc) {
        DynAnyImpl d;
        // The switch runs on the unaliased kind, so an alias of a struct gets a DynStructImpl.
        switch (unalias(tc).kind().value()) {
        case TCKind._tk_struct: case TCKind._tk_except: d = new DynStructImpl(orb, tc); break;
        case TCKind._tk_union: d = new DynUnionImpl(orb, tc); break;
        case TCKind._tk_sequence: d = new DynSequenceImpl(orb, tc); break;
        case TCKind._tk_array: d = new DynArrayImpl(orb, tc); break;
        case TCKind._tk_enum: d = new DynEnumImpl(orb, tc); break;
        case TCKind._tk_fixed: d = new DynFixedImpl(orb, tc); break;
        case TCKind._tk_value: d = new DynValueImpl(orb, tc); break;
        case TCKind._tk_value_box: d = new DynValueBoxImpl(orb, tc); break;
        case TCKind._tk_Principal: case TCKind._tk_native: case TCKind._tk_abstract_interface:
        case TCKind._tk_longdouble:
            // The message gives tc's own kind, which for an alias is that of tk_alias.
            throw new BAD_TYPECODE("no DynAny for kind " + tc.kind().value(), 1229125120, CompletionStatus.COMPLETED_NO);
        // Every other kind, such as numbers, strings, objref, any, TypeCode or an alias of one, is
        // held as a single basic value.
        default: d = new DynAnyImpl(orb, tc);
        }
        // init runs before seek(0), so the position reflects the components init made. With none,
        // it is -1.
        d.init();
        d.seek(0);
        return d;
    }

    /** Makes a DynAny holding the value of an Any. */
    static DynAnyImpl load(ORB orb, Any a) {
        DynAnyImpl d = make(orb, a.type());
        // The Any's value is copied through a stream, so later changes to either side stay
        // separate.
        d.read(a.create_input_stream());
        return d;
    }

    /** Logs an exception a valid TypeCode cannot cause; returns the exception to throw. */
    static BAD_TYPECODE fail(Object who, String where, Exception e) {
        ORBRas.orbTrcLogger.exception(4104L, who, where, e);
        return new BAD_TYPECODE(e.toString(), 1229125121, CompletionStatus.COMPLETED_NO);
    }

    /** Reads the member names and types of tc (base members first), or its element type. */
    static void members(TypeCode tc, List<String> n, List<TypeCode> t) {
        try {
            tc = unalias(tc);
            switch (tc.kind().value()) {
            // Sequences, arrays and boxes give one element type and no names. setComps uses that
            // one type for every element.
            case TCKind._tk_sequence: case TCKind._tk_array: case TCKind._tk_value_box:
                t.add(tc.content_type());
                break;
            case TCKind._tk_value:
                // Base members are added first. For value B derived from A, the order is A's
                // members then B's, which is the order in which read and write walk the
                // components.
                if (tc.concrete_base_type() != null) members(tc.concrete_base_type(), n, t);
                // fall through
            case TCKind._tk_struct: case TCKind._tk_except: case TCKind._tk_union: case TCKind._tk_enum:
                for (int i = 0; i < tc.member_count(); i++) {
                    n.add(tc.member_name(i));
                    // Enumerators give names only, so for an enum names is filled and types stays
                    // empty.
                    if (tc.kind() != TCKind.tk_enum) t.add(tc.member_type(i));
                }
            }
        } catch (Exception e) {
            // Any TypeCode exception, such as BadKind or Bounds, is turned into BAD_TYPECODE.
            throw fail(null, "members:142", e);
        }
    }

    /** The repository id of the type. */
    String id() {
        try {
            return real.id();
        } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            throw fail(this, "id:153", e);
        }
    }

    /** The bound of a string or sequence type, the length of an array type. */
    int bound() {
        try {
            // A bound of 0 means unbounded. put checks string length only when the bound is above
            // 0.
            return real.length();
        } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            throw fail(this, "bound:164", e);
        }
    }

    /** Sets the default value of the type. */
    void init() {
        // Every kind gets a value Any here, so an instance of this class itself never has
        // components.
        value = orb.create_any();
        switch (real.kind().value()) {
        case TCKind._tk_string: value.insert_string(""); break;
        case TCKind._tk_wstring: value.insert_wstring(""); break;
        case TCKind._tk_wchar: value.insert_wchar((char) 0); break;
        case TCKind._tk_any: value.insert_any(orb.create_any()); break;
        case TCKind._tk_TypeCode: value.insert_TypeCode(orb.get_primitive_tc(TCKind.tk_null)); break;
        default:
            // a null reference, or zero bytes: 0, false, (char) 0, the first enumerator
            OutputStream out = orb.create_output_stream();
            // Eight zero bytes cover the widest basic kinds, long long and double. Read as the
            // type, they give 0, 0.0, false or enumerator 0. long double is refused in make.
            if (real.kind() == TCKind.tk_objref) out.write_Object(null);
            else out.write_longlong(0);
            value.read_value(out.create_input_stream(), real);
        }
    }

    /** Reads the value from a stream; the current position becomes 0 (or -1 without components). */
    void read(InputStream in) {
        // Each component consumes its own part of the stream, so the order of comps must match the
        // marshalled member order.
        if (value != null) value.read_value(in, real);
        else for (DynAnyImpl c : comps) c.read(in);
        seek(0);
    }

    /** Writes the value to a stream. */
    void write(OutputStream out) {
        if (value != null) value.write_value(out);
        else for (DynAnyImpl c : comps) c.write(out);
    }

    /** Throws OBJECT_NOT_EXIST after destroy. */
    void check() {
        if (destroyed) throw new OBJECT_NOT_EXIST("DynAny destroyed", 1229125122, CompletionStatus.COMPLETED_NO);
    }

    /** True if this type has components (so that insert/get act on the current one). */
    boolean composite() {
        return value == null;
    }

    /** The DynAny that insert and get operations act on. */
    private DynAnyImpl target() throws InvalidValue {
        check();
        if (!composite()) return this;
        // With no current component (-1 or past the end) there is nothing to act on.
        if (pos < 0 || pos >= component_count()) throw new InvalidValue();
        return comps.get(pos);
    }

    /** Stores a basic value, which f inserts into an Any, into the target. */
    private void put(java.util.function.Consumer<Any> f) throws TypeMismatch, InvalidValue {
        // The value is built in a fresh Any first, so a mismatch leaves the target unchanged.
        Any a = orb.create_any();
        f.accept(a);
        DynAnyImpl t = target();
        TCKind k = t.real.kind();
        // Only kinds are compared. A composite target is a mismatch, and so is a basic one of
        // another kind. Any object reference fits any objref target.
        if (t.value == null || k != a.type().kind()) throw new TypeMismatch();
        // Example: with bound 5, "abcdef" is refused. The length is counted in Java chars.
        if ((k == TCKind.tk_string || k == TCKind.tk_wstring) && t.bound() > 0
            && (k == TCKind.tk_string ? a.extract_string() : a.extract_wstring()).length() > t.bound()) {
            throw new InvalidValue();
        }
        // The value is read again under the target's own TypeCode, so the target keeps its type.
        t.value.read_value(a.create_input_stream(), t.real);
    }

    /** The basic value of the target, of kind k. */
    private Any get(TCKind k) throws TypeMismatch, InvalidValue {
        DynAnyImpl t = target();
        // A current component that itself has components is a mismatch too.
        if (t.value == null || t.real.kind() != k) throw new TypeMismatch();
        return t.value;
    }

    /** Returns the type. */
    public TypeCode type() {
        check();
        return type;
    }

    /** Sets this value to that of an equivalent DynAny. */
    public void assign(DynAny d) throws TypeMismatch {
        check();
        if (!type.equivalent(d.type())) throw new TypeMismatch();
        // d's value is copied through to_any. No component of d is shared.
        read(d.to_any().create_input_stream());
    }

    /** Sets this value to that of an Any of an equivalent type. */
    public void from_any(Any a) throws TypeMismatch, InvalidValue {
        check();
        if (!type.equivalent(a.type())) throw new TypeMismatch();
        try {
            // Components are read in order. If a read fails partway, the components read before
            // the failure keep their new values.
            read(a.create_input_stream());
        } catch (SystemException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "from_any:270", e);
            throw new InvalidValue();
        }
    }

    /** Returns an Any holding the type and value. */
    public Any to_any() {
        check();
        OutputStream out = orb.create_output_stream();
        write(out);
        Any a = orb.create_any();
        // The value is read under type, not real, so the Any reports the alias as given.
        a.read_value(out.create_input_stream(), type);
        return a;
    }

    /** True if d has an equivalent type and, component by component, an equal value. */
    public boolean equal(DynAny d) {
        check();
        if (!type.equivalent(d.type())) return false;
        // A DynAny from another implementation is loaded from its Any so that its components can
        // be compared.
        DynAnyImpl o = d instanceof DynAnyImpl ? (DynAnyImpl) d : load(orb, d.to_any());
        if (value != null) return value.equal(o.value);
        int n = component_count();
        if (n != o.component_count()) return false;
        for (int i = 0; i < n; i++) if (!comps.get(i).equal(o.comps.get(i))) return false;
        return true;
    }

    /** Destroys this DynAny and its components, unless it is itself a component. */
    public void destroy() {
        check();
        // On a component this only checks that it is alive. Destroying the top one kills all
        // components, and later calls on them throw OBJECT_NOT_EXIST.
        if (top) kill();
    }

    private void kill() {
        destroyed = true;
        for (DynAnyImpl c : comps) c.kill();
    }

    /** Returns a deep copy. */
    public DynAny copy() {
        check();
        // The copy goes through an Any, so it shares no component with this one.
        DynAnyImpl d = load(orb, to_any());
        d.top = true;
        return d;
    }

    /** Inserts a boolean. */
    public void insert_boolean(boolean v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_boolean(v));
    }

    /** Inserts an octet. */
    public void insert_octet(byte v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_octet(v));
    }

    /** Inserts a char. */
    public void insert_char(char v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_char(v));
    }

    /** Inserts a short. */
    public void insert_short(short v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_short(v));
    }

    /** Inserts an unsigned short. */
    public void insert_ushort(short v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_ushort(v));
    }

    /** Inserts a long. */
    public void insert_long(int v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_long(v));
    }

    /** Inserts an unsigned long. */
    public void insert_ulong(int v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_ulong(v));
    }

    /** Inserts a float. */
    public void insert_float(float v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_float(v));
    }

    /** Inserts a double. */
    public void insert_double(double v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_double(v));
    }

    /** Inserts a string (InvalidValue beyond the bound). */
    public void insert_string(String v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_string(v));
    }

    /** Inserts an object reference. */
    public void insert_reference(org.omg.CORBA.Object v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_Object(v));
    }

    /** Inserts a TypeCode. */
    public void insert_typecode(TypeCode v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_TypeCode(v));
    }

    /** Inserts a long long. */
    public void insert_longlong(long v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_longlong(v));
    }

    /** Inserts an unsigned long long. */
    public void insert_ulonglong(long v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_ulonglong(v));
    }

    /** Inserts a wchar. */
    public void insert_wchar(char v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_wchar(v));
    }

    /** Inserts a wstring (InvalidValue beyond the bound). */
    public void insert_wstring(String v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_wstring(v));
    }

    /** Inserts an any. */
    public void insert_any(Any v) throws TypeMismatch, InvalidValue {
        put(a -> a.insert_any(v));
    }

    /** Inserts the value of a DynAny as an any. */
    public void insert_dyn_any(DynAny v) throws TypeMismatch, InvalidValue {
        // The target must be of kind any. v is stored by value, not as a reference to the DynAny.
        insert_any(v.to_any());
    }

    /** Inserts a value type instance into a value or value box. */
    public void insert_val(Serializable v) throws TypeMismatch, InvalidValue {
        DynAnyImpl t = target();
        if (!(t instanceof DynValueCommonImpl)) throw new TypeMismatch();
        Any a = orb.create_any();
        // The value is inserted under the target's given type. from_any then checks equivalence
        // and the stream.
        a.insert_Value(v, t.type);
        t.from_any(a);
    }

    /** Returns the boolean. */
    public boolean get_boolean() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_boolean).extract_boolean();
    }

    /** Returns the octet. */
    public byte get_octet() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_octet).extract_octet();
    }

    /** Returns the char. */
    public char get_char() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_char).extract_char();
    }

    /** Returns the short. */
    public short get_short() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_short).extract_short();
    }

    /** Returns the unsigned short. */
    public short get_ushort() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_ushort).extract_ushort();
    }

    /** Returns the long. */
    public int get_long() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_long).extract_long();
    }

    /** Returns the unsigned long. */
    public int get_ulong() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_ulong).extract_ulong();
    }

    /** Returns the float. */
    public float get_float() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_float).extract_float();
    }

    /** Returns the double. */
    public double get_double() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_double).extract_double();
    }

    /** Returns the string. */
    public String get_string() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_string).extract_string();
    }

    /** Returns the object reference. */
    public org.omg.CORBA.Object get_reference() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_objref).create_input_stream().read_Object();
    }

    /** Returns the TypeCode. */
    public TypeCode get_typecode() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_TypeCode).extract_TypeCode();
    }

    /** Returns the long long. */
    public long get_longlong() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_longlong).extract_longlong();
    }

    /** Returns the unsigned long long. */
    public long get_ulonglong() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_ulonglong).extract_ulonglong();
    }

    /** Returns the wchar. */
    public char get_wchar() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_wchar).extract_wchar();
    }

    /** Returns the wstring. */
    public String get_wstring() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_wstring).extract_wstring();
    }

    /** Returns the any. */
    public Any get_any() throws TypeMismatch, InvalidValue {
        return get(TCKind.tk_any).extract_any();
    }

    /** Returns the any as a new DynAny. */
    public DynAny get_dyn_any() throws TypeMismatch, InvalidValue {
        // The result is a separate top DynAny. Destroying it leaves this one intact.
        DynAnyImpl d = load(orb, get_any());
        d.top = true;
        return d;
    }

    /** Returns the value type instance of a value or value box. */
    public Serializable get_val() throws TypeMismatch, InvalidValue {
        DynAnyImpl t = target();
        if (!(t instanceof DynValueCommonImpl)) throw new TypeMismatch();
        return t.to_any().extract_Value();
    }

    /** Sets the current position; false (and -1) if there is no component there. */
    public boolean seek(int index) {
        // Any index out of range, negative ones included, gives -1. Basic types have no components
        // and always get -1.
        pos = index >= 0 && index < component_count() ? index : -1;
        return pos >= 0;
    }

    /** Sets the current position to the first component. */
    public void rewind() {
        seek(0);
    }

    /** Moves to the next component; false (and -1) past the last. */
    public boolean next() {
        // From -1, next moves to component 0 when there is one.
        return seek(pos + 1);
    }

    /** Returns the number of components. */
    public int component_count() {
        check();
        return comps.size();
    }

    /** Returns the current component, null at -1; TypeMismatch if this type has no components. */
    public DynAny current_component() throws TypeMismatch {
        check();
        if (!composite()) throw new TypeMismatch();
        return pos < 0 || pos >= component_count() ? null : comps.get(pos);
    }

    /** The components as Anys. */
    public Any[] get_elements() {
        Any[] r = new Any[component_count()];
        for (int i = 0; i < r.length; i++) r[i] = comps.get(i).to_any();
        return r;
    }

    /** The components. */
    public DynAny[] get_elements_as_dyn_any() {
        // The array is new, but its elements are the live components. Changes through them change
        // this value.
        return comps.subList(0, component_count()).toArray(new DynAny[0]);
    }

    /** Checks a new number of elements (arrays: the same). */
    void checkLength(int n) throws InvalidValue {
        // Here only the current count is accepted.
        if (n != component_count()) throw new InvalidValue();
    }

    /** Sets the elements of an array or sequence from Anys of the element type. */
    public void set_elements(Any[] v) throws TypeMismatch, InvalidValue {
        checkLength(v.length);
        setComps(v);
    }

    /** Replaces the components with ones holding the values v (of the member or element types). */
    private void setComps(Any[] v) throws TypeMismatch, InvalidValue {
        List<DynAnyImpl> l = new ArrayList<DynAnyImpl>();
        for (int i = 0; i < v.length; i++) {
            // For members, type i is used. With no names, as for arrays and sequences, every
            // element takes the single element type.
            l.add(make(orb, types[names.length > 0 ? i : 0]));
            l.get(i).from_any(v[i]);
        }
        // comps is replaced only after every value has been loaded, so a failure partway leaves
        // the old components in place.
        comps = l;
        seek(0);
    }

    /** Sets the elements of an array or sequence from DynAnys of the element type. */
    public void set_elements_as_dyn_any(DynAny[] v) throws TypeMismatch, InvalidValue {
        Any[] a = new Any[v.length];
        for (int i = 0; i < v.length; i++) a[i] = v[i].to_any();
        set_elements(a);
    }

    /** The name of the current member (of a struct, exception or value). */
    public String current_member_name() throws TypeMismatch, InvalidValue {
        // With no components there are no members to name.
        if (component_count() == 0) throw new TypeMismatch();
        if (pos < 0) throw new InvalidValue();
        return names[pos];
    }

    /** The kind of the current member. */
    public TCKind current_member_kind() throws TypeMismatch, InvalidValue {
        current_member_name();
        // This is the member's kind as given, so an aliased member reports tk_alias.
        return comps.get(pos).type.kind();
    }

    /** The members as name-value pairs. */
    NameValuePair[] pairs() {
        NameValuePair[] r = new NameValuePair[component_count()];
        for (int i = 0; i < r.length; i++) r[i] = new NameValuePair(names[i], comps.get(i).to_any());
        return r;
    }

    /** The members as name-DynAny pairs. */
    NameDynAnyPair[] pairsDyn() {
        NameDynAnyPair[] r = new NameDynAnyPair[component_count()];
        for (int i = 0; i < r.length; i++) r[i] = new NameDynAnyPair(names[i], comps.get(i));
        return r;
    }

    /** Sets the members; names must be empty or match, types be equivalent. */
    public void set_members(NameValuePair[] m) throws TypeMismatch, InvalidValue {
        // The number of pairs must equal the number of member types.
        if (m.length != types.length) throw new InvalidValue();
        Any[] v = new Any[m.length];
        for (int i = 0; i < m.length; i++) {
            // Names are checked by position, not looked up, so pairs must come in member order. An
            // empty name matches any member.
            if (m[i].id.length() > 0 && !m[i].id.equals(names[i])) throw new TypeMismatch();
            v[i] = m[i].value;
        }
        setComps(v);
    }

    /** Sets the members from name-DynAny pairs. */
    public void set_members_as_dyn_any(NameDynAnyPair[] m) throws TypeMismatch, InvalidValue {
        NameValuePair[] p = new NameValuePair[m.length];
        // Each DynAny is copied through to_any. None of them becomes a component.
        for (int i = 0; i < m.length; i++) p[i] = new NameValuePair(m[i].id, m[i].value.to_any());
        set_members(p);
    }
}
