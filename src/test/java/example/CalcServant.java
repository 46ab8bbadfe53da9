/*
 * Dispatches each incoming Calc request by operation name, reading the arguments from the request
 * stream in the order CalcStub writes them and writing results into a reply from the
 * ResponseHandler. The stub reads the reply in that same order. The field last is the only state
 * shared between calls: note writes it and lastNote reads it. It is volatile, so a write on one
 * thread is seen by a read on another.
 */
package example;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.*;

/** Hand-written servant (skeleton and implementation) of example::Calc. */
public class CalcServant extends ObjectImpl implements InvokeHandler {
    private volatile String last = "";

    public String[] _ids() {
        return new String[] { CalcStub.ID };
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        OutputStream o;
        // Every case reads all of its arguments before creating the reply stream. An unknown name
        // throws BAD_OPERATION with COMPLETED_NO, because nothing has run.
        switch (op) {
        case "add":
            int a = in.read_long(), b = in.read_long();
            o = rh.createReply();
            o.write_long(a + b);
            return o;
        case "split":
            double x = in.read_double();
            o = rh.createReply();
            // Floor keeps the fraction non-negative: 3.25 gives 3 and 0.25, and -1.5 gives -2 and
            // 0.5.
            o.write_long((int) Math.floor(x));
            o.write_double(x - Math.floor(x));
            return o;
        case "echo":
            String s = in.read_string();
            o = rh.createReply();
            o.write_string(s);
            return o;
        case "fail":
            int code = in.read_long();
            // The exception body starts with the repository id, then code and message.
            // CalcStub.call skips the id and builds a CalcError from the remaining two fields.
            o = rh.createExceptionReply();
            o.write_string(CalcError.ID);
            o.write_long(code);
            o.write_string("code " + code + " refused");
            return o;
        case "crash":
            throw new BAD_PARAM("crash asked", 42, CompletionStatus.COMPLETED_YES);
        case "note":
            last = in.read_string();
            return rh.createReply();
        case "lastNote":
            o = rh.createReply();
            o.write_string(last);
            return o;
        case "sleep":
            try {
                Thread.sleep(in.read_long());
            } catch (InterruptedException e) {
                throw new org.omg.CORBA.INTERNAL(e.toString());
            }
            return rh.createReply();
        case "blob":
            byte[] data = new byte[in.read_ulong()];
            in.read_octet_array(data, 0, data.length);
            o = rh.createReply();
            o.write_ulong(data.length);
            o.write_octet_array(data, 0, data.length);
            return o;
        case "addVia":
            // The servant calls another object through a stub. When the client passes this same
            // object, the request comes back here.
            CalcStub other = new CalcStub(in.read_Object());
            int x1 = in.read_long(), x2 = in.read_long();
            o = rh.createReply();
            o.write_long(other.add(x1, x2));
            return o;
        default:
            throw new BAD_OPERATION(op, 0, CompletionStatus.COMPLETED_NO);
        }
    }
}
