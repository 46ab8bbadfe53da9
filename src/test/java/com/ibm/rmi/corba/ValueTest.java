/*
 * Checks that IDL valuetypes are written and read through an ORB's value factories. The values
 * include a cycle of two StreamableValue accounts, a CustomValue customer referring to one of
 * them, a null value and a boxed string. A counting factory is registered for the account type.
 * The customer's factory is found without registration, and the test checks that shared references
 * come back as the same objects. The same cycle is also round-tripped inside an Any using a
 * recursive TypeCode. After the account factory is unregistered, reading an account must fail.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.util.Properties;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.ValueFactory;

/** Value factories; IDL valuetypes read through them. */
public class ValueTest {

    @Test
    public void valuesAreReadThroughTheirFactories() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        org.omg.CORBA_2_3.ORB orb = (org.omg.CORBA_2_3.ORB) org.omg.CORBA.ORB.init(new String[0], p);
        // A one-element array serves as a counter the lambda can update.
        final int[] made = {0};
        orb.register_value_factory(TestAcct.ID, is -> {
            made[0]++;
            return is.read_value(new TestAcct());
        });
        // No factory was registered for TestCust; the lookup finds the class named after the value
        // type with "DefaultFactory" appended.
        assertTrue(orb.lookup_value_factory(TestCust.ID) instanceof TestCustDefaultFactory);
        TestAcct a = new TestAcct();
        TestAcct b = new TestAcct();
        a.name = "a";
        b.name = "b";
        // a and b refer to each other, so writing either one reaches the cycle.
        a.next = b;
        b.next = a;
        TestCust c = new TestCust();
        c.acct = a;
        org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
        out.write_value(a);
        // c.acct is a, already written in this stream, so it is written as a reference back to a,
        // not as a second copy.
        out.write_value(c);
        out.write_value(null);
        out.write_value("box");
        out.write_long(42);
        org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream();
        TestAcct ra = (TestAcct) in.read_value();
        TestCust rc = (TestCust) in.read_value();
        assertEquals("b", ra.next.name);
        // The cycle is rebuilt with identity intact, not as copies.
        assertSame(ra, ra.next.next);
        assertSame(ra, rc.acct);
        assertEquals(2.5, rc.d, 0);
        assertNull(in.read_value());
        assertEquals("box", in.read_value());
        assertEquals(42, in.read_long());
        // The factory ran once for a and once for b; the back reference from b and the customer's
        // account reused a instead of being read again.
        assertEquals(2, made[0]);
        // The member "next" uses a recursive TypeCode that refers back to TestAcct by its id.
        TypeCode tc = orb.create_value_tc(TestAcct.ID, "TestAcct", VM_NONE.value, null, new ValueMember[] {
            new ValueMember("name", "", "", "", orb.get_primitive_tc(TCKind.tk_string), null, PUBLIC_MEMBER.value),
            new ValueMember("next", "", "", "", orb.create_recursive_tc(TestAcct.ID), null, PUBLIC_MEMBER.value)});
        Any any = orb.create_any();
        any.insert_Value(a, tc);
        out = (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
        out.write_any(any);
        TestAcct back = (TestAcct) out.create_input_stream().read_any().extract_Value();
        assertSame(back, back.next.next);
        // Without its factory, the account can no longer be created when read, so the stream
        // reports MARSHAL.
        orb.unregister_value_factory(TestAcct.ID);
        out = (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
        out.write_value(b);
        try {
            ((org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream()).read_value();
            fail("MARSHAL expected");
        } catch (MARSHAL expected) {
        }
        orb.destroy();
    }
}

class TestAcct implements org.omg.CORBA.portable.StreamableValue {
    static final String ID = "IDL:com/ibm/rmi/corba/TestAcct:1.0";
    String name;
    TestAcct next;

    /**
     * Writes name, then next; _read must read the fields in this same order.
     */
    public void _write(org.omg.CORBA.portable.OutputStream o) {
        o.write_string(name);
        ((org.omg.CORBA_2_3.portable.OutputStream) o).write_value(next);
    }

    public void _read(org.omg.CORBA.portable.InputStream i) {
        name = i.read_string();
        // next is read as a value of the TestAcct id, which may resolve to an earlier value when
        // the graph has cycles.
        next = (TestAcct) ((org.omg.CORBA_2_3.portable.InputStream) i).read_value(ID);
    }

    public TypeCode _type() {
        return null;
    }

    public String[] _truncatable_ids() {
        return new String[] {ID};
    }
}

class TestCust implements org.omg.CORBA.portable.CustomValue {
    static final String ID = "IDL:com/ibm/rmi/corba/TestCust:1.0";
    TestAcct acct;
    double d = 2.5;

    /**
     * marshal and unmarshal must keep the same field order: account first, then the double.
     */
    public void marshal(DataOutputStream os) {
        os.write_Value(acct);
        os.write_double(d);
    }

    public void unmarshal(DataInputStream is) {
        acct = (TestAcct) is.read_Value();
        d = is.read_double();
    }

    public String[] _truncatable_ids() {
        return new String[] {ID};
    }
}

class TestCustDefaultFactory implements ValueFactory {
    public Serializable read_value(org.omg.CORBA_2_3.portable.InputStream is) {
        return is.read_value(new TestCust());
    }
}
