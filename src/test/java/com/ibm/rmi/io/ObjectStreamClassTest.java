/*
 * Checks that the ORB's ObjectStreamClass.lookup describes classes the way JDK serialization does,
 * and adds the CORBA-specific answers the ORB needs. Each test looks up one of the nested fixture
 * classes below. It then compares the result with java.io.ObjectStreamClass, with a hash rebuilt
 * by the local hash helper, or with fixed expectations. The boolean passed to getSerialVersionUID
 * and getRMIHashCode selects one of two variants, and the tests pin down where the two differ. A
 * null PartnerVersion stands for the "correct" answer and pv builds the versions of older
 * partners.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import java.io.*;
import java.net.URLClassLoader;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import org.junit.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.IDLEntity;

/** ObjectStreamClass.lookup, and the rules it rests on. */
public class ObjectStreamClassTest {
    /**
     * Fields are declared out of name order and mix primitives with objects; the transient and
     * static fields must not appear among the serial fields. The constructor is varargs only, so
     * the class has no no-arg constructor.
     */
    static class Plain implements Serializable, Comparable<Plain> {
        String b; long p; int a; Object c; transient int t; static int s = 1;
        Plain(int... x) { }
        public int compareTo(Plain o) { return 0; }
    }
    static class Declared implements Serializable { private static final long serialVersionUID = 42L; int a; }
    /**
     * The declared value is static and final but not private; the test shows only the false
     * variant of getSerialVersionUID returns it.
     */
    static class Open implements Serializable { static final long serialVersionUID = 7L; int a; }
    /**
     * Not static, so under Java serialization rules it is no serialVersionUID at all, and the
     * computed value is expected.
     */
    static class NotStatic implements Serializable { final long serialVersionUID = 7L; }
    static class Custom implements Serializable {
        int a; String b;
        private void writeObject(ObjectOutputStream o) { }
    }
    /**
     * The listed fields, not the declared ones, are the serial fields, so local is left out of
     * getFields but kept in getLocalFields.
     */
    static class Persistent implements Serializable {
        private static final java.io.ObjectStreamField[] serialPersistentFields = {
            new java.io.ObjectStreamField("z", String.class), new java.io.ObjectStreamField("a", int.class)};
        String z; int a; int local;
    }
    static class Missing implements Serializable {
        /**
         * Names a field x that the class does not declare, which lookup must reject.
         */
        private static final java.io.ObjectStreamField[] serialPersistentFields = {new java.io.ObjectStreamField("x", int.class)};
    }
    static class Ext implements Externalizable {
        public void writeExternal(ObjectOutput o) { }
        public void readExternal(ObjectInput i) { }
    }
    /**
     * writeReplace is protected and so applies to subclasses; readResolve is private and so
     * applies to Base alone.
     */
    static class Base implements Serializable {
        protected Object writeReplace() { return "replaced"; }
        private Object readResolve() { return "resolved"; }
    }
    static class Sub extends Base { }
    interface Empty { }
    interface NonRemote { void f(); }
    interface RemoteOnly extends NonRemote { void g() throws RemoteException; }
    interface Mixed { void f(); void g() throws RemoteException; }
    interface IdlAbstract extends IDLEntity { void f(); }
    interface Rmi extends Remote { void f() throws RemoteException; }

    @Test
    public void lookupDescribesAClassAsJavaSerializationDoes() {
        ObjectStreamClass osc = ObjectStreamClass.lookup(Plain.class);
        // A second lookup of the same class must return the cached descriptor, not an equal new
        // one.
        assertSame(osc, ObjectStreamClass.lookup(Plain.class));
        assertEquals(Plain.class.getName(), osc.getName());
        long jdk = java.io.ObjectStreamClass.lookup(Plain.class).getSerialVersionUID();
        assertEquals(jdk, osc.getSerialVersionUID(true));
        assertEquals(jdk, osc.getSerialVersionUID(false));
        assertEquals("[I a, J p, Ljava/lang/String; b, Ljava/lang/Object; c]",
                     java.util.Arrays.toString(osc.getFields()));
        // A null partner asks for the current answer; a plain Serializable class is a value type.
        assertTrue(osc.isValueType(null));
    }

    @Test
    public void declaredAndComputedSerialVersionUIDs() {
        assertEquals(42L, ObjectStreamClass.lookup(Declared.class).getSerialVersionUID(true));
        ObjectStreamClass open = ObjectStreamClass.lookup(Open.class);
        assertEquals(7L, open.getSerialVersionUID(false));
        // The true variant ignores the non-private declaration and computes a value instead.
        assertNotEquals(7L, open.getSerialVersionUID(true));
        assertEquals(java.io.ObjectStreamClass.lookup(NotStatic.class).getSerialVersionUID(),
                     ObjectStreamClass.lookup(NotStatic.class).getSerialVersionUID(false));
        // Array classes get their UID from the JDK rules too, including nested arrays.
        for (Class c : new Class[] {int[].class, String[][].class}) {
            assertEquals(java.io.ObjectStreamClass.lookup(c).getSerialVersionUID(),
                         ObjectStreamClass.lookup(c).getSerialVersionUID(false));
        }
    }

    @Test
    public void rmiHashesOldAndNew() throws Exception {
        ObjectStreamClass plain = ObjectStreamClass.lookup(Plain.class);
        // Name and signature pairs sorted by field name (a, b, c, p), unlike the type-first order
        // of getFields.
        String[] fields = {"a", "I", "b", "Ljava/lang/String;", "c", "Ljava/lang/Object;", "p", "J"};
        assertEquals(hash(false, 1, fields), plain.getRMIHashCode(false));
        assertEquals(hash(true, 1, fields), plain.getRMIHashCode(true));
        ObjectStreamClass custom = ObjectStreamClass.lookup(Custom.class);
        String[] cf = {"a", "I", "b", "Ljava/lang/String;"};
        // A private writeObject changes the kind written into the hash from 1 to 2 in the false
        // variant only.
        assertEquals(hash(false, 2, cf), custom.getRMIHashCode(false));
        assertEquals(hash(true, 1, cf), custom.getRMIHashCode(true));
        assertTrue(custom.isCustomIDL());
        // Externalizable classes get the fixed hash 1 rather than a digest.
        assertEquals(1L, ObjectStreamClass.lookup(Ext.class).getRMIHashCode(false));
        // An interface gets hash 0.
        assertEquals(0L, ObjectStreamClass.lookup(Mixed.class).getRMIHashCode(false));
    }

    @Test
    public void serialPersistentFieldsReplaceTheDeclaredOnes() throws Exception {
        ObjectStreamClass osc = ObjectStreamClass.lookup(Persistent.class);
        assertEquals("[I a, Ljava/lang/String; z]", java.util.Arrays.toString(osc.getFields()));
        assertNotNull(osc.getField("z").getField());
        assertEquals(3, osc.getLocalFields().length);
        // The false variant hashes only the serialPersistentFields; the true variant also hashes
        // the undeclared local, kept in name order.
        assertEquals(hash(false, 1, "a", "I", "z", "Ljava/lang/String;"), osc.getRMIHashCode(false));
        assertEquals(hash(true, 1, "a", "I", "local", "I", "z", "Ljava/lang/String;"), osc.getRMIHashCode(true));
        try {
            ObjectStreamClass.lookup(Missing.class);
            fail();
        } catch (MARSHAL expected) {
        }
    }

    @Test
    public void threeAbstractInterfaceStylesPerPartner() {
        // The three flags are the answers for a 1.1 partner, a 1.2 partner and a null partner.
        // Only IdlAbstract is abstract for all three. RemoteOnly is abstract for both partners but
        // not for null. Mixed and Rmi are abstract for none, and Empty is abstract for all but the
        // 1.1 partner.
        assertAbstract(Empty.class, false, true, true);
        assertAbstract(RemoteOnly.class, true, true, false);
        assertAbstract(Mixed.class, false, false, false);
        assertAbstract(IdlAbstract.class, true, true, true);
        assertAbstract(Rmi.class, false, false, false);
        // Serializable itself maps to "any", which is neither an abstract interface nor a value
        // type.
        ObjectStreamClass any = ObjectStreamClass.lookup(Serializable.class);
        assertTrue(any.isAny());
        assertFalse(any.isAbstractInterface(pv(0, 0)) || any.isValueType(null));
        assertTrue(ObjectStreamClass.lookup(Rmi.class).isRemoteInterface());
        // For the 1.1 partner that does not take Empty as abstract, it is a value type instead.
        assertTrue(ObjectStreamClass.lookup(Empty.class).isValueType(pv(1, 1)));
    }

    private static void assertAbstract(Class c, boolean old, boolean current, boolean correct) {
        ObjectStreamClass osc = ObjectStreamClass.lookup(c);
        assertEquals(c + " old", old, osc.isAbstractInterface(pv(1, 1)));
        assertEquals(c + " current", current, osc.isAbstractInterface(pv(1, 2)));
        assertEquals(c + " correct", correct, osc.isAbstractInterface(null));
    }

    private static PartnerVersion pv(int major, int minor) {
        return new PartnerVersion((short) major, (short) minor, (short) 0);
    }

    @Test
    public void writeReplaceIsInheritedButAPrivateReadResolveIsNot() {
        ObjectStreamClass base = ObjectStreamClass.lookup(Base.class);
        ObjectStreamClass sub = ObjectStreamClass.lookup(Sub.class);
        // Calling through the subclass descriptor runs the inherited Base.writeReplace.
        assertEquals("replaced", sub.writeReplace(new Sub()));
        assertTrue(base.hasReadResolve());
        assertEquals("resolved", base.readResolve(new Base()));
        assertFalse(sub.hasReadResolve());
        Sub s = new Sub();
        // With no readResolve, readResolve hands back the very object it was given.
        assertSame(s, sub.readResolve(s));
    }

    @Test
    public void descriptorsAreCachedPerClassLoader() throws Exception {
        // A null parent keeps this loader from delegating to the test's loader, so twin is a
        // second Class with the same name and bytes.
        ClassLoader other = new URLClassLoader(
            new java.net.URL[] {Plain.class.getProtectionDomain().getCodeSource().getLocation()}, null);
        Class twin = other.loadClass(Plain.class.getName());
        ObjectStreamClass osc = ObjectStreamClass.lookup(twin);
        assertNotSame(osc, ObjectStreamClass.lookup(Plain.class));
        assertSame(osc, ObjectStreamClass.lookup(twin));
        // Same class bytes, so the computed UID matches even though the descriptors differ.
        assertEquals(ObjectStreamClass.lookup(Plain.class).getSerialVersionUID(true), osc.getSerialVersionUID(true));
        Cache cache = CacheFactories.SOFT.create(MapFactories.WEAK);
        // As used here, get with a value returns the value already held for the key, so the later
        // "second" is ignored; a key never stored yields null.
        assertEquals("first", cache.get(twin, "first"));
        assertEquals("first", cache.get(twin, "second"));
        assertNull(cache.get(Plain.class));
    }

    /** SHA of [super hash,] kind, field names and signatures; the old form takes bytes 8..1. */
    private static long hash(boolean old, int kind, String... nameSigs) throws Exception {
        // SHA gives 20 bytes, so the indexes 0 to 8 read below all exist.
        MessageDigest md = MessageDigest.getInstance("SHA");
        DataOutputStream d = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), md));
        if (!old) {
            // The new form starts with the superclass hash; the fixtures hashed here pass zero for
            // it.
            d.writeLong(0);
        }
        d.writeInt(kind);
        for (String s : nameSigs) {
            // writeUTF writes a two-byte length and then modified UTF-8, so each name and
            // signature is framed in the digest.
            d.writeUTF(s);
        }
        d.flush();
        byte[] b = md.digest();
        long h = 0;
        // New form: byte i lands at bits i*8, so bytes 0 to 7 make a little-endian long. Old form:
        // j runs from 8 down to 1. When j is 8 the shift of 64 is masked by Java to 0, so byte 8
        // becomes the lowest byte and bytes 1 to 7 fill bits 8 to 63. The bit ranges never
        // overlap, so += acts as an OR.
        for (int i = 0; i < 8; i++) {
            int j = old ? 8 - i : i;
            h += (long) (b[j] & 0xFF) << j * 8;
        }
        return h;
    }
}
