/*
 * Represents CORBA TypeCodes and moves them to and from CDR streams. Kinds without parameters are
 * shared instances from a table indexed by kind value. Constructors build the compound kinds; for
 * struct, union, exception and value types they also bind recursive member placeholders and
 * register the type with the ORB by repository id. Every accessor goes through real(), so a
 * placeholder made from a repository id behaves as the type it stands for once resolved. equal and
 * equivalent walk both graphs with a list of visited pairs, and write and read share kind
 * positions through a seen map, so a repeated or recursive TypeCode is sent in full once and
 * referenced by indirection after that.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;

/**
 * A TypeCode: every kind, member access with BadKind and Bounds, equal, equivalent,
 * get_compact_typecode, and CDR marshalling with indirections for recursive and repeated
 * TypeCodes. A recursive TypeCode (create_recursive_tc, create_recursive_sequence_tc) is bound
 * when the struct, union, exception or value type that encloses it is built.
 */
public class TypeCodeImpl extends TypeCode {

    /**
     * Indexed by kind value; only the kinds listed below have an entry, and read also uses the
     * table length as its upper bound on a valid kind. Entries are shared by every caller of
     * get_primitive_tc and read.
     */
    private static final TypeCodeImpl[] PRIMITIVES = new TypeCodeImpl[33];

    static {
        // The standard TCKind values of the kinds without parameters, plus string and wstring (18
        // and 27), whose entry is the unbounded form.
        int[] kinds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 18, 23, 24, 25, 26, 27};
        for (int i = 0; i < kinds.length; i++) {
            PRIMITIVES[kinds[i]] = new TypeCodeImpl(kinds[i]);
        }
    }

    private ORB orb;
    private int kind;
    /**
     * Empty rather than null for kinds without an id, so compare, write and bindRecursion can call
     * length() and equals on it without null checks.
     */
    private String id = "";
    private String name = "";
    private String[] memberNames;
    private TypeCode[] memberTypes;
    /**
     * Union labels, parallel to memberNames; the default member's label is an octet Any holding 0.
     */
    private Any[] labels;
    private short[] visibility;
    private TypeCode discriminator;
    /**
     * -1 means the union has no default member; memberIndex returns it when no label matches.
     */
    private int defaultIndex = -1;
    /**
     * Bound of a string, wstring or sequence (0 = unbounded), or the element count of an array.
     */
    private int length;
    /**
     * Element type of a sequence or array, or the aliased or boxed type; null for a recursive
     * sequence until bindRecursion of the enclosing type sets it.
     */
    private TypeCode content;
    private short digits;
    private short scale;
    private short typeModifier;
    private TypeCode concreteBase;
    /**
     * Nesting depth of the enclosing struct or union that a recursive sequence refers to; 0 for
     * every other TypeCode.
     */
    private int recursionOffset;
    /**
     * Non-null only for a placeholder from the repository-id constructor; resolved then holds the
     * type it stands for, filled by bind or lazily by real().
     */
    private String recursiveId;
    private TypeCodeImpl resolved;

    /** Makes a TypeCode of a kind that has no parameters. */
    public TypeCodeImpl(int kind) {
        this.kind = kind;
    }

    /** Makes a bounded string or wstring TypeCode (0 = unbounded). */
    public TypeCodeImpl(ORB orb, int kind, int bound) {
        this(kind);
        this.orb = orb;
        this.length = bound;
        // A negative bound raises BAD_PARAM; sequence and array lengths get the same check.
        checkBound(bound);
    }

    /**
     * Makes a fixed TypeCode (digits, scale) or a recursive sequence (bound, offset of the
     * enclosing struct or union: 1 is the innermost).
     */
    public TypeCodeImpl(ORB orb, int kind, int a, int b) {
        this(kind);
        this.orb = orb;
        // Any other kind takes the recursive-sequence form: content stays null, so content_type
        // throws until an enclosing type binds it.
        if (kind == TCKind._tk_fixed) {
            digits = (short) a;
            scale = (short) b;
        } else {
            checkBound(a);
            length = a;
            recursionOffset = b;
        }
    }

    /** Makes a sequence or array TypeCode. */
    public TypeCodeImpl(ORB orb, int kind, int length, TypeCode content) {
        this(kind);
        this.orb = orb;
        checkBound(length);
        this.length = length;
        this.content = checkType(content);
    }

    /** Makes an objref, native, abstract or local interface TypeCode. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name) {
        this(kind);
        this.orb = orb;
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }

    /** Makes an enum TypeCode. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
        this(orb, kind, id, name);
        // Enums keep names only; memberTypes stays null, which member_type guards with BadKind and
        // compare tolerates.
        memberNames = members.clone();
    }

    /** Makes a struct or exception TypeCode. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members) {
        this(orb, kind, id, name);
        // Member types are checked for null as they are stored, so a null type fails with
        // BAD_TYPECODE before any binding happens.
        newMembers(members.length);
        for (int i = 0; i < members.length; i++) {
            setMember(i, members[i].name, members[i].type);
        }
        bindRecursion();
    }

    /** Makes an alias or value box TypeCode. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode original) {
        this(orb, kind, id, name);
        content = checkType(original);
    }

    /** Makes a union TypeCode; a member whose label is the octet 0 is the default member. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode disc, UnionMember[] members) {
        this(orb, kind, id, name);
        discriminator = checkType(disc);
        newMembers(members.length);
        labels = new Any[members.length];
        for (int i = 0; i < members.length; i++) {
            setMember(i, members[i].name, members[i].type);
            labels[i] = members[i].label;
            // The octet label marks the default member; if several members carry one, the last of
            // them becomes defaultIndex.
            if (labels[i].type().kind().value() == TCKind._tk_octet) {
                defaultIndex = i;
            }
        }
        bindRecursion();
    }

    /** Makes a value TypeCode. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, short modifier, TypeCode base,
                        ValueMember[] members) {
        this(orb, kind, id, name);
        typeModifier = modifier;
        // A null base is allowed here; write sends it as the tk_null TypeCode.
        concreteBase = base;
        newMembers(members.length);
        visibility = new short[members.length];
        for (int i = 0; i < members.length; i++) {
            setMember(i, members[i].name, members[i].type);
            visibility[i] = members[i].access;
        }
        bindRecursion();
    }

    /** Makes a recursive TypeCode standing for the enclosing type of this repository id. */
    public TypeCodeImpl(ORB orb, String id) {
        // The kind field is tk_null only as a filler: every accessor goes through real() and
        // reports the resolved type's kind instead.
        this(TCKind._tk_null);
        this.orb = orb;
        this.recursiveId = id;
    }

    /** Returns the TypeCode of a primitive kind. */
    public static TypeCode get_primitive_tc(TCKind kind) {
        int k = kind.value();
        // Kinds outside the table or without a shared entry, such as struct, raise BAD_PARAM.
        if (k < 0 || k >= PRIMITIVES.length || PRIMITIVES[k] == null) {
            throw new BAD_PARAM("not a primitive kind: " + k, 1330446338, CompletionStatus.COMPLETED_NO);
        }
        return PRIMITIVES[k];
    }

    private void newMembers(int n) {
        memberNames = new String[n];
        memberTypes = new TypeCode[n];
    }

    private void setMember(int i, String memberName, TypeCode type) {
        memberNames[i] = memberName;
        memberTypes[i] = checkType(type);
    }

    private static void checkBound(int bound) {
        if (bound < 0) {
            throw new BAD_PARAM("negative bound " + bound, 1330446337, CompletionStatus.COMPLETED_NO);
        }
    }

    private static TypeCode checkType(TypeCode t) {
        if (t == null) {
            throw bad("null member type");
        }
        return t;
    }

    private static BAD_TYPECODE bad(String msg) {
        return new BAD_TYPECODE(msg, 1330446337, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Runs after all members are stored. Direct members are level 1, and the seen map stops the
     * walk at shared or cyclic member graphs. Registering the type by id afterwards lets
     * placeholders not reached here resolve later through real().
     */
    private void bindRecursion() {
        IdentityHashMap seen = new IdentityHashMap();
        for (int i = 0; i < memberTypes.length; i++) {
            bind(memberTypes[i], 1, seen);
        }
        if (orb != null && id.length() > 0) {
            orb.setTypeCode(id, this);
        }
    }

    private void bind(TypeCode m, int level, Map seen) {
        // Foreign TypeCodes are not entered, and each TypeCodeImpl is visited at most once per
        // bindRecursion.
        if (!(m instanceof TypeCodeImpl) || seen.put(m, m) != null) {
            return;
        }
        TypeCodeImpl t = (TypeCodeImpl) m;
        // A placeholder binds to the first enclosing type whose id matches and is never rebound;
        // the walk does not continue through it.
        if (t.recursiveId != null) {
            if (t.resolved == null && t.recursiveId.equals(id)) {
                t.resolved = this;
            }
            return;
        }
        // An unbound recursive sequence binds only when its offset equals the current depth. For
        // struct B { struct C { sequence<B> s; } c; } the sequence has offset 2: C's own binding
        // sees it at level 1 and leaves it, then B's binding reaches it through C at level 2 and
        // sets its content to B.
        if (t.content == null && t.recursionOffset > 0) {
            if (t.recursionOffset == level) {
                t.content = this;
            }
            return;
        }
        if (t.content != null) {
            // Content keeps the same level, because only the members of a struct or union add a
            // level of nesting.
            bind(t.content, level, seen);
        }
        if (t.memberTypes != null) {
            for (int i = 0; i < t.memberTypes.length; i++) {
                bind(t.memberTypes[i], level + 1, seen);
            }
        }
    }

    private TypeCodeImpl real() {
        // Returns this for an ordinary TypeCode. A placeholder not yet bound looks its id up in
        // the ORB's registry on each call until found, then caches it; without a match it throws
        // BAD_TYPECODE, so every accessor on an unenclosed placeholder fails.
        if (recursiveId == null) {
            return this;
        }
        if (resolved == null && orb != null) {
            resolved = orb.getTypeCode(recursiveId);
        }
        if (resolved == null) {
            throw bad("recursive TypeCode not yet enclosed: " + recursiveId);
        }
        return resolved;
    }

    private static TypeCode real(TypeCode tc) {
        return tc instanceof TypeCodeImpl ? ((TypeCodeImpl) tc).real() : tc;
    }

    /** Returns the TypeCode with its aliases removed. */
    public static TypeCode unalias(TypeCode tc) {
        tc = real(tc);
        try {
            // Each step resolves placeholders too, so an alias whose content is a placeholder
            // unwraps to the enclosing type; a chain of n aliases takes n steps.
            while (tc.kind().value() == TCKind._tk_alias) {
                tc = real(tc.content_type());
            }
        } catch (BadKind e) {
            throw bad(e.toString());
        }
        return tc;
    }

    private TypeCodeImpl of(boolean ok) throws BadKind {
        // Guard shared by the accessors: the caller passes whether the resolved kind supports the
        // accessor and gets the resolved TypeCode back to read the field from.
        if (!ok) {
            throw new BadKind();
        }
        return this;
    }

    private static boolean hasId(int k) {
        switch (k) {
        case TCKind._tk_objref: case TCKind._tk_struct: case TCKind._tk_union: case TCKind._tk_enum:
        case TCKind._tk_alias: case TCKind._tk_except: case TCKind._tk_value: case TCKind._tk_value_box:
        case TCKind._tk_native: case TCKind._tk_abstract_interface:
            return true;
        default:
            return false;
        }
    }

    private static boolean hasMembers(int k) {
        return k == TCKind._tk_struct || k == TCKind._tk_union || k == TCKind._tk_enum
            || k == TCKind._tk_except || k == TCKind._tk_value;
    }

    private TypeCodeImpl at(int i) throws Bounds {
        // Checked against memberNames, which every kind with members fills, so it also serves
        // labels, types and visibility, whose arrays have the same length.
        if (i < 0 || i >= memberNames.length) {
            throw new Bounds();
        }
        return this;
    }

    /** The kind. */
    public TCKind kind() {
        // An unresolved placeholder makes this throw BAD_TYPECODE rather than report tk_null.
        return TCKind.from_int(real().kind);
    }

    /** The id. */
    public String id() throws BadKind {
        return real().of(hasId(real().kind)).id;
    }

    /** The name. */
    public String name() throws BadKind {
        return real().of(hasId(real().kind)).name;
    }

    /** The member count. */
    public int member_count() throws BadKind {
        return real().of(hasMembers(real().kind)).memberNames.length;
    }

    /** A member name. */
    public String member_name(int i) throws BadKind, Bounds {
        return real().of(hasMembers(real().kind)).at(i).memberNames[i];
    }

    /** A member type. */
    public TypeCode member_type(int i) throws BadKind, Bounds {
        // Enums have member names but no member types, so member_type raises BadKind for them.
        return real().of(hasMembers(real().kind) && real().kind != TCKind._tk_enum).at(i).memberTypes[i];
    }

    /** A member label. */
    public Any member_label(int i) throws BadKind, Bounds {
        return real().of(real().kind == TCKind._tk_union).at(i).labels[i];
    }

    /** The discriminator. */
    public TypeCode discriminator_type() throws BadKind {
        return real().of(real().kind == TCKind._tk_union).discriminator;
    }

    /** The default index. */
    public int default_index() throws BadKind {
        return real().of(real().kind == TCKind._tk_union).defaultIndex;
    }

    /** The length. */
    public int length() throws BadKind {
        int k = real().kind;
        return real().of(k == TCKind._tk_string || k == TCKind._tk_wstring || k == TCKind._tk_sequence
                         || k == TCKind._tk_array).length;
    }

    /** The content type. */
    public TypeCode content_type() throws BadKind {
        int k = real().kind;
        TypeCodeImpl t = real().of(k == TCKind._tk_sequence || k == TCKind._tk_array
                                   || k == TCKind._tk_alias || k == TCKind._tk_value_box);
        // A recursive sequence whose enclosing type has not been built yet has null content; this
        // is reported as BAD_TYPECODE, not BadKind.
        if (t.content == null) {
            throw bad("recursive sequence not yet enclosed");
        }
        return t.content;
    }

    /** The digits. */
    public short fixed_digits() throws BadKind {
        return real().of(real().kind == TCKind._tk_fixed).digits;
    }

    /** The scale. */
    public short fixed_scale() throws BadKind {
        return real().of(real().kind == TCKind._tk_fixed).scale;
    }

    /** A member visibility. */
    public short member_visibility(int i) throws BadKind, Bounds {
        return real().of(real().kind == TCKind._tk_value).at(i).visibility[i];
    }

    /** The modifier. */
    public short type_modifier() throws BadKind {
        return real().of(real().kind == TCKind._tk_value).typeModifier;
    }

    /** The concrete base. */
    public TypeCode concrete_base_type() throws BadKind {
        return real().of(real().kind == TCKind._tk_value).concreteBase;
    }

    /** Tells if equal. */
    public boolean equal(TypeCode tc) {
        return compare(this, tc, false, new ArrayList());
    }

    /** Tells if equivalent. */
    public boolean equivalent(TypeCode tc) {
        return compare(this, tc, true, new ArrayList());
    }

    /** Compares two TypeCodes field by field; pairs in seen (recursion) count as equal. */
    private static boolean compare(TypeCode x, TypeCode y, boolean equiv, List seen) {
        // Two nulls are equal, so a missing content, discriminator or base on both sides passes;
        // one null against one non-null is unequal.
        if (x == null || y == null) {
            return x == y;
        }
        // equivalent strips aliases on both sides first; equal only resolves placeholders, so an
        // alias and its original differ under equal.
        TypeCodeImpl a = impl(equiv ? unalias(x) : real(x));
        TypeCodeImpl b = impl(equiv ? unalias(y) : real(y));
        // A pair already on the list is being compared higher up the recursion; treating it as
        // equal ends the walk around a cycle, such as a struct holding a sequence of itself. The
        // list is searched linearly by identity.
        for (int i = 0; i < seen.size(); i++) {
            TypeCode[] p = (TypeCode[]) seen.get(i);
            if (p[0] == a && p[1] == b) {
                return true;
            }
        }
        seen.add(new TypeCode[] {a, b});
        if (a.kind != b.kind) {
            return false;
        }
        // For equivalent, two non-empty repository ids decide the result alone; otherwise the
        // structure below is compared.
        if (equiv && a.id.length() > 0 && b.id.length() > 0) {
            return a.id.equals(b.id);
        }
        // n is -1 when there are no member names, so the count test also separates a TypeCode with
        // members from one without.
        int n = a.memberNames == null ? -1 : a.memberNames.length;
        // equal also requires the same id, name and member names; both modes compare every scalar
        // parameter and recurse into content, discriminator and concrete base.
        if ((!equiv && !(a.id.equals(b.id) && a.name.equals(b.name)
                         && Arrays.equals(a.memberNames, b.memberNames)))
            || n != (b.memberNames == null ? -1 : b.memberNames.length)
            || a.length != b.length || a.digits != b.digits || a.scale != b.scale
            || a.defaultIndex != b.defaultIndex || a.typeModifier != b.typeModifier
            || !Arrays.equals(a.visibility, b.visibility)
            || !compare(a.content, b.content, equiv, seen)
            || !compare(a.discriminator, b.discriminator, equiv, seen)
            || !compare(a.concreteBase, b.concreteBase, equiv, seen)) {
            return false;
        }
        for (int i = 0; a.memberTypes != null && i < n; i++) {
            // Labels are compared by discriminator value; the default member is skipped because
            // its label is the octet marker, not a value.
            if (!compare(a.memberTypes[i], b.memberTypes[i], equiv, seen)
                || (a.labels != null && i != a.defaultIndex
                    && discValue(a.labels[i]) != discValue(b.labels[i]))) {
                return false;
            }
        }
        return true;
    }

    /** Returns a TypeCode as a TypeCodeImpl: itself, or (one of another ORB) read back from its CDR form. */
    private static TypeCodeImpl impl(TypeCode tc) {
        if (tc instanceof TypeCodeImpl) {
            return (TypeCodeImpl) tc;
        }
        // A TypeCode from another ORB is copied through a CDR stream with no ORB, so that its
        // fields can be read directly; write reads it only through the public TypeCode methods.
        CDROutputStream out = new CDROutputStream(null);
        out.write_TypeCode(tc);
        return (TypeCodeImpl) out.create_input_stream().read_TypeCode();
    }

    /** Returns a copy of this TypeCode (read back from its CDR form) without names. */
    public TypeCode get_compact_typecode() {
        // The round trip gives a fresh graph, so stripping names leaves this TypeCode untouched;
        // ids are kept, and placeholders come back as indirections to the real enclosing type.
        CDROutputStream out = new CDROutputStream(orb);
        out.write_TypeCode(this);
        TypeCode copy = out.create_input_stream().read_TypeCode();
        stripNames(copy, new IdentityHashMap());
        return copy;
    }

    private static void stripNames(TypeCode tc, Map done) {
        // done stops revisits, which matters because a recursive copy points back to its enclosing
        // type and would otherwise loop.
        if (!(tc instanceof TypeCodeImpl) || done.put(tc, tc) != null) {
            return;
        }
        TypeCodeImpl t = (TypeCodeImpl) tc;
        t.name = "";
        for (int i = 0; t.memberTypes != null && i < t.memberTypes.length; i++) {
            t.memberNames[i] = "";
            stripNames(t.memberTypes[i], done);
        }
        stripNames(t.content, done);
        stripNames(t.discriminator, done);
        stripNames(t.concreteBase, done);
    }

    /**
     * Returns the value of a discriminator or label Any as a long (boolean: 0 or 1, char: its
     * code, enum: its ordinal; the default label, an octet, gives its octet).
     */
    public static long discValue(Any a) {
        // The default label, an octet 0, gives 0 here, which is why compare and memberIndex skip
        // the default index rather than use its value.
        TypeCode t = unalias(a.type());
        return discLong(AnyImpl.readHeld(t.kind().value(), a.create_input_stream(), t));
    }

    /** Returns a discriminator value read by AnyImpl.readHeld as a long. */
    static long discLong(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        if (v instanceof Character) {
            return ((Character) v).charValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        // Any other value, such as a string, is not a valid discriminator and raises BAD_TYPECODE.
        throw bad("bad discriminator type");
    }

    /** Returns the index of the union member a discriminator value selects, or -1. */
    static int memberIndex(TypeCode union, long disc) {
        // The first matching label wins. With labels 1 and 2 at indices 0 and 1 and a default at
        // index 2, disc 2 gives 1 and disc 7 gives 2; without a default, disc 7 gives -1. A
        // non-union raises BAD_TYPECODE.
        try {
            union = unalias(union);
            int def = union.default_index();
            for (int i = 0; i < union.member_count(); i++) {
                if (i != def && discValue(union.member_label(i)) == disc) {
                    return i;
                }
            }
            return def;
        } catch (BadKind | Bounds e) {
            throw bad(e.toString());
        }
    }

    /** Writes a TypeCode; one already written in the same top-level TypeCode (seen) as an indirection. */
    public static void write(CDROutputStream out, TypeCode tc, Map seen) {
        // Placeholders are written as the type they resolve to; when that type is being written
        // above, it is already in seen and becomes an indirection.
        tc = real(tc);
        Integer at = (Integer) seen.get(tc);
        if (at != null) {
            // The -1 marker is followed by an offset from the offset field to the recorded kind
            // position: a kind written at 100 and referenced with the offset field at 204 gives
            // -104, and read adds -104 to 204 to find the entry keyed by 100.
            out.write_long(-1);
            out.write_long(at.intValue() - out.getPosition());
            return;
        }
        // Simple kinds end after the kind or, for strings and fixed, after one or two parameters;
        // they are never entered in seen, so they are always written in full.
        int k = tc.kind().value();
        out.write_ulong(k);
        try {
            if (k == TCKind._tk_string || k == TCKind._tk_wstring) {
                out.write_ulong(tc.length());
                return;
            }
            if (k == TCKind._tk_fixed) {
                out.write_ushort(tc.fixed_digits());
                out.write_short(tc.fixed_scale());
                return;
            }
            if (!hasId(k) && k != TCKind._tk_sequence && k != TCKind._tk_array) {
                return;
            }
            // Recorded before the body is written, so a reference back to this type from inside
            // its own members becomes an indirection; getPosition() - 4 is where the kind word
            // just written starts.
            seen.put(tc, Integer.valueOf(out.getPosition() - 4));
            TypeCode disc = null;
            // The body goes into an encapsulation, the length-prefixed block CDR uses for complex
            // TypeCodes.
            out.beginEncapsulation();
            if (hasId(k)) {
                out.write_string(tc.id());
                out.write_string(tc.name());
            }
            switch (k) {
            case TCKind._tk_sequence: case TCKind._tk_array:
                write(out, tc.content_type(), seen);
                out.write_ulong(tc.length());
                break;
            case TCKind._tk_alias: case TCKind._tk_value_box:
                write(out, tc.content_type(), seen);
                break;
            case TCKind._tk_union:
                disc = tc.discriminator_type();
                write(out, disc, seen);
                out.write_long(tc.default_index());
                break;
            case TCKind._tk_value:
                out.write_short(tc.type_modifier());
                TypeCode base = tc.concrete_base_type();
                // A value without a concrete base sends the tk_null TypeCode in its place.
                write(out, base == null ? PRIMITIVES[TCKind._tk_null] : base, seen);
                break;
            default:
            }
            if (hasMembers(k)) {
                int n = tc.member_count();
                out.write_ulong(n);
                for (int i = 0; i < n; i++) {
                    if (k == TCKind._tk_union && i == tc.default_index()) {
                        // Any value of the discriminator type may label the default member: its zero.
                        AnyImpl.copy(disc, new CDRInputStream(out.orb(), new byte[8], 0, 8, false), out);
                    } else if (k == TCKind._tk_union) {
                        tc.member_label(i).write_value(out);
                    }
                    // Enums send names only; value members add their visibility after the member
                    // type.
                    out.write_string(tc.member_name(i));
                    if (k != TCKind._tk_enum) {
                        write(out, tc.member_type(i), seen);
                    }
                    if (k == TCKind._tk_value) {
                        out.write_short(tc.member_visibility(i));
                    }
                }
            }
            out.endEncapsulation();
        } catch (BadKind | Bounds e) {
            throw bad(e.toString());
        }
    }

    /** Reads a TypeCode, resolving indirections. */
    public static TypeCode read(CDRInputStream in, Map seen) {
        // Reading the unsigned kind into an int turns the indirection marker 0xffffffff into -1,
        // and values past Integer.MAX_VALUE into other negatives that the range check below
        // rejects.
        int k = in.read_ulong();
        int kindPos = in.getPosition() - 4;
        if (k == -1) {
            int p = in.getPosition();
            // The key is the offset field's position plus the offset, matching the kind position
            // recorded when the target was read; an offset to a TypeCode not in this map raises
            // MARSHAL.
            TypeCode t = (TypeCode) seen.get(Integer.valueOf(p + in.read_long()));
            if (t == null) {
                throw new MARSHAL("bad TypeCode indirection", 1330446348, CompletionStatus.COMPLETED_NO);
            }
            return t;
        }
        if (k < 0 || k >= PRIMITIVES.length) {
            throw new MARSHAL("bad TypeCode kind " + k, 1330446348, CompletionStatus.COMPLETED_NO);
        }
        // The stream's ORB is kept only if it is this package's ORB; otherwise the TypeCodes built
        // here carry a null ORB.
        ORB orb = in.orb() instanceof ORB ? (ORB) in.orb() : null;
        if (k == TCKind._tk_string || k == TCKind._tk_wstring) {
            int bound = in.read_ulong();
            // Bound 0 is the unbounded form and returns the shared entry; only bounded strings get
            // new objects.
            return bound == 0 ? PRIMITIVES[k] : new TypeCodeImpl(orb, k, bound);
        }
        if (k == TCKind._tk_fixed) {
            return new TypeCodeImpl(orb, k, in.read_ushort(), in.read_short());
        }
        // The remaining shared kinds have no body on the wire; any other kind below the table
        // length is read as a compound TypeCode.
        if (PRIMITIVES[k] != null) {
            return PRIMITIVES[k];
        }
        TypeCodeImpl t = new TypeCodeImpl(k);
        t.orb = orb;
        // Registered under its kind position before the body is read, so an indirection inside its
        // own members resolves to this object, giving a cyclic graph instead of a
        // recursive-sequence offset.
        seen.put(Integer.valueOf(kindPos), t);
        in.beginEncapsulation();
        if (hasId(k)) {
            t.id = in.read_string();
            t.name = in.read_string();
        }
        switch (k) {
        case TCKind._tk_sequence: case TCKind._tk_array:
            t.content = read(in, seen);
            t.length = in.read_ulong();
            break;
        case TCKind._tk_alias: case TCKind._tk_value_box:
            t.content = read(in, seen);
            break;
        case TCKind._tk_union:
            t.discriminator = read(in, seen);
            t.defaultIndex = in.read_long();
            break;
        case TCKind._tk_value:
            t.typeModifier = in.read_short();
            t.concreteBase = read(in, seen);
            break;
        default:
        }
        if (hasMembers(k)) {
            int n = in.read_ulong();
            // Each member takes at least one byte, so a count above what available() reports
            // cannot be valid; checking first keeps a corrupt count from sizing large arrays.
            if (n < 0 || n > in.available()) {
                throw new MARSHAL("bad member count " + n, 1330446348, CompletionStatus.COMPLETED_NO);
            }
            t.memberNames = new String[n];
            t.memberTypes = k == TCKind._tk_enum ? null : new TypeCode[n];
            t.labels = k == TCKind._tk_union ? new Any[n] : null;
            t.visibility = k == TCKind._tk_value ? new short[n] : null;
            for (int i = 0; i < n; i++) {
                if (k == TCKind._tk_union) {
                    t.labels[i] = new AnyImpl(orb);
                    t.labels[i].read_value(in, t.discriminator);
                    // The label is read first to consume its bytes, then replaced by the octet 0
                    // marker, matching how the union constructor identifies the default member.
                    if (i == t.defaultIndex) {
                        t.labels[i].insert_octet((byte) 0);
                    }
                }
                t.memberNames[i] = in.read_string();
                if (k != TCKind._tk_enum) {
                    t.memberTypes[i] = read(in, seen);
                }
                if (k == TCKind._tk_value) {
                    t.visibility[i] = in.read_short();
                }
            }
        }
        // Unlike the constructors, read registers nothing with the ORB and binds no placeholders;
        // indirections already link the graph.
        in.endEncapsulation();
        return t;
    }
}
