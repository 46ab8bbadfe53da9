/*
 * Exercises the ORB's CDR marshalling through one shared ORB that is created before all tests and
 * destroyed after them. TypeCodes of each constructed kind, including recursive and repeated ones,
 * are written to an output stream, read back and compared with equal in both directions. Anys
 * holding a mix of values go through the same write and read path. The later tests drive
 * CDROutputStream and CDRInputStream directly and compare raw buffers with expected byte arrays,
 * covering alignment, byte order, encapsulations and code-set conversion. The static lg and str
 * TypeCodes are used by several tests, so init must run first.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** TypeCodes, Anys, CDR streams through the ORB; then marshalling rules. */
public class CdrTest {
    /**
     * Shared by every test; it is set in init and destroyed in end, so no test may destroy it
     * itself.
     */
    static org.omg.CORBA.ORB orb;
    static TypeCode lg;
    static TypeCode str;

    @BeforeClass
    public static void init() {
        Properties p = new Properties();
        // Selects the IBM ORB implementation through the standard ORBClass property.
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        orb = org.omg.CORBA.ORB.init(new String[0], p);
        lg = orb.get_primitive_tc(TCKind.tk_long);
        str = orb.get_primitive_tc(TCKind.tk_string);
    }

    @AfterClass
    public static void end() {
        orb.destroy();
    }

    /**
     * Marshals t onto a fresh ORB output stream and reads it back from an input stream over the
     * same buffer, so the result shows only what survived CDR encoding.
     */
    static TypeCode roundTrip(TypeCode t) {
        OutputStream out = orb.create_output_stream();
        out.write_TypeCode(t);
        return out.create_input_stream().read_TypeCode();
    }

    /**
     * Counts the 4-byte words of t's encoding whose bits are all ones. The AND of four bytes is -1
     * only when each byte is 0xff, which is the CDR indirection marker. Words are scanned at
     * offsets 0, 4, 8 and so on, and a trailing partial word is ignored.
     */
    static int indirections(TypeCode t) {
        OutputStream out = orb.create_output_stream();
        out.write_TypeCode(t);
        byte[] b = ((CDROutputStream) out).toByteArray();
        int n = 0;
        for (int i = 0; i + 3 < b.length; i += 4) {
            n += (b[i] & b[i + 1] & b[i + 2] & b[i + 3]) == -1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void typeCodesOfEveryKind() throws Exception {
        // Struct S holds a long and a string; it is reused below as the member type of the union,
        // sequence and alias.
        TypeCode st = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("a", lg, null), new StructMember("b", str, null)});
        TypeCode en = orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"R", "G"});
        // Builds the label for the union's first arm by reading ulong 1 as enum E, which selects
        // its second enumerator, G.
        Any r = orb.create_any();
        OutputStream o = r.create_output_stream();
        o.write_ulong(1);
        r.read_value(o.create_input_stream(), en);
        // An octet 0 label marks a union arm as the default case, which is why default_index below
        // is 1.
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
            // equal is checked in both directions, so an asymmetric comparison on either the
            // original or the unmarshalled TypeCode fails the test.
            assertTrue(back.equal(t) && t.equal(back));
        }
        assertEquals(1, un.default_index());
        // The first arm's label reads back as ulong 1, matching how the enum value was built
        // above.
        assertEquals(1, un.member_label(0).create_input_stream().read_ulong());
        try {
            // A primitive TypeCode has no repository id, so id must raise BadKind.
            lg.id();
            fail("BadKind expected");
        } catch (BadKind expected) {
        }
        try {
            // S has members 0 and 1 only, so index 2 is out of range.
            st.member_type(2);
            fail("Bounds expected");
        } catch (Bounds expected) {
        }
        TypeCode alias = all[5];
        // The compact form drops member names, as the empty name inside the aliased struct shows.
        // equivalent ignores aliases and names, while equal does not.
        TypeCode compact = alias.get_compact_typecode();
        assertTrue(alias.equivalent(st) && !alias.equal(st));
        assertEquals("", compact.content_type().member_name(0));
        assertTrue(compact.equivalent(alias) && !compact.equal(alias));
    }

    @Test
    public void recursiveAndRepeatedTypeCodesUseIndirections() throws Exception {
        java.lang.reflect.Method tidy = ORB.class.getDeclaredMethod("ibmJVMTidyUp"); // a fresh registry
        tidy.setAccessible(true);
        tidy.invoke(null);
        // Node refers to itself through a recursive placeholder inside its sequence member; the
        // placeholder is resolved by repository id.
        TypeCode node = orb.create_struct_tc("IDL:Node:1.0", "Node", new StructMember[] {
            new StructMember("v", lg, null),
            new StructMember("kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:Node:1.0")), null)});
        // A second ORB creates and destroys struct TypeCodes of its own; the check that follows
        // shows whether its lifetime disturbs how Node's id resolves in the first ORB.
        org.omg.CORBA.ORB other = OrbStartTest.init(null);
        other.create_struct_tc("IDL:A:1.0", "A", new StructMember[0]);
        other.create_struct_tc("IDL:B:1.0", "B", new StructMember[0]);
        other.destroy();
        assertEquals(TCKind.tk_struct, orb.create_recursive_tc("IDL:Node:1.0").kind()); // still registered
        // The recursive member resolves to Node itself, so following kids' content type leads back
        // to the outer struct.
        assertTrue(node.member_type(1).content_type().equal(node));
        // Tree uses the recursive_sequence form, where offset 1 points one enclosing level up, to
        // Tree.
        TypeCode tree = orb.create_struct_tc("IDL:Tree:1.0", "Tree", new StructMember[] {
            new StructMember("kids", orb.create_recursive_sequence_tc(0, 1), null)});
        assertSame(tree, tree.member_type(0).content_type());
        for (TypeCode t : new TypeCode[] {node, tree}) {
            // A recursive TypeCode encodes its self-reference as a single indirection instead of
            // repeating the outer type.
            assertEquals(1, indirections(t));
            TypeCode back = roundTrip(t);
            assertTrue(back.equal(t));
            // The kids member is the last one, index 1 for Node and 0 for Tree, hence
            // member_count() - 1.
            TypeCode kids = back.member_type(back.member_count() - 1);
            assertSame(back, kids.content_type());
        }
        TypeCode pair = orb.create_struct_tc("IDL:P:1.0", "P", new StructMember[] {
            new StructMember("a", node, null), new StructMember("b", node, null)});
        // Node appears twice: the first copy carries its own self-indirection and the second
        // becomes an indirection to the first, giving two markers.
        assertEquals(2, indirections(pair));
        assertTrue(roundTrip(pair).equal(pair));
        try {
            // An id that was never created cannot be resolved, and the error surfaces only when
            // the placeholder is used, here by kind.
            orb.create_recursive_tc("IDL:Nowhere:1.0").kind();
            fail("BAD_TYPECODE expected");
        } catch (BAD_TYPECODE expected) {
        }
    }

    /**
     * Builds an Any of type t by writing parts in order, each Integer as a CDR long and anything
     * else as a string, and then reading that stream back as t. Any non-Integer part must be a
     * String or the cast fails, and the caller must supply exactly the layout t expects.
     */
    static Any value(TypeCode t, java.lang.Object... parts) {
        Any a = orb.create_any();
        OutputStream o = a.create_output_stream();
        for (java.lang.Object v : parts) {
            if (v instanceof Integer) {
                o.write_long((Integer) v);
            } else {
                o.write_string((String) v);
            }
        }
        a.read_value(o.create_input_stream(), t);
        return a;
    }

    @Test
    public void anysOfEveryKindRoundTrip() {
        TypeCode st = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("a", lg, null), new StructMember("b", str, null)});
        Any one = orb.create_any();
        one.insert_long(1);
        Any def = orb.create_any();
        def.insert_octet((byte) 0);
        TypeCode un = orb.create_union_tc("IDL:U:1.0", "U", lg, new UnionMember[] {
            new UnionMember("n", one, lg, null), new UnionMember("s", def, str, null)});
        TypeCode en = orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"R", "G"});
        // Discriminator 1 selects arm n, which carries a long; 9 matches no label and falls to the
        // default arm s, which carries a string. The exception value starts with its repository
        // id, followed by member m.
        java.util.List<Any> anys = new java.util.ArrayList<>(Arrays.asList(
            value(st, 7, "x"), value(un, 1, 5), value(un, 9, "dflt"), value(en, 1),
            value(orb.create_sequence_tc(0, str), 2, "p", "q"), value(orb.create_array_tc(2, lg), 3, 4),
            value(orb.create_alias_tc("IDL:A:1.0", "A", st), 8, "y"),
            value(orb.create_exception_tc("IDL:X:1.0", "X", new StructMember[] {new StructMember("m", lg, null)}),
                  "IDL:X:1.0", 5)));
        // The list already holds eight entries, so these seven empty Anys take indices 8 to 14 and
        // are filled one by one below by those indices.
        for (int i = 0; i < 7; i++) {
            anys.add(orb.create_any());
        }
        anys.get(8).insert_double(2.5);
        anys.get(9).insert_wstring("w\u00e9\u4e2d");
        anys.get(10).insert_wchar('\u4e2d');
        anys.get(11).insert_TypeCode(un);
        // Nests the default-arm union Any inside another Any.
        anys.get(12).insert_any(anys.get(2));
        anys.get(13).insert_fixed(new BigDecimal("-12.34"));
        // A null object reference inside an Any must also marshal.
        anys.get(14).insert_Object(null);
        OutputStream out = orb.create_output_stream();
        // All Anys go onto one stream and are read back in the same order, which also checks that
        // each value consumes exactly its own bytes.
        for (Any a : anys) {
            out.write_any(a);
        }
        InputStream in = out.create_input_stream();
        for (Any a : anys) {
            Any b = in.read_any();
            assertTrue(b.equal(a) && a.equal(b));
        }
        assertEquals("w\u00e9\u4e2d", anys.get(9).extract_wstring());
        assertEquals(new BigDecimal("-12.34"), anys.get(13).extract_fixed());
        try {
            // The Any holds a double, so extracting a float is a type mismatch.
            anys.get(8).extract_float();
            fail("BAD_OPERATION expected");
        } catch (BAD_OPERATION expected) {
        }
    }

    @Test
    public void objectReferencesRoundTrip() {
        org.omg.CORBA.Object obj = orb.string_to_object("corbaloc:iiop:1.2@127.0.0.1:2809/Key");
        OutputStream out = orb.create_output_stream();
        out.write_Object(obj);
        InputStream in = out.create_input_stream();
        // Comparing stringified IORs checks that the reference survives write_Object and
        // read_Object unchanged.
        assertEquals(orb.object_to_string(obj), orb.object_to_string(in.read_Object()));
    }

    /**
     * getBuffer can hold unused capacity past getPosition, so only the bytes written so far are
     * copied.
     */
    static byte[] bytes(CDROutputStream o) {
        return Arrays.copyOf(o.getBuffer(), o.getPosition());
    }

    @Test
    public void alignmentIsRelativeToIndexZeroOrTheEncapsulation() {
        CDROutputStream o = new CDROutputStream(orb, 64, 3);
        o.write_short((short) 1);
        o.write_longlong(2);
        o.beginEncapsulation();
        o.write_longlong(3);
        o.endEncapsulation();
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3}, bytes(o));
        // The input stream is built over the same buffer, with the same 3 that was given to the
        // output stream, and must read the values back across the same padding.
        CDRInputStream in = new CDRInputStream(orb, o.getBuffer(), 3, o.getPosition(), false);
        assertEquals(1, in.read_short());
        assertEquals(2, in.read_longlong());
        in.beginEncapsulation();
        assertEquals(3, in.read_longlong());
        in.endEncapsulation();
        // No bytes remain, so the reader skipped padding exactly as the writer produced it.
        assertEquals(0, in.available());
    }

    @Test
    public void bothByteOrdersAreRead() {
        byte[] b = {0, 0, 0, 1, 0x12, 0x34, 0, 0, 0, 0, 0, 16, 1, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, (byte) 0xf8, 0x3f, 0, 0, 0, 6, (byte) 0xff, (byte) 0xfe, 'a', 0, 'b', 0};
        CDRInputStream in = new CDRInputStream(orb, b, 0, b.length, false);
        assertEquals(1, in.read_long());
        assertEquals(0x1234, in.read_short());
        // beginEncapsulation reads the encapsulation's own length and byte-order flag, so the
        // double inside it can use a different order from the outer stream; endEncapsulation
        // returns to the outer order for the wstring.
        in.beginEncapsulation();
        assertEquals(1.5, in.read_double(), 0);
        in.endEncapsulation();
        assertEquals("ab", in.read_wstring());
    }

    @Test
    public void stringsUseTheCodeSets() {
        CDROutputStream o = new CDROutputStream(orb);
        // The default char code set cannot hold the euro sign, so write_string raises
        // DATA_CONVERSION; é is then written under that same default.
        assertThrows(DATA_CONVERSION.class, () -> o.write_string("a\u20acb"));
        o.write_string("\u00e9");
        // Switching the char and wchar code sets affects only later writes.
        o.setCodeSets(0x05010001, CDROutputStream.UTF_16);
        o.write_string("\u00e9");
        o.write_wstring("ab");
        // Under GIOP 1.1 a wstring's length counts characters plus a terminating null, while the
        // earlier form counts octets and has no terminator, so the two wstrings differ.
        o.setGIOPMinor(1);
        o.write_wstring("ab");
        assertArrayEquals(new byte[] {0, 0, 0, 2, (byte) 0xe9, 0, 0, 0, 0, 0, 0, 3, (byte) 0xc3, (byte) 0xa9, 0, 0,
            0, 0, 0, 4, 0, 'a', 0, 'b', 0, 0, 0, 3, 0, 'a', 0, 'b', 0, 0}, bytes(o));
        try {
            // write_char rejects é under the code set now in force, even though write_string
            // accepted it.
            o.write_char('\u00e9');
            fail("DATA_CONVERSION expected");
        } catch (DATA_CONVERSION expected) {
        }
        // Only the second string is checked; it was written after the code-set switch, matching
        // the code sets used for reading.
        CDRInputStream in = (CDRInputStream) o.create_input_stream();
        in.read_string();
        assertEquals("\u00e9", in.read_string());
        // Each wstring must be read under the GIOP minor it was written with: minor 2 for the
        // first, the writer's setting before setGIOPMinor(1), and minor 1 for the second.
        in.setGIOPMinor(2);
        in.read_wstring();
        in.setGIOPMinor(1);
        assertEquals("ab", in.read_wstring());
    }
}
