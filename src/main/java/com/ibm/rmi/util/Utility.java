package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Static helpers shared by the ORB's parts.
 */
public final class Utility {

    private Utility() {
    }

    /** Writes a debugging line, through the trace logger, when tracing is on. */
    public static void dprint(Object source, String msg) {
        // Checked before the call, so nothing is built when tracing is off.
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, source, "dprint", msg);
        }
    }

    /** Removes the stub cached for a tie, if any (no stubs are cached). */
    public static void purgeStubForTie(org.omg.CORBA.Object tie) {
    }

    private static final String OMG_PREFIX = "IDL:omg.org/CORBA/";

    /** Tells whether a repository id names a CORBA system exception. */
    public static boolean isSystemException(String repId) {
        return systemExceptionClass(repId) != null;
    }

    private static Class systemExceptionClass(String repId) {
        // Only ids of the form IDL:omg.org/CORBA/<Name>:1.0 qualify.
        if (repId == null || !repId.startsWith(OMG_PREFIX) || !repId.endsWith(":1.0")) {
            return null;
        }
        // "IDL:omg.org/CORBA/BAD_PARAM:1.0" gives "BAD_PARAM".
        String name = repId.substring(OMG_PREFIX.length(), repId.length() - 4);
        // A further scope such as CORBA/ORB/InvalidName is not a system exception.
        if (name.indexOf('/') >= 0) {
            return null;
        }
        try {
            Class c = Class.forName("org.omg.CORBA." + name);
            // The class must be a SystemException; "IDL:omg.org/CORBA/Object:1.0" loads
            // org.omg.CORBA.Object and so gives null.
            return SystemException.class.isAssignableFrom(c) ? c : null;
        } catch (ClassNotFoundException e) {
            ORBRas.orbTrcLogger.exception(4104L, repId, "systemExceptionClass:1", e);
            return null;
        }
    }

    /** Reads a system exception: repository id, minor, completion status (unknown id: UNKNOWN). */
    public static SystemException readSystemException(InputStream in) {
        // Wire order is id, minor, status, the same as writeSystemException.
        String id = in.read_string();
        int minor = in.read_ulong();
        CompletionStatus status = CompletionStatus.from_int(in.read_ulong());
        Class c = systemExceptionClass(id);
        if (c != null) {
            try {
                // Uses the (String, int, CompletionStatus) constructor of the standard system
                // exceptions, with an empty message.
                return (SystemException) c.getConstructor(String.class, int.class, CompletionStatus.class)
                    .newInstance("", Integer.valueOf(minor), status);
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, id, "readSystemException:1", e);
            }
        }
        // An unknown id, or one that fails to build, still keeps its id as the message, its minor
        // and its status.
        return new UNKNOWN(id, minor, status);
    }

    /** Returns the repository id of a system exception (a subclass's is its standard one's). */
    public static String systemExceptionId(SystemException ex) {
        Class c = ex.getClass();
        // Walks up from vendor subclasses to the first class in org.omg.CORBA, which ends at
        // SystemException at the latest.
        while (!c.getName().startsWith("org.omg.CORBA.")) {
            c = c.getSuperclass();
        }
        // 14 is the length of "org.omg.CORBA.", so org.omg.CORBA.BAD_PARAM gives
        // IDL:omg.org/CORBA/BAD_PARAM:1.0.
        return OMG_PREFIX + c.getName().substring(14) + ":1.0";
    }

    /** Writes a system exception: repository id, minor, completion status. */
    public static void writeSystemException(SystemException ex, OutputStream out) {
        out.write_string(systemExceptionId(ex));
        // The int's bits are written as the ulong, so negative minors round-trip.
        out.write_ulong(ex.minor);
        out.write_ulong(ex.completed.value());
    }

    /**
     * Returns the Java class name of an IDL repository id (IDL:omg.org/CORBA/Foo:1.0 gives
     * org.omg.CORBA.Foo, IDL:Mod/Foo:1.0 gives Mod.Foo), or null when it is not an IDL id.
     */
    public static String idlClassName(String repId) {
        // There must be a colon after "IDL:", for the version: "IDL:Foo" gives null.
        if (repId == null || !repId.startsWith("IDL:") || repId.lastIndexOf(':') < 4) {
            return null;
        }
        String[] parts = repId.substring(4, repId.lastIndexOf(':')).split("/");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            // A dotted first component, when more follow, is a reversed domain prefix:
            // IDL:omg.org/CORBA/Foo:1.0 gives "org.omg." + "CORBA." + "Foo". A lone dotted name is
            // kept as it is.
            if (i == 0 && parts.length > 1 && p.indexOf('.') >= 0) {
                String[] d = p.split("\\.");
                for (int j = d.length - 1; j >= 0; j--) {
                    sb.append(d[j]).append('.');
                }
                continue;
            }
            sb.append(p).append(i < parts.length - 1 ? "." : "");
        }
        return sb.toString();
    }

    /** Loads a class through the thread's context class loader, else this class's loader. */
    public static Class loadClass(String name) throws ClassNotFoundException {
        // The context loader comes first, so application classes are found. The fallback uses this
        // class's loader and initializes the class; the first attempt does not.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            try {
                return Class.forName(name, false, cl);
            } catch (ClassNotFoundException e) {
                ORBRas.orbTrcLogger.exception(4104L, name, "loadClass:1", e);
            }
        }
        return Class.forName(name);
    }

    /**
     * Finds the default value factory of an IDL repository id: the class
     * "&lt;class&gt;DefaultFactory" of the id's Java class (a, b, c unused).
     *
     * @throws MARSHAL when there is none
     */
    public static ValueFactory getFactory(Object a, Object b, Object c, String repId) {
        // Arguments a, b and c are ignored.
        Object f = newHelper(repId, "DefaultFactory");
        if (f instanceof ValueFactory) {
            return (ValueFactory) f;
        }
        throw new MARSHAL("no value factory for " + repId, 1330446347, CompletionStatus.COMPLETED_NO);
    }

    /** Returns the BoxedValueHelper ("&lt;class&gt;Helper") of a value box repository id, or null. */
    public static BoxedValueHelper boxHelper(String repId) {
        Object h = newHelper(repId, "Helper");
        // Ordinary helpers that are not BoxedValueHelper give null.
        return h instanceof BoxedValueHelper ? (BoxedValueHelper) h : null;
    }

    /**
     * Any failure (no class, no no-arg constructor, a throwing constructor) is traced and gives
     * null. setAccessible allows non-public constructors.
     */
    private static Object newHelper(String repId, String suffix) {
        String cls = idlClassName(repId);
        if (cls != null) {
            try {
                java.lang.reflect.Constructor k = loadClass(cls + suffix).getDeclaredConstructor();
                k.setAccessible(true);
                return k.newInstance();
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, repId, "newHelper:1", e);
            }
        }
        return null;
    }
}
