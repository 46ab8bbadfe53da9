package com.ibm.CORBA.ras;

/**
 * A trace or message logger of the ORB. The first argument of each call is the trace type
 * (4100L entry/exit, 4104L exceptions and errors, 4112L/8208L/4128L/8224L trace), the second the
 * caller (an object or a class name), the third the method and line.
 */
public interface ORBLogger
{
    /** Turns logging on or off. */
    void setLogging(boolean on);

    /** Directs the output to the named file. */
    void setLoggingOutput(String fileName);

    /** Logs a method entry. */
    void entry(long type, Object caller, String method);

    /** Logs a method entry with one parameter. */
    void entry(long type, Object caller, String method, Object parm);

    /** Logs a method entry with two parameters. */
    void entry(long type, Object caller, String method, Object parm1, Object parm2);

    /** Logs a method exit. */
    void exit(long type, Object caller, String method);

    /** Logs a method exit with its result. */
    void exit(long type, Object caller, String method, Object result);

    /** Logs a text. */
    void trace(long type, Object caller, String method, String text);

    /** Logs a text with a parameter; "{0}" in the text is replaced by it. */
    void trace(long type, Object caller, String method, String text, Object parm);

    /** Logs a caught exception. */
    void exception(long type, Object caller, String method, Throwable t);
}
