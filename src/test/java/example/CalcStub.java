package example;

import org.omg.CORBA.portable.*;

/**
 * Hand-written stub of the example interface example::Calc:
 * long add(in long a, in long b); void split(in double x, out long whole, out double frac);
 * string echo(in string s); void fail(in long code) raises (CalcError); void crash();
 * oneway void note(in string s); string lastNote(); void sleep(in long ms);
 * sequence&lt;octet&gt; blob(in sequence&lt;octet&gt; b); long addVia(in Calc other, in long a, in long b).
 */
public class CalcStub extends ObjectImpl {
    static final String ID = "IDL:example/Calc:1.0";

    public CalcStub(org.omg.CORBA.Object ref) {
        // The reference must be an ObjectImpl; no _is_a check is made, so a wrong type only fails
        // on the first call.
        _set_delegate(((ObjectImpl) ref)._get_delegate());
    }

    public String[] _ids() {
        return new String[] { ID };
    }

    interface Args { void write(OutputStream out); }

    /** Sends a request, marshalling again when told to; a CalcError reply is thrown. */
    private InputStream call(String op, boolean response, Args args) throws CalcError {
        // On RemarshalException the ORB needs the request built again, for example after a
        // forward. The arguments are written again to a fresh stream, so each Args must write the
        // same data every time.
        while (true) {
            try {
                OutputStream out = _request(op, response);
                args.write(out);
                return _invoke(out);
            } catch (RemarshalException e) {
                // marshal again
            } catch (ApplicationException e) {
                InputStream in = e.getInputStream();
                // This skips the repository id. The servant writes it ahead of code and message.
                in.read_string();
                throw new CalcError(in.read_long(), in.read_string());
            }
        }
    }

    /**
     * For operations without a raises clause, an unexpected CalcError becomes UNKNOWN.
     */
    private InputStream call(String op, Args args) {
        try {
            return call(op, true, args);
        } catch (CalcError e) {
            throw new org.omg.CORBA.UNKNOWN(e.toString());
        }
    }

    public int add(int a, int b) {
        InputStream in = call("add", o -> { o.write_long(a); o.write_long(b); });
        try { return in.read_long(); } finally { _releaseReply(in); }
    }

    public void split(double x, org.omg.CORBA.IntHolder whole, org.omg.CORBA.DoubleHolder frac) {
        InputStream in = call("split", o -> o.write_double(x));
        // The out values are read in the order that the servant writes them: whole, then frac.
        whole.value = in.read_long();
        frac.value = in.read_double();
        _releaseReply(in);
    }

    public String echo(String s) {
        InputStream in = call("echo", o -> o.write_string(s));
        try { return in.read_string(); } finally { _releaseReply(in); }
    }

    public void fail(int code) throws CalcError {
        _releaseReply(call("fail", true, o -> o.write_long(code)));
    }

    public void crash() {
        _releaseReply(call("crash", o -> { }));
    }

    public void note(String s) {
        try {
            // Oneway: response is false, so no reply stream exists to release.
            call("note", false, o -> o.write_string(s));
        } catch (CalcError e) {
            throw new org.omg.CORBA.UNKNOWN(e.toString());
        }
    }

    public String lastNote() {
        InputStream in = call("lastNote", o -> { });
        try { return in.read_string(); } finally { _releaseReply(in); }
    }

    public void sleep(int ms) {
        _releaseReply(call("sleep", o -> o.write_long(ms)));
    }

    public byte[] blob(byte[] b) {
        InputStream in = call("blob", o -> { o.write_ulong(b.length); o.write_octet_array(b, 0, b.length); });
        byte[] r = new byte[in.read_ulong()];
        in.read_octet_array(r, 0, r.length);
        _releaseReply(in);
        return r;
    }

    public int addVia(CalcStub other, int a, int b) {
        // The reference itself is sent, so the server calls add back on that object.
        InputStream in = call("addVia", o -> { o.write_Object(other); o.write_long(a); o.write_long(b); });
        try { return in.read_long(); } finally { _releaseReply(in); }
    }
}
