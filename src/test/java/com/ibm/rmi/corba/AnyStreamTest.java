package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.util.Utility;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** Job 13: Anys and CDR streams; then the marshalling rules they rest on. */
public class AnyStreamTest {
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
        TypeCode lg = orb.get_primitive_tc(TCKind.tk_long);
        TypeCode str = orb.get_primitive_tc(TCKind.tk_string);
        TypeCode st = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("a", lg, null), new StructMember("b", str, null)});
        Any one = orb.create_any();
        one.insert_long(1);
        Any def = orb.create_any();
        def.insert_octet((byte) 0);
        TypeCode un = orb.create_union_tc("IDL:U:1.0", "U", lg, new UnionMember[] {
            new UnionMember("n", one, lg, null), new UnionMember("s", def, str, null)});
        TypeCode en = orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"R", "G"});
        java.util.List<Any> anys = new java.util.ArrayList<>(Arrays.asList(
            value(st, 7, "x"), value(un, 1, 5), value(un, 9, "dflt"), value(en, 1),
            value(orb.create_sequence_tc(0, str), 2, "p", "q"), value(orb.create_array_tc(2, lg), 3, 4),
            value(orb.create_alias_tc("IDL:A:1.0", "A", st), 8, "y"),
            value(orb.create_exception_tc("IDL:X:1.0", "X", new StructMember[] {new StructMember("m", lg, null)}),
                  "IDL:X:1.0", 5)));
        for (int i = 0; i < 13; i++) {
            anys.add(orb.create_any());
        }
        anys.get(8).insert_double(2.5);
        anys.get(9).insert_wstring("w\u00e9\u4e2d");
        anys.get(10).insert_longlong(-3L);
        anys.get(11).insert_boolean(true);
        anys.get(12).insert_wchar('\u4e2d');
        anys.get(13).insert_TypeCode(un);
        anys.get(14).insert_any(anys.get(2));
        anys.get(15).insert_fixed(new BigDecimal("-12.34"));
        anys.get(16).insert_Object(null);
        anys.get(17).insert_char('c');
        anys.get(18).insert_ushort((short) 65535);
        anys.get(19).insert_float(1.5f);
        anys.get(20).insert_string("s");
        OutputStream out = orb.create_output_stream();
        for (Any a : anys) {
            out.write_any(a);
        }
        InputStream in = out.create_input_stream();
        for (Any a : anys) {
            Any b = in.read_any();
            assertTrue(a.type() + " read back", b.equal(a) && a.equal(b));
        }
        assertFalse(anys.get(1).equal(anys.get(2)));
        assertEquals("w\u00e9\u4e2d", anys.get(9).extract_wstring());
        assertEquals(new BigDecimal("-12.34"), anys.get(15).extract_fixed());
        try {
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
        out.write_Object(null);
        InputStream in = out.create_input_stream();
        assertEquals(orb.object_to_string(obj), orb.object_to_string(in.read_Object()));
        assertNull(in.read_Object());
    }

    static byte[] bytes(CDROutputStream o) {
        return Arrays.copyOf(o.getBuffer(), o.getPosition());
    }

    @Test
    public void alignmentIsRelativeToIndexZeroOrTheEncapsulation() {
        CDROutputStream o = new CDROutputStream(orb, 64, 3);
        o.write_short((short) 1);
        o.write_longlong(2);
        o.beginEncapsulation();
        o.write_long(3);
        o.endEncapsulation();
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 3}, bytes(o));
        CDRInputStream in = new CDRInputStream(orb, o.getBuffer(), 3, o.getPosition(), false);
        assertEquals(1, in.read_short());
        assertEquals(2, in.read_longlong());
        in.beginEncapsulation();
        assertEquals(3, in.read_long());
        in.endEncapsulation();
        assertEquals(0, in.available());
    }

    @Test
    public void bothByteOrdersAreRead() {
        byte[] b = {1, 0, 0, 0, 0x34, 0x12, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xf8, 0x3f,
            6, 0, 0, 0, (byte) 0xff, (byte) 0xfe, 'a', 0, 'b', 0};
        CDRInputStream in = new CDRInputStream(orb, b, 0, b.length, true);
        assertEquals(1, in.read_long());
        assertEquals(0x1234, in.read_short());
        in.setLittleEndian(false);
        in.beginEncapsulation();
        assertTrue(in.isLittleEndian());
        assertEquals(1.5, in.read_double(), 0);
        in.endEncapsulation();
        assertFalse(in.isLittleEndian());
        in.setLittleEndian(true);
        assertEquals("ab", in.read_wstring());
    }

    @Test
    public void stringsUseTheCodeSets() {
        CDROutputStream o = new CDROutputStream(orb);
        o.write_string("\u00e9");
        o.setCodeSets(0x05010001, 0x00010109);
        o.write_string("\u00e9");
        o.write_wstring("ab");
        o.setGIOPMinor(1);
        o.write_wstring("ab");
        assertArrayEquals(new byte[] {0, 0, 0, 2, (byte) 0xe9, 0, 0, 0, 0, 0, 0, 3, (byte) 0xc3, (byte) 0xa9, 0, 0,
            0, 0, 0, 4, 0, 'a', 0, 'b', 0, 0, 0, 3, 0, 'a', 0, 'b', 0, 0}, bytes(o));
        try {
            o.write_char('\u00e9');
            fail("DATA_CONVERSION expected");
        } catch (DATA_CONVERSION expected) {
        }
        CDRInputStream in = (CDRInputStream) o.create_input_stream();
        in.setCodeSets(0x00010001, 0x00010109);
        assertEquals("\u00e9", in.read_string());
        in.setCodeSets(0x05010001, 0x00010109);
        assertEquals("\u00e9", in.read_string());
        in.setGIOPMinor(2);
        assertEquals("ab", in.read_wstring());
        in.setGIOPMinor(1);
        assertEquals("ab", in.read_wstring());
    }

    @Test
    public void systemExceptionsAreMarshalledByRepositoryId() {
        OutputStream out = orb.create_output_stream();
        Utility.writeSystemException(new OBJECT_NOT_EXIST("gone", 7, CompletionStatus.COMPLETED_MAYBE), out);
        out.write_string("IDL:omg.org/CORBA/NoSuch:1.0");
        out.write_ulong(1);
        out.write_ulong(0);
        InputStream in = out.create_input_stream();
        SystemException e = Utility.readSystemException(in);
        assertTrue(e instanceof OBJECT_NOT_EXIST && e.minor == 7 && e.completed == CompletionStatus.COMPLETED_MAYBE);
        assertTrue(Utility.readSystemException(in) instanceof UNKNOWN);
        assertTrue(Utility.isSystemException("IDL:omg.org/CORBA/TRANSIENT:1.0"));
        assertFalse(Utility.isSystemException("IDL:omg.org/CORBA/Object:1.0"));
    }
}
