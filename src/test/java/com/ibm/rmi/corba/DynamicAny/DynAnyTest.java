/*
 * Tests the DynamicAny factory, obtained from the ORB's initial references, against an enum, a
 * struct and a union TypeCode built once in init. Values are built as CDR by s and read into Anys,
 * turned into DynAny trees, walked and edited through the current-position cursor, and converted
 * back with to_any for comparison with a freshly built Any. Other cases cover default values from
 * a TypeCode, traversal errors, destroy, fixed-point truncation and changes to a union's
 * discriminator.
 */
package com.ibm.rmi.corba.DynamicAny;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

public class DynAnyTest
{
    static ORB orb;
    static DynAnyFactory factory;
    /**
     * Struct S is string name, long sequence nums and Color c, in that order, and s writes its
     * members in that same order.
     */
    static TypeCode color, struct, union;

    @BeforeClass
    public static void init() throws Exception
    {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        orb = ORB.init(new String[0], p);
        // DynAnyFactory is looked up as an initial reference and narrowed, so the ORB must provide
        // it.
        factory = DynAnyFactoryHelper.narrow(orb.resolve_initial_references("DynAnyFactory"));
        color = orb.create_enum_tc("IDL:Color:1.0", "Color", new String[] { "red", "green", "blue" });
        struct = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("name", orb.get_primitive_tc(TCKind.tk_string), null),
            new StructMember("nums", orb.create_sequence_tc(0, tc(TCKind.tk_long)), null),
            new StructMember("c", color, null) });
        // Labels 1 and 2 both select arm a and 3 selects b; with no default arm, any other
        // discriminator leaves no active member.
        union = orb.create_union_tc("IDL:U:1.0", "U", tc(TCKind.tk_long), new UnionMember[] {
            arm("a", 1, tc(TCKind.tk_long)), arm("a", 2, tc(TCKind.tk_long)), arm("b", 3, tc(TCKind.tk_string)) });
    }

    static TypeCode tc(TCKind k)
    {
        return orb.get_primitive_tc(k);
    }

    /**
     * Returns a union arm whose label is a long Any, matching the long discriminator of union.
     */
    static UnionMember arm(String name, int label, TypeCode t)
    {
        Any a = orb.create_any();
        a.insert_long(label);
        return new UnionMember(name, a, t, null);
    }

    /** An Any of struct S built directly from its members' CDR form. */
    static Any s(String name, int[] nums, int color)
    {
        OutputStream out = orb.create_output_stream();
        out.write_string(name);
        out.write_ulong(nums.length);
        for (int n : nums) out.write_long(n);
        // The enum is written as its ulong ordinal, so color 1 is green.
        out.write_ulong(color);
        Any a = orb.create_any();
        a.read_value(out.create_input_stream(), struct);
        return a;
    }

    @Test
    public void readChangeAndConvertBack() throws Exception
    {
        // The cursor starts at the first member, name.
        DynStruct d = DynStructHelper.narrow(factory.create_dyn_any(s("x", new int[] { 7, 8 }, 1)));
        assertEquals(3, d.component_count());
        assertEquals("name", d.current_member_name());
        assertEquals("x", d.get_string());
        d.insert_string("y");
        assertTrue(d.next());
        DynSequence seq = DynSequenceHelper.narrow(d.current_component());
        assertEquals(2, seq.get_length());
        assertEquals(7, seq.get_long());
        // Growing the sequence from 2 to 3 appends a default element, and seek 2 moves to it.
        seq.set_length(3);
        seq.seek(2);
        seq.insert_long(9);
        assertTrue(d.next());
        DynEnum e = DynEnumHelper.narrow(d.current_component());
        assertEquals("green", e.get_as_string());
        e.set_as_string("blue");
        try {
            // The cursor is on the enum member c, so inserting a long there fails.
            d.insert_long(1);
            fail("an enum member takes no long");
        }
        catch (TypeMismatch expected) {
        }
        // Expected value: name y, nums 7, 8, 9, and blue as ordinal 2.
        assertTrue(d.to_any().equal(s("y", new int[] { 7, 8, 9 }, 2)));

        // Built from a TypeCode alone, each member takes its default: an empty string, an empty
        // sequence and the first enumerator, ordinal 0.
        DynStruct def = DynStructHelper.narrow(factory.create_dyn_any_from_type_code(struct));
        NameValuePair[] m = def.get_members();
        assertEquals("", m[0].value.extract_string());
        assertTrue(def.to_any().equal(s("", new int[0], 0)));
        assertFalse(def.equal(d));
        assertTrue(d.copy().equal(d));
    }

    @Test
    public void traversalAndErrors() throws Exception
    {
        DynAny d = factory.create_dyn_any(s("x", new int[] { 5 }, 0));
        // S has three members, so index 3 is past the end and leaves no current component.
        assertFalse(d.seek(3));
        assertNull(d.current_component());
        try {
            d.get_string();
            fail("no current component");
        }
        catch (InvalidValue expected) {
        }
        d.rewind();
        // From index 0, two next calls reach member 2, and a third runs off the end.
        assertTrue(d.next() && d.next());
        assertFalse(d.next());
        assertTrue(d.seek(1));
        DynSequence seq = (DynSequence) d.current_component();
        // An empty sequence has no component; growing it to 2 fills it with default longs of 0.
        seq.set_length(0);
        assertNull(seq.current_component());
        seq.set_length(2);
        assertEquals(0, seq.get_long());
        try {
            // A basic type has no components, so current_component raises TypeMismatch instead of
            // returning null.
            factory.create_dyn_any_from_type_code(tc(TCKind.tk_long)).current_component();
            fail("a long has no components");
        }
        catch (TypeMismatch expected) {
        }
        try {
            factory.create_dyn_any_from_type_code(orb.create_native_tc("IDL:N:1.0", "N"));
            fail("native");
        }
        catch (InconsistentTypeCode expected) {
        }
        DynFixed f = (DynFixed) factory.create_dyn_any_from_type_code(orb.create_fixed_tc((short) 5, (short) 2));
        // fixed<5,2> keeps two fraction digits, so 12.345 becomes 12.34 and set_value returns
        // false to report the lost digit.
        assertFalse(f.set_value("12.345"));
        assertEquals("12.34", f.get_value());
        // Destroying a component taken from current_component leaves it usable; only destroying
        // the top-level d frees it, after which seq raises OBJECT_NOT_EXIST.
        seq.destroy();
        assertEquals(2, seq.get_length());
        d.destroy();
        try {
            seq.get_length();
            fail("destroyed");
        }
        catch (OBJECT_NOT_EXIST expected) {
        }
    }

    @Test
    public void unionDiscriminator() throws Exception
    {
        DynUnion u = DynUnionHelper.narrow(factory.create_dyn_any_from_type_code(union));
        // A union built from a TypeCode starts at its first label, 1, which selects a.
        assertEquals(1, u.get_discriminator().get_long());
        assertEquals("a", u.member_name());
        u.member().insert_long(42);
        DynAny disc = factory.create_dyn_any_from_type_code(tc(TCKind.tk_long));
        disc.insert_long(2);
        // Label 2 also selects a, so the member and its value 42 are kept.
        u.set_discriminator(disc);
        assertEquals(42, u.member().get_long());
        // 5 matches no label and there is no default arm, so there is no active member and only
        // the discriminator component remains.
        disc.insert_long(5);
        u.set_discriminator(disc);
        assertTrue(u.has_no_active_member());
        assertEquals(1, u.component_count());
        try {
            u.member();
            fail("no active member");
        }
        catch (InvalidValue expected) {
        }
        try {
            // Without a default arm there is no default member to select.
            u.set_to_default_member();
            fail("no default case");
        }
        catch (TypeMismatch expected) {
        }
        // Writing 3 into the discriminator component switches the active arm to b.
        u.seek(0);
        u.insert_long(3);
        assertEquals("b", u.member_name());
        assertEquals(TCKind.tk_string, u.member_kind());
        // An Any taken from u and rebuilt as a DynUnion compares equal to u.
        assertTrue(factory.create_dyn_any(u.to_any()).equal(u));
        try {
            // The discriminator must have the union's long type, not short.
            u.set_discriminator(factory.create_dyn_any_from_type_code(tc(TCKind.tk_short)));
            fail("wrong discriminator type");
        }
        catch (TypeMismatch expected) {
        }

        // A boolean discriminator with arm t for true and a default arm d marked by an octet 0
        // label, so the default covers false.
        TypeCode withDefault = orb.create_union_tc("IDL:V:1.0", "V", tc(TCKind.tk_boolean), new UnionMember[] {
            armTrue(), new UnionMember("d", zeroOctet(), tc(TCKind.tk_short), null) });
        DynUnion v = (DynUnion) factory.create_dyn_any_from_type_code(withDefault);
        // Setting the default member picks false, the only discriminator value no explicit label
        // uses.
        v.set_to_default_member();
        assertEquals("d", v.member_name());
        assertFalse(v.get_discriminator().get_boolean());
        try {
            // A union with a default arm cannot be set to have no active member.
            v.set_to_no_active_member();
            fail("has a default case");
        }
        catch (TypeMismatch expected) {
        }
    }

    static UnionMember armTrue()
    {
        Any a = orb.create_any();
        a.insert_boolean(true);
        return new UnionMember("t", a, tc(TCKind.tk_long), null);
    }

    static Any zeroOctet()
    {
        Any a = orb.create_any();
        a.insert_octet((byte) 0);
        return a;
    }
}
