package com.ibm.rmi.pi;

import org.omg.CORBA.*;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.*;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.CDROutputStream;

/**
 * A CDR encapsulation codec: encode writes the endian octet, then the Any (its TypeCode and
 * value) or, for encode_value, only the value.
 */
public class CodecImpl extends LocalObject implements Codec {
    private final com.ibm.rmi.corba.ORB orb;
    private final int giopMinor;

    /** Creates a codec for GIOP 1.giopMinor. */
    public CodecImpl(com.ibm.rmi.corba.ORB orb, int giopMinor) {
        this.orb = orb;
        this.giopMinor = giopMinor;
    }

    /** Encodes the Any with its TypeCode. */
    public byte[] encode(Any data) throws InvalidTypeForEncoding {
        CDROutputStream out = output();
        out.write_any(data);
        return out.toByteArray();
    }

    /** Decodes an Any encoded with its TypeCode. */
    public Any decode(byte[] data) throws FormatMismatch {
        return read(data, null);
    }

    /** Encodes the Any's value only. */
    public byte[] encode_value(Any data) throws InvalidTypeForEncoding {
        CDROutputStream out = output();
        data.write_value(out);
        return out.toByteArray();
    }

    /** Decodes a value of the given type. */
    public Any decode_value(byte[] data, TypeCode tc) throws FormatMismatch, TypeMismatch {
        return read(data, tc);
    }

    /** Reads an Any with its TypeCode (tc null) or a value of type tc. */
    private Any read(byte[] data, TypeCode tc) throws FormatMismatch {
        try {
            CDRInputStream in = new CDRInputStream(orb, data);
            // The input stream must use the same GIOP minor as the output stream, or
            // version-dependent values could be read under other rules than they were written
            // with.
            in.setGIOPMinor(giopMinor);
            // With no TypeCode the data carries its own, as encode writes it. Otherwise only the
            // value is read, as encode_value writes it.
            if (tc == null)
                return in.read_any();
            Any a = orb.create_any();
            a.read_value(in, tc);
            return a;
        } catch (SystemException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "read:1", e);
            throw new FormatMismatch(e.toString());
        }
    }

    private CDROutputStream output() {
        CDROutputStream out = new CDROutputStream(orb);
        out.setGIOPMinor(giopMinor);
        // The endian octet must be the first byte so that a decoder knows the byte order of the
        // rest. Both encode and encode_value write it, so decode and decode_value expect it.
        out.putEndian();
        return out;
    }
}
