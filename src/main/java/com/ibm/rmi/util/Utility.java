package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Static helpers shared by the ORB's parts.
 */
public final class Utility {

    private Utility() {
    }

    /**
     * Writes a debugging line, through the trace logger, when tracing is on.
     *
     * @param source the object that prints
     * @param msg the message
     */
    public static void dprint(Object source, String msg) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, source, "dprint", msg);
        }
    }

    /**
     * Removes the stub cached for a tie, if any.
     *
     * @param tie the object whose stub is purged
     */
    public static void purgeStubForTie(org.omg.CORBA.Object tie) {
    }

    /**
     * Tells whether a repository id names a CORBA system exception.
     *
     * @param repId the repository id
     * @return true for a system exception id
     */
    public static boolean isSystemException(String repId) {
        throw new NO_IMPLEMENT("isSystemException not implemented", 0, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Reads a system exception: repository id, minor code and completion status.
     *
     * @param in the stream
     * @return the exception
     */
    public static SystemException readSystemException(InputStream in) {
        throw new NO_IMPLEMENT("readSystemException not implemented", 0, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Writes a system exception: repository id, minor code and completion status.
     *
     * @param ex the exception
     * @param out the stream
     */
    public static void writeSystemException(SystemException ex, OutputStream out) {
        throw new NO_IMPLEMENT("writeSystemException not implemented", 0, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Finds the default value factory of an IDL repository id.
     *
     * @return the factory
     */
    public static ValueFactory getFactory(Object a, Object b, Object c, String repId) {
        throw new NO_IMPLEMENT("getFactory not implemented", 0, CompletionStatus.COMPLETED_NO);
    }
}
