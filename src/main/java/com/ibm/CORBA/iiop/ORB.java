package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.INSRegistry;
import com.ibm.rmi.iiop.Connection;

import java.util.concurrent.ThreadLocalRandom;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * The ORB class users name with org.omg.CORBA.ORBClass=com.ibm.CORBA.iiop.ORB. It makes the
 * streams and the client GIOP of the ORB and runs its shutdown.
 */
public class ORB extends com.ibm.rmi.iiop.ORB
{
    /**
     * Drawn once per instance from [0, Integer.MAX_VALUE), so it is never negative and never
     * changes while the instance lives.
     */
    private final int transientServerId = ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);

    /**
     * Made on first use by getClientGIOP under this ORB's monitor, so an ORB has at most one.
     */
    private ClientGIOP clientGIOP;

    /** Returns the server id of the transient objects of this ORB instance; it never changes. */
    public int getTransientServerId()
    {
        return transientServerId;
    }

    /**
     * Sets up the bootstrap server (see {@link INSRegistry}) on this ORB's listener; arg is unused.
     */
    public void createBootstrapServer(Object arg)
    {
        ((com.ibm.rmi.SubcontractRegistry) getSubcontractRegistry()).setINSRegistry(new INSRegistry(this));
    }

    /**
     * Stops the listener, closes each connection once its requests in progress have replied,
     * stops the thread pool, lets {@link #run()} return and leaves the ORB INACTIVE. With
     * <code>wait</code> it returns when that is done (BAD_INV_ORDER on a thread that serves a
     * request of this ORB); else another thread does it.
     */
    public void shutdown(boolean wait)
    {
        // The state check, the serving-thread test and the switch to SHUTDOWN share one lock, so
        // no other thread sees the state between them.
        synchronized (shutdownObj) {
            checkState();
            // A waiting shutdown would wait for this thread's own request to reply, which cannot
            // happen while it waits. The test runs before setState, so a refused call leaves the
            // state unchanged.
            if (wait && Connection.serving() == this)
                throw new BAD_INV_ORDER("shutdown(true) while serving a request", 1330446339,
                                        CompletionStatus.COMPLETED_NO);
            setState(SHUTDOWN);
        }
        // Without wait, stop runs on a new thread, so the caller returns at once, even from a
        // thread that serves a request.
        if (wait)
            stop();
        else
            new Thread(this::stop, "ORB shutdown").start();
    }

    private void stop()
    {
        // Each step has its own try, so a failing transport shutdown still lets the pool stop and
        // the waiters wake. Failures are only traced.
        try {
            if (transportManager != null)
                transportManager.shutdown();
        } catch (RuntimeException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "shutdown:73", e);
        }
        try {
            getThreadPool().cleanup();
        } catch (RuntimeException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "shutdown:78", e);
        }
        synchronized (shutdownObj) {
            // Only SHUTDOWN moves to INACTIVE; a state another thread set meanwhile, such as
            // DESTROYED, is kept.
            if (getState() == SHUTDOWN)
                setState(INACTIVE);
            // Wakes the threads waiting on shutdownObj, run() among them, whatever the state is.
            shutdownObj.notifyAll();
        }
    }

    /** Destroys the ORB, shutting it down first if needed; later calls raise OBJECT_NOT_EXIST. */
    public void destroy()
    {
        // An ORB that is already INACTIVE skips shutdown. DESTROYED is set outside shutdownObj.
        if (checkState(true) != INACTIVE)
            shutdown(true);
        setState(DESTROYED);
    }

    /** Returns the client GIOP of this ORB. */
    public synchronized ClientGIOP getClientGIOP()
    {
        if (clientGIOP == null)
            clientGIOP = new ClientGIOP(this);
        return clientGIOP;
    }

    /** Returns an input stream reading buf[0..size). */
    public CDRInputStream newInputStream(byte[] buf, int size)
    {
        return new CDRInputStream(this, buf, 0, size, false);
    }

    /** Returns an input stream reading buf[start + headerPadding..start + size). */
    public CDRInputStream newInputStream(byte[] buf, int start, int size, int headerPadding)
    {
        // Both bounds are offsets from start. For example start 10, size 100 and headerPadding 12
        // read buf[22..110).
        return new CDRInputStream(this, buf, start + headerPadding, start + size, false);
    }

    /** Returns an input stream reading buf from start to its end, on a copy of buf if copy. */
    public CDRInputStream newInputStream(byte[] buf, int start, boolean copy)
    {
        // The end is the length of buf, which the clone shares.
        return new CDRInputStream(this, copy ? buf.clone() : buf, start, buf.length, false);
    }

    /** Returns an input stream reading buf[start..limit) from index, on a copy of buf if copy. */
    public CDRInputStream newInputStream(byte[] buf, int start, boolean copy, int index, int limit)
    {
        CDRInputStream in = new CDRInputStream(this, copy ? buf.clone() : buf, start, limit, false);
        // The position is set after construction; reading starts at index, not at start.
        in.setPosition(index);
        return in;
    }

    /**
     * Returns an output stream with a buffer of {@link #getBufferSize()} bytes.
     */
    public CDROutputStream newOutputStream()
    {
        // Header padding 0: writing starts at the first byte of the buffer.
        return new com.ibm.rmi.iiop.CDROutputStream(this, getBufferSize(), 0);
    }

    /**
     * Returns an output stream with a buffer of size bytes that starts writing at headerPadding.
     */
    public CDROutputStream newOutputStream(int size, int headerPadding)
    {
        return new com.ibm.rmi.iiop.CDROutputStream(this, size, headerPadding);
    }

    /** Returns an output stream for a message on the connection. */
    public IIOPOutputStream newOutputStream(Connection conn)
    {
        return new IIOPOutputStream(this, conn);
    }

    /** Gives a POA servant the delegate of this ORB's POAs (Servant._this_object(orb)). */
    public void set_delegate(java.lang.Object servant) { com.ibm.rmi.poa.POAImpl.setDelegate(this, servant); }

    // Public access for the ORB's own parts in other packages.

    /** @see com.ibm.rmi.corba.ORB#getBufferSize() */
    public int getBufferSize() { return super.getBufferSize(); }

    /** @see com.ibm.rmi.corba.ORB#getFragmentSize() */
    public int getFragmentSize() { return super.getFragmentSize(); }

    /** @see com.ibm.rmi.corba.ORB#getLocalHost() */
    public String getLocalHost() { return super.getLocalHost(); }

    /** @see com.ibm.rmi.corba.ORB#getSocketQueueDepth() */
    public int getSocketQueueDepth() { return super.getSocketQueueDepth(); }

    /** @see com.ibm.rmi.corba.ORB#getCodeSetComponentInfo() */
    public CodeSetComponentInfo getCodeSetComponentInfo() { return super.getCodeSetComponentInfo(); }

    /** @see com.ibm.rmi.corba.ORB#getPartnerServiceCtx() */
    public ServiceContext getPartnerServiceCtx() { return super.getPartnerServiceCtx(); }

    /** @see com.ibm.rmi.corba.ORB#getServantIOR(PartnerVersion) */
    public IOR getServantIOR(PartnerVersion version) { return super.getServantIOR(version); }

    /** @see com.ibm.rmi.corba.ORB#getThreadPool() */
    public ThreadPool getThreadPool() { return super.getThreadPool(); }

    /** @see com.ibm.rmi.corba.ORB#getProperty(String) */
    public String getProperty(String key) { return super.getProperty(key); }

    /** @see com.ibm.rmi.corba.ORB#getServerId() */
    public int getServerId() { return super.getServerId(); }

    /** @see com.ibm.rmi.corba.ORB#getArguments() */
    public String[] getArguments() { return super.getArguments(); }

    /** @see com.ibm.rmi.corba.ORB#getObjectResolver() */
    public ObjectResolver getObjectResolver() { return super.getObjectResolver(); }

    /** @see com.ibm.rmi.corba.ORB#register_initial_reference(String, org.omg.CORBA.Object) */
    public void register_initial_reference(String name, org.omg.CORBA.Object obj) throws InvalidName
    {
        super.register_initial_reference(name, obj);
    }
}
