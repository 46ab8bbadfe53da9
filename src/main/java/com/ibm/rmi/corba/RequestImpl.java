package com.ibm.rmi.corba;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

import com.ibm.CORBA.ras.ORBRas;

/**
 * A DII request. The call goes through the target's delegate like a static stub's call:
 * IN and INOUT arguments are written in order, then the result and the OUT and INOUT
 * arguments are read back. A user exception is matched by repository id against the
 * exception list and stored in env() as an UnknownUserException holding it in an Any.
 */
public class RequestImpl extends Request {
    private final org.omg.CORBA.ORB orb;
    private final org.omg.CORBA.Object target;
    private final String operation;
    private final NVList arguments;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    /**
     * One environment serves every call; start clears it, so it holds only the last call's
     * exception.
     */
    private final Environment env = new EnvironmentImpl();
    private Context ctx;
    /**
     * Guarded by this object's lock; finish sets done and notifies get_response.
     */
    private boolean busy, deferred, done;

    /** Creates a request; null lists and result are replaced by empty ones. */
    public RequestImpl(org.omg.CORBA.ORB orb, org.omg.CORBA.Object target, Context ctx,
                       String operation, NVList args, NamedValue result,
                       ExceptionList exceptions, ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        this.arguments = args != null ? args : new NVListImpl(orb, 0);
        if (result == null) {
            Any a = orb.create_any();
            // A void result tells doInvocation to read no return value.
            a.type(orb.get_primitive_tc(TCKind.tk_void));
            result = new NamedValueImpl(orb, "", a, 0);
        }
        this.result = result;
        this.exceptions = exceptions != null ? exceptions : new ExceptionListImpl();
        this.contexts = contexts != null ? contexts : new ContextListImpl(orb);
    }

    /** Returns the target object. */
    public org.omg.CORBA.Object target() { return target; }

    /** Returns the operation name. */
    public String operation() { return operation; }

    /** Returns the argument list. */
    public NVList arguments() { return arguments; }

    /** Returns the result. */
    public NamedValue result() { return result; }

    /** Returns the environment holding the exception of the last call. */
    public Environment env() { return env; }

    /** Returns the user exceptions expected. */
    public ExceptionList exceptions() { return exceptions; }

    /** Returns the context property names sent. */
    public ContextList contexts() { return contexts; }

    /** Returns the context. */
    public synchronized Context ctx() { return ctx; }

    /** Sets the context. */
    public synchronized void ctx(Context c) { ctx = c; }

    /** Adds an IN argument. */
    public Any add_in_arg() { return arguments.add(ARG_IN.value).value(); }

    /** Adds a named IN argument. */
    public Any add_named_in_arg(String name) { return arguments.add_item(name, ARG_IN.value).value(); }

    /** Adds an INOUT argument. */
    public Any add_inout_arg() { return arguments.add(ARG_INOUT.value).value(); }

    /** Adds a named INOUT argument. */
    public Any add_named_inout_arg(String name) { return arguments.add_item(name, ARG_INOUT.value).value(); }

    /** Adds an OUT argument. */
    public Any add_out_arg() { return arguments.add(ARG_OUT.value).value(); }

    /** Adds a named OUT argument. */
    public Any add_named_out_arg(String name) { return arguments.add_item(name, ARG_OUT.value).value(); }

    /** Sets the result type. */
    public void set_return_type(TypeCode tc) { result.value().type(tc); }

    /** Returns the result value. */
    public Any return_value() { return result.value(); }

    /**
     * Calls the operation and waits for the reply. A system exception is stored in env()
     * and thrown; a user exception is stored in env().
     */
    public void invoke() {
        call(true);
    }

    /** Sends the request without waiting for a reply. */
    public void send_oneway() {
        call(false);
    }

    private void call(boolean responseExpected) {
        // Passes false, so poll_response and get_response refuse a request that was not sent
        // deferred.
        start(false);
        try {
            doInvocation(responseExpected);
        } finally {
            // Runs even when the call throws; otherwise busy would stay set and every later call
            // would fail.
            finish();
        }
    }

    /** Sends the request on another thread; see poll_response and get_response. */
    public void send_deferred() {
        // poll_response and get_response require deferred, which only start(true) sets.
        new Thread(new AsynchInvoke(orb, this, false)).start();
    }

    /** Tells whether the reply of a deferred request has arrived. */
    public synchronized boolean poll_response() {
        checkDeferred("poll_response", 1229124373);
        return done;
    }

    /** Waits for the reply of a deferred request. Its exceptions are in env(). */
    public synchronized void get_response() {
        checkDeferred("get_response", 1229124374);
        // Loops to survive spurious wakeups; an interrupt is traced and the wait continues.
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "get_response:1", e);
            }
        }
        // Cleared so that a second get_response on the same call throws BAD_INV_ORDER.
        deferred = false;
    }

    private void checkDeferred(String op, int minor) {
        if (!deferred)
            throw new BAD_INV_ORDER(op + ": request not sent deferred", minor, CompletionStatus.COMPLETED_NO);
    }

    /** Marks the request in progress; a request already in progress is refused. */
    synchronized void start(boolean deferredCall) {
        // A second call before finish throws BAD_INV_ORDER and leaves the running call's state
        // untouched.
        if (busy)
            throw new BAD_INV_ORDER("request already in progress",
                    1229124375, CompletionStatus.COMPLETED_NO);
        busy = true;
        deferred = deferredCall;
        done = false;
        // Clears the previous call's exception, so env() reflects only this call.
        env.clear();
    }

    /** Marks the request complete and wakes get_response. */
    synchronized void finish() {
        busy = false;
        done = true;
        // Wakes every thread waiting in get_response.
        notifyAll();
    }

    /** Runs the call through the target's delegate, retrying on RemarshalException. */
    void doInvocation(boolean responseExpected) {
        // The target must be an ObjectImpl; any other object fails with ClassCastException.
        Delegate d = ((ObjectImpl) target)._get_delegate();
        while (true) {
            InputStream in = null;
            try {
                OutputStream out = d.request(target, operation, responseExpected);
                // Skipping ARG_OUT writes the IN and INOUT arguments, in list order.
                NVListImpl.write(arguments, ARG_OUT.value, out);
                // The context is written after the arguments, as it comes last in the request
                // body.
                writeContexts(out);
                in = d.invoke(target, out);
                // A oneway call, or a null stream, reads nothing back.
                if (responseExpected && in != null) {
                    TCKind k = result.value().type().kind();
                    // A void or null result has no value on the wire.
                    if (k != TCKind.tk_void && k != TCKind.tk_null)
                        result.value().read_value(in, result.value().type());
                    // Skipping ARG_IN reads OUT and INOUT values after the result.
                    NVListImpl.read(arguments, ARG_IN.value, in);
                }
                return;
            } catch (RemarshalException e) {
                // The loop sends the whole request again; writing into the Anys is repeated, not
                // resumed.
                ORBRas.orbTrcLogger.exception(4104L, this, "doInvocation:1", e);
            } catch (ApplicationException e) {
                in = e.getInputStream();
                // A user exception is stored, not thrown; its reply stream is released in finally.
                env.exception(matchUserException(e.getId(), in));
                return;
            } catch (Bounds e) {
                throw new UNKNOWN(e.toString(), 1229124376, CompletionStatus.COMPLETED_NO);
            } catch (SystemException e) {
                // Stored and also thrown, so both env() and the caller see it.
                env.exception(e);
                throw e;
            } finally {
                // Releases the reply on every path that obtained one, including a user exception.
                if (in != null)
                    d.releaseReply(target, in);
            }
        }
    }

    /**
     * Reads a user exception whose repository id is in the exception list into an Any;
     * an exception not listed becomes UNKNOWN.
     */
    private Exception matchUserException(String id, InputStream in) {
        try {
            for (int i = 0; i < exceptions.count(); i++) {
                TypeCode tc = exceptions.item(i);
                // Repository ids must match exactly; the first matching TypeCode is used.
                if (tc.id().equals(id)) {
                    Any a = orb.create_any();
                    a.read_value(in, tc);
                    return new UnknownUserException(a);
                }
            }
        } catch (org.omg.CORBA.UserException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "matchUserException:1", e);
        }
        // COMPLETED_YES because the server ran the operation and replied with the exception.
        return new UNKNOWN("user exception " + id + " not in the exception list",
                1229124377, CompletionStatus.COMPLETED_YES);
    }

    /** Writes the context: name/value string pairs of the properties named in contexts(). */
    private void writeContexts(OutputStream out) throws Bounds {
        Context c = ctx();
        // Without a context or property names, the context field is omitted entirely, count
        // included.
        if (c == null || contexts.count() == 0)
            return;
        java.util.List pairs = new java.util.ArrayList();
        for (int i = 0; i < contexts.count(); i++) {
            NVList values = c.get_values("", 0, contexts.item(i));
            for (int j = 0; j < values.count(); j++) {
                NamedValue nv = values.item(j);
                pairs.add(nv.name());
                // Each context value must be a string Any; extract_string throws BAD_OPERATION
                // otherwise.
                pairs.add(nv.value().extract_string());
            }
        }
        // The count is of strings, twice the number of properties. For example, a=x and b=y write
        // 4, then "a", "x", "b", "y".
        out.write_ulong(pairs.size());
        for (int i = 0; i < pairs.size(); i++)
            out.write_string((String) pairs.get(i));
    }
}
