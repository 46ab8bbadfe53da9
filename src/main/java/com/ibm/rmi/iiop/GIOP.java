package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * GIOP message constants and the marshalling shared by the client and the server:
 * service context lists, target addresses and the 1.2 body alignment.
 */
public final class GIOP {

    /** Message types. */
    public static final int REQUEST = 0, REPLY = 1, CANCEL_REQUEST = 2, LOCATE_REQUEST = 3,
        LOCATE_REPLY = 4, CLOSE_CONNECTION = 5, MESSAGE_ERROR = 6, FRAGMENT = 7;

    /** Reply statuses. */
    public static final int NO_EXCEPTION = 0, USER_EXCEPTION = 1, SYSTEM_EXCEPTION = 2,
        LOCATION_FORWARD = 3, LOCATION_FORWARD_PERM = 4, NEEDS_ADDRESSING_MODE = 5;

    /** Locate statuses. */
    public static final int UNKNOWN_OBJECT = 0, OBJECT_HERE = 1, OBJECT_FORWARD = 2,
        OBJECT_FORWARD_PERM = 3, LOC_SYSTEM_EXCEPTION = 4, LOC_NEEDS_ADDRESSING_MODE = 5;

    /** Service context id of the partner version. */
    public static final int PARTNER_VERSION = 1229081874;

    /** Header flag bits (GIOP 1.1 and later). */
    public static final int FLAG_LITTLE_ENDIAN = 1, FLAG_FRAGMENT = 2;

    /** Size of the GIOP message header. */
    public static final int HEADER_SIZE = 12;

    private GIOP() {
    }

    /** Writes a service context list (ServiceContext). */
    public static void writeServiceContexts(OutputStream out, List contexts) {
        // Count first, then each context as its id and a length-prefixed octet sequence, the order
        // readServiceContexts reads back.
        out.write_ulong(contexts.size());
        for (int i = 0; i < contexts.size(); i++) {
            ServiceContext sc = (ServiceContext) contexts.get(i);
            byte[] data = sc.getData();
            out.write_ulong(sc.getId());
            out.write_ulong(data.length);
            out.write_octet_array(data, 0, data.length);
        }
    }

    /** Reads a service context list (com.ibm.rmi.ServiceContext). */
    public static List readServiceContexts(InputStream in) {
        int n = in.read_ulong();
        List l = new ArrayList();
        for (int i = 0; i < n; i++) {
            int id = in.read_ulong();
            l.add(new com.ibm.rmi.ServiceContext(id, readOctets(in)));
        }
        return l;
    }

    /** Finds a service context's data in a list, or null. */
    public static byte[] find(List contexts, int id) {
        for (int i = 0; i < contexts.size(); i++) {
            ServiceContext sc = (ServiceContext) contexts.get(i);
            if (sc.getId() == id) {
                return sc.getData();
            }
        }
        return null;
    }

    /** Reads a sequence of octets. */
    public static byte[] readOctets(InputStream in) {
        int len = in.read_ulong();
        // read_ulong returns a Java int, so a length above 2^31-1 arrives negative. The 0x4000000
        // cap (67,108,864 octets) stops a bad length from allocating a huge array before any data
        // is read.
        if (len < 0 || len > 0x4000000) {
            throw new MARSHAL("bad sequence length " + len, 0x4942F240, CompletionStatus.COMPLETED_NO);
        }
        byte[] b = new byte[len];
        in.read_octet_array(b, 0, len);
        return b;
    }

    /** Writes a sequence of octets. */
    public static void writeOctets(OutputStream out, byte[] b) {
        out.write_ulong(b.length);
        out.write_octet_array(b, 0, b.length);
    }

    /** Writes a GIOP 1.2 TargetAddress for an IOR; disposition 0 KeyAddr, 1 ProfileAddr, 2 ReferenceAddr. */
    public static void writeTarget(OutputStream out, com.ibm.CORBA.iiop.IOR ior, int disposition) {
        com.ibm.CORBA.iiop.Profile p = ior.getProfile();
        // Profile addressing is used only for an IIOPProfile. Any other profile falls back to key
        // addressing (0).
        if (disposition == 1 && p instanceof com.ibm.rmi.IIOPProfile) {
            out.write_short((short) 1);
            ((com.ibm.rmi.IIOPProfile) p).write(out);
        } else if (disposition == 2) {
            out.write_short((short) 2);
            // The selected profile index written is always 0, followed by the whole IOR.
            out.write_ulong(0);
            ior.write(out);
        } else {
            out.write_short((short) 0);
            writeOctets(out, p.getObjectKeyObject().getBytes());
        }
    }

    /** Reads a GIOP 1.2 TargetAddress and returns the object key addressed. */
    public static ObjectKey readTarget(org.omg.CORBA.ORB orb, InputStream in) {
        short disposition = in.read_short();
        switch (disposition) {
        case 0:
            return new ObjectKey(readOctets(in));
        case 1:
            // Skips the TaggedProfile's tag. The profile data follows as an octet sequence.
            in.read_ulong();
            return new com.ibm.rmi.IIOPProfile(orb, readOctets(in)).getObjectKeyObject();
        case 2:
            // ReferenceAddr carries the selected profile index before the IOR. The key comes from
            // that profile.
            int index = in.read_ulong();
            return new com.ibm.rmi.IOR(orb, in).getProfile(index).getObjectKeyObject();
        default:
            throw new MARSHAL("bad addressing disposition " + disposition, 0x4942F241,
                              CompletionStatus.COMPLETED_NO);
        }
    }

    /** Skips to the 8-octet boundary where a GIOP 1.2 Request or Reply body starts, when a body follows. */
    public static void alignBody(CDRInputStream in, int end) {
        // Rounds up to a multiple of 8, e.g. 13 -> 16, while 16 stays 16. It only moves when the
        // boundary is within the message, so a message ending before the pad is not read past its
        // end.
        int p = (in.getPosition() + 7) & ~7;
        if (p <= end) {
            in.setPosition(p);
        }
    }

    /** Pads an output message to the 8-octet boundary of a GIOP 1.2 body. */
    public static void alignBody(CDROutputStream out) {
        // Zero octets until the position is a multiple of 8, e.g. 20 -> 24 with four pads.
        while ((out.getPosition() & 7) != 0) {
            out.write_octet((byte) 0);
        }
    }

    /** Makes the encapsulation (endian octet first) of what the writer writes. */
    public static byte[] encapsulate(org.omg.CORBA.ORB orb, java.util.function.Consumer<OutputStream> writer) {
        CDROutputStream o = new CDROutputStream(orb);
        // The endian octet comes first so a reader of the encapsulation knows its byte order.
        o.putEndian();
        writer.accept(o);
        byte[] bytes = o.toByteArray();
        // The bytes are taken before the buffer is released.
        o.releaseBuffer();
        return bytes;
    }
}
