package com.ibm.rmi.util;

import com.ibm.rmi.io.ObjectStreamClass;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * Repository ids of Java types, in the RMI hashed form
 * "RMI:&lt;class name&gt;:&lt;hash code&gt;[:&lt;serialVersionUID&gt;]" of the Java to IDL mapping.
 */
public final class RepositoryId {
    /** The repository id of java.lang.String, a boxed wstring. */
    public static final String WSTRING_ID = "IDL:omg.org/CORBA/WStringValue:1.0";

    private RepositoryId() {
    }

    /**
     * Returns true if the class is the Java mapping of an IDL abstract interface: an interface
     * that extends IDLEntity but neither org.omg.CORBA.Object nor ValueBase.
     */
    public static boolean isAbstractBase(Class c) {
        return c.isInterface()
            && org.omg.CORBA.portable.IDLEntity.class.isAssignableFrom(c)
            && !org.omg.CORBA.Object.class.isAssignableFrom(c)
            && !org.omg.CORBA.portable.ValueBase.class.isAssignableFrom(c);
    }

    /**
     * Returns the RMI repository id of a class (String: the boxed wstring): its name (characters
     * above ISO Latin-1 as \\Uxxxx), its RMI hash code and, when the hash is not 0 and differs
     * from it, its serialVersionUID, as 16 upper-case hex digits; the old forms if old.
     */
    public static String createForJavaType(Class c, boolean old) {
        // String maps to the boxed wstring id, not to an RMI hashed id.
        if (c == String.class) {
            return WSTRING_ID;
        }
        ObjectStreamClass osc = ObjectStreamClass.lookup(c);
        long hash = osc.getRMIHashCode(old);
        long suid = osc.getSerialVersionUID(old);
        StringBuilder sb = new StringBuilder("RMI:");
        for (char ch : c.getName().toCharArray()) {
            // Only chars above 0xFF are escaped: U+0100 becomes \U0100, while Latin-1 letters stay
            // as they are.
            sb.append(ch > 0xFF ? String.format("\\U%04X", (int) ch) : String.valueOf(ch));
        }
        // A negative long prints as its 16 two's-complement hex digits; shorter values are
        // zero-padded.
        sb.append(String.format(":%016X", hash));
        // The serialVersionUID is left out when the hash is 0 or when it equals the hash.
        if (hash != 0 && suid != hash) {
            sb.append(String.format(":%016X", suid));
        }
        return sb.toString();
    }

    /**
     * Returns the Java class name of an RMI repository id, with \\Uxxxx escapes decoded.
     * @exception BAD_PARAM if the id is not of the RMI form
     */
    public static String getClassName(String repId) {
        // Searching from index 4 skips the colon of "RMI:". A string shorter than 4 gives -1 here
        // rather than an exception.
        int end = repId.indexOf(':', 4);
        if (!repId.startsWith("RMI:") || end < 0) {
            throw new BAD_PARAM("Not an RMI repository id: " + repId, 1229124120,
                                CompletionStatus.COMPLETED_NO);
        }
        String s = repId.substring(4, end);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // An escape needs four hex digits after \U; a shorter one at the end is copied
            // literally.
            if (s.startsWith("\\U", i) && i + 6 <= s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                // Together with the loop's i++, this skips all six chars of the escape.
                i += 5;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }
}
