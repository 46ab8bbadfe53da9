package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.OutputStream;

/** Job 12: TypeCodes built through the ORB, their operations and their CDR form. */
public class TypeCodeTest {
    static org.omg.CORBA.ORB orb;

    @BeforeClass
    public static void init() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        orb = org.omg.CORBA.ORB.init(new String[0], p);
    }

    @AfterClass
    public static void end() {
        orb.destroy();
    }

    static TypeCode tc(TCKind k) {
        return orb.get_primitive_tc(k);
    }

    static TypeCode roundTrip(TypeCode t) {
        OutputStream out = orb.create_output_stream();
        out.write_TypeCode(t);
        return out.create_input_stream().read_TypeCode();
    }

    static int indirections(TypeCode t) {
        OutputStream out = orb.create_output_stream();
        out.write_TypeCode(t);
        byte[] b = ((com.ibm.CORBA.iiop.CDROutputStream) out).toByteArray();
        int n = 0;
        for (int i = 0; i + 3 < b.length; i += 4) {
            n += (b[i] & b[i + 1] & b[i + 2] & b[i + 3]) == -1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void typeCodesOfEveryKind() throws Exception {
        TypeCode lg = tc(TCKind.tk_long);
        TypeCode st = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("a", lg, null), new StructMember("b", tc(TCKind.tk_string), null)});
        TypeCode en = orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"R", "G"});
        Any r = orb.create_any();
        OutputStream o = r.create_output_stream();
        o.write_ulong(1);
        r.read_value(o.create_input_stream(), en);
        Any def = orb.create_any();
        def.insert_octet((byte) 0);
        TypeCode un = orb.create_union_tc("IDL:U:1.0", "U", en, new UnionMember[] {
            new UnionMember("g", r, lg, null), new UnionMember("d", def, st, null)});
        TypeCode[] all = {st, en, un, orb.create_sequence_tc(5, st), orb.create_array_tc(3, en),
            orb.create_alias_tc("IDL:A:1.0", "A", st), orb.create_exception_tc("IDL:X:1.0", "X", new StructMember[0]),
            orb.create_value_tc("IDL:V:1.0", "V", VM_NONE.value, null, new ValueMember[] {
                new ValueMember("m", "", "", "", lg, null, PUBLIC_MEMBER.value)}),
            orb.create_value_box_tc("IDL:B:1.0", "B", lg), orb.create_fixed_tc((short) 5, (short) 2),
            orb.create_interface_tc("IDL:I:1.0", "I"), orb.create_string_tc(7), orb.create_wstring_tc(0)};
        for (TypeCode t : all) {
            TypeCode back = roundTrip(t);
            assertTrue(t + " read back", back.equal(t) && t.equal(back));
        }
        assertEquals("b", st.member_name(1));
        assertEquals(1, un.default_index());
        assertEquals(1, un.member_label(0).create_input_stream().read_ulong());
        assertEquals(en, un.discriminator_type());
        assertEquals(3, all[4].length());
        assertEquals(5, all[9].fixed_digits());
        assertEquals(TCKind.tk_null, all[7].concrete_base_type().kind());
        try {
            lg.id();
            fail("BadKind expected");
        } catch (BadKind expected) {
        }
        try {
            st.member_type(2);
            fail("Bounds expected");
        } catch (Bounds expected) {
        }
        TypeCode alias = all[5];
        TypeCode renamed = orb.create_struct_tc("IDL:S:1.0", "Other", new StructMember[] {
            new StructMember("x", lg, null), new StructMember("y", tc(TCKind.tk_string), null)});
        assertFalse(alias.equal(st));
        assertTrue(alias.equivalent(st) && renamed.equivalent(st) && !renamed.equal(st));
        TypeCode compact = alias.get_compact_typecode();
        assertEquals("", compact.name());
        assertEquals("", compact.content_type().member_name(0));
        assertTrue(compact.equivalent(alias) && !compact.equal(alias));
    }

    @Test
    public void recursiveAndRepeatedTypeCodesUseIndirections() throws Exception {
        TypeCode node = orb.create_struct_tc("IDL:Node:1.0", "Node", new StructMember[] {
            new StructMember("v", tc(TCKind.tk_long), null),
            new StructMember("kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:Node:1.0")), null)});
        assertTrue(node.member_type(1).content_type().equal(node));
        TypeCode tree = orb.create_struct_tc("IDL:Tree:1.0", "Tree", new StructMember[] {
            new StructMember("kids", orb.create_recursive_sequence_tc(0, 1), null)});
        assertSame(tree, tree.member_type(0).content_type());
        for (TypeCode t : new TypeCode[] {node, tree}) {
            assertEquals(1, indirections(t));
            TypeCode back = roundTrip(t);
            assertTrue(back.equal(t));
            TypeCode kids = back.member_type(back.member_count() - 1);
            assertSame(back, kids.content_type());
        }
        TypeCode pair = orb.create_struct_tc("IDL:P:1.0", "P", new StructMember[] {
            new StructMember("a", node, null), new StructMember("b", node, null)});
        assertEquals(2, indirections(pair));
        assertTrue(roundTrip(pair).equal(pair));
        try {
            orb.create_recursive_tc("IDL:Nowhere:1.0").kind();
            fail("BAD_TYPECODE expected");
        } catch (BAD_TYPECODE expected) {
        }
    }
}
