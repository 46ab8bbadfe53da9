package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.ras.ORBLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The RAS manager used unless com.ibm.CORBA.RasManager names another. Its loggers write to
 * System.err, or to the file com.ibm.CORBA.Debug.Output names.
 */
public class DefaultORBRasManager implements ORBRasManager
{
    /** Creates the message logger. */
    public ORBLogger createOrbMsgLogger(String org, String product, String component, String name)
    {
        // The arguments are ignored; each call returns a new logger that is off until
        // setLogging(true).
        return new Logger(false);
    }

    /** Creates the trace logger. */
    public ORBLogger createOrbTrcLogger(String org, String product, String component, String name)
    {
        return new Logger(true);
    }

    /**
     * A logger writing one line a call.
     */
    public static class Logger implements ORBLogger
    {
        /** Open output files by name, shared by the loggers writing to the same file. */
        private static final Map<String, PrintStream> files = new HashMap<>();

        private final boolean isTrace;
        /**
         * Volatile because setLogging and log may run on different threads.
         */
        private volatile boolean logging;
        private PrintStream out = System.err;

        /** Creates a trace logger (isTrace) or message logger that is off. */
        public Logger(boolean isTrace)
        {
            this.isTrace = isTrace;
        }

        /** {@inheritDoc} */
        public void setLogging(boolean on)
        {
            logging = on;
        }

        /** Appends the output to the named file; it stays on System.err if the file cannot be opened. */
        public void setLoggingOutput(String fileName)
        {
            // One lock on the shared map, so two loggers naming the same file share one stream
            // instead of opening two appenders.
            synchronized (files) {
                PrintStream ps = files.get(fileName);
                if (ps == null) {
                    try {
                        // Opened in append mode with autoflush on, so every println reaches the
                        // file.
                        ps = new PrintStream(new FileOutputStream(fileName, true), true);
                    } catch (IOException e) {
                        System.err.println("Could not open ORB log file " + fileName + ": " + e);
                        // out stays unchanged and nothing is cached, so a later call tries to open
                        // the file again.
                        return;
                    }
                    files.put(fileName, ps);
                }
                out = ps;
            }
        }

        private void log(long type, Object caller, String method, String text, Throwable t)
        {
            // Checked first, so a logger that is off does no formatting.
            if (!logging)
                return;
            // A String caller is used as the name, as static callers pass their class name; a null
            // caller gives an empty name.
            String who = caller instanceof String ? (String) caller
                : caller == null ? "" : caller.getClass().getName();
            // A new SimpleDateFormat per line, because that class is not thread-safe and log runs
            // on many threads.
            String line = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date())
                + " " + who + " " + method + " " + Thread.currentThread().getName()
                + (isTrace ? " TRACE " : " MESSAGE ") + type + " " + text;
            // Locking the stream keeps a line and its stack trace together. Loggers that share a
            // file, or System.err, lock the same object.
            synchronized (out) {
                out.println(line);
                if (t != null)
                    t.printStackTrace(out);
            }
        }

        private static String str(Object o)
        {
            // Object arrays print element by element; primitive arrays such as int[] fall to
            // String.valueOf and print their type and hash.
            return o instanceof Object[] ? Arrays.toString((Object[]) o) : String.valueOf(o);
        }

        /** {@inheritDoc} */
        public void entry(long t, Object c, String m) { log(t, c, m, "Entry", null); }

        /** {@inheritDoc} */
        public void entry(long t, Object c, String m, Object p) { log(t, c, m, "Entry " + str(p), null); }

        /** {@inheritDoc} */
        public void entry(long t, Object c, String m, Object p1, Object p2)
        {
            log(t, c, m, "Entry " + str(p1) + " " + str(p2), null);
        }

        /** {@inheritDoc} */
        public void exit(long t, Object c, String m) { log(t, c, m, "Exit", null); }

        /** {@inheritDoc} */
        public void exit(long t, Object c, String m, Object r) { log(t, c, m, "Exit " + str(r), null); }

        /** {@inheritDoc} */
        public void trace(long t, Object c, String m, String s) { log(t, c, m, s, null); }

        /** {@inheritDoc} */
        public void trace(long t, Object c, String m, String s, Object p)
        {
            // A Throwable parameter wins and prints its stack trace. Otherwise every "{0}" is
            // replaced, so "port {0}" with 900 gives "port 900". Otherwise the parameter is
            // appended after a space.
            if (p instanceof Throwable)
                log(t, c, m, s, (Throwable) p);
            else if (s != null && s.contains("{0}"))
                log(t, c, m, s.replace("{0}", str(p)), null);
            else
                log(t, c, m, s + " " + str(p), null);
        }

        /** {@inheritDoc} */
        public void exception(long t, Object c, String m, Throwable e) { log(t, c, m, "Exception", e); }
    }
}
