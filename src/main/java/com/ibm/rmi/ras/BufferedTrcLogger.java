package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.ORBLogger;
import com.ibm.CORBA.ras.ORBRas;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The trace logger in place before the first ORB has set up its loggers. It keeps the calls it
 * gets (at most {@link #MAX_ENTRIES}) and replays them into the real trace logger.
 */
public class BufferedTrcLogger implements ORBLogger
{
    /** The most calls kept; later ones are dropped. */
    public static final int MAX_ENTRIES = 1000;

    /**
     * Created eagerly with the class, so instance() needs no locking.
     */
    private static final BufferedTrcLogger theInstance = new BufferedTrcLogger();

    /**
     * Guarded by this. Each entry captures its arguments' references, so an argument object is
     * formatted at replay and shows its state at that time.
     */
    private final List<Consumer<ORBLogger>> calls = new ArrayList<>();

    /** Returns the one buffered logger of this JVM. */
    public static BufferedTrcLogger instance()
    {
        return theInstance;
    }

    private synchronized void add(Consumer<ORBLogger> call)
    {
        // Past the cap calls are dropped silently, which bounds memory before the real logger
        // exists: call 1001 is lost.
        if (calls.size() < MAX_ENTRIES)
            calls.add(call);
    }

    /** Replays the buffered calls into <code>logger</code> and empties the buffer. */
    public void traceTo(ORBLogger logger)
    {
        List<Consumer<ORBLogger>> copy;
        // The buffer is copied and cleared under the lock and replayed outside it, so a slow
        // logger does not block add. Calls added during a replay wait for the next traceTo.
        synchronized (this) {
            copy = new ArrayList<>(calls);
            calls.clear();
        }
        for (Consumer<ORBLogger> call : copy)
            call.accept(logger);
    }

    /** Sets {@link ORBRas#isTrcLogging}; the calls are kept either way. */
    public void setLogging(boolean on) { ORBRas.isTrcLogging = on; }

    /** The buffer has no output of its own. */
    public void setLoggingOutput(String fileName) { }

    /** {@inheritDoc} */
    public void entry(long t, Object c, String m) { add(l -> l.entry(t, c, m)); }

    /** {@inheritDoc} */
    public void entry(long t, Object c, String m, Object p) { add(l -> l.entry(t, c, m, p)); }

    /** {@inheritDoc} */
    public void entry(long t, Object c, String m, Object p1, Object p2) { add(l -> l.entry(t, c, m, p1, p2)); }

    /** {@inheritDoc} */
    public void exit(long t, Object c, String m) { add(l -> l.exit(t, c, m)); }

    /** {@inheritDoc} */
    public void exit(long t, Object c, String m, Object r) { add(l -> l.exit(t, c, m, r)); }

    /** {@inheritDoc} */
    public void trace(long t, Object c, String m, String s) { add(l -> l.trace(t, c, m, s)); }

    /** {@inheritDoc} */
    public void trace(long t, Object c, String m, String s, Object p) { add(l -> l.trace(t, c, m, s, p)); }

    /** {@inheritDoc} */
    public void exception(long t, Object c, String m, Throwable e) { add(l -> l.exception(t, c, m, e)); }
}
