package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.ORBRas;

import java.util.LinkedList;

/**
 * The default thread pool that runs requests. Threads are created on demand up to
 * ThreadPool.MaximumSize (beyond it when IsGrowable, else work waits for a free thread);
 * an idle thread above ThreadPool.MinimumSize ends after ThreadPool.InactivityTimeout
 * milliseconds (never when that is not positive).
 */
public class ThreadPoolImpl implements ThreadPool {

    private final int min;
    private final int max;
    private final boolean growable;
    private final long timeout;
    private final LinkedList work = new LinkedList();
    private int threads;
    private int idle;
    private int created;
    private boolean closed;

    /** Creates the thread pool of an ORB from its ThreadPool settings. */
    public ThreadPoolImpl(com.ibm.CORBA.iiop.ORB orb) {
        min = orb.getThreadPoolMinSize();
        max = orb.getThreadPoolMaxSize();
        growable = orb.getThreadPoolIsGrowable();
        timeout = orb.getThreadPoolTimeOut();
    }

    /** {@inheritDoc} */
    public synchronized void execute(Runnable r) {
        if (closed) {
            throw new IllegalStateException("thread pool closed");
        }
        work.addLast(r);
        // True when the idle threads are at least the queued items, this one included. For
        // example, 2 idle with 2 queued gets a notify, but 1 idle with 2 queued starts a thread.
        // If no thread can start, the item stays queued until a worker is free.
        if (idle > work.size() - 1) {
            notify();
        } else if (threads < max || growable) {
            // Counted before the thread starts, so that concurrent execute calls see it at once
            // and stay within max.
            threads++;
            Thread t = new Thread(this::runWorker, "ORB worker " + (++created));
            t.setDaemon(true);
            t.start();
        }
    }

    private void runWorker() {
        while (true) {
            Runnable r;
            synchronized (this) {
                while (work.isEmpty()) {
                    if (closed) {
                        threads--;
                        return;
                    }
                    // A notify can wake this thread after another worker has already taken the
                    // item. The start time makes sure only a full timeout with no work ends the
                    // thread.
                    long t0 = System.currentTimeMillis();
                    idle++;
                    try {
                        // wait(0) waits with no time limit, so idle threads never expire when the
                        // timeout is not positive.
                        wait(timeout > 0 ? timeout : 0);
                    } catch (InterruptedException e) {
                        ORBRas.orbTrcLogger.exception(4104L, this, "runWorker:70", e);
                    } finally {
                        // In finally, so the idle count stays right even when the wait is
                        // interrupted.
                        idle--;
                    }
                    // Never ends a thread while at most min are running, so MinimumSize workers
                    // stay alive.
                    if (work.isEmpty() && timeout > 0 && threads > min
                        && System.currentTimeMillis() - t0 >= timeout) {
                        threads--;
                        return;
                    }
                }
                r = (Runnable) work.removeFirst();
            }
            // Runs outside the lock so that execute and other workers are not blocked. Task
            // failures are logged and the worker goes on.
            try {
                r.run();
            } catch (RuntimeException | Error e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runWorker:83", e);
            }
        }
    }

    /** {@inheritDoc} */
    public synchronized void cleanup() {
        closed = true;
        // Queued work that has not started is dropped. Running tasks finish, and waiting workers
        // are woken so that they exit.
        work.clear();
        notifyAll();
    }
}
