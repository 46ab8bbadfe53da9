package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.GIOP;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TAG_CODE_SETS;
import org.omg.IOP.TAG_INTERNET_IOP;

/**
 * An IIOP profile (TAG_INTERNET_IOP): IIOP version, host, port, object key and, from IIOP 1.1
 * on, tagged components, of which TAG_CODE_SETS is understood.
 */
public class IIOPProfile implements Profile {

    private final String host;
    private final int port;
    private final int minor;
    private final ObjectKey key;
    private CodeSetComponentInfo codeSets;
    /**
     * Components stay in the order added or read, TAG_CODE_SETS included, and write emits them
     * unchanged.
     */
    private final List components = new ArrayList(); // int[]{tag} and byte[] data, alternating

    /** A profile of host, port, IIOP minor version and key (null in a template profile). */
    public IIOPProfile(String host, int port, int giopMinor, ObjectKey key) {
        this.host = host;
        this.port = port;
        this.minor = giopMinor;
        this.key = key;
    }

    /** Reads a profile from its profile_data (an encapsulation). */
    public IIOPProfile(org.omg.CORBA.ORB orb, byte[] data) {
        CDRInputStream in = new CDRInputStream(orb, data);
        int major = in.read_octet();
        // The minor is read before the check so the message can show the full version.
        minor = in.read_octet();
        // Only major version 1 is accepted. Any other throws MARSHAL before the rest of the data
        // is read.
        if (major != 1) {
            throw new org.omg.CORBA.MARSHAL("IIOP version " + major + "." + minor, 1229127681,
                                            org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
        host = in.read_string();
        // The mask turns the signed short back into 0..65535. A port of 65535 reads as -1 and
        // becomes 65535 again.
        port = in.read_ushort() & 0xffff;
        key = new ObjectKey(GIOP.readOctets(in));
        // IIOP 1.0 profile data has no component count, so none is read.
        for (int n = minor > 0 ? in.read_ulong() : 0; n > 0; n--) {
            int tag = in.read_ulong();
            byte[] c = GIOP.readOctets(in);
            if (tag == TAG_CODE_SETS.value) {
                // The code sets are parsed for getCodeSetComponentInfo, and their raw octets are
                // still kept below for writing back.
                codeSets = CodeSetComponentInfo.read(new CDRInputStream(orb, c));
            }
            addComponent(tag, c);
        }
    }

    /** Writes tagged entries (int[]{tag} and byte[] data, alternating): each tag and its octets. */
    static void writeTagged(OutputStream out, List tagged) {
        // Steps by two over tag/data pairs, so the list must have an even size.
        for (int i = 0; i < tagged.size(); i += 2) {
            out.write_ulong(((int[]) tagged.get(i))[0]);
            GIOP.writeOctets(out, (byte[]) tagged.get(i + 1));
        }
    }

    /** Adds the code sets component (used from IIOP 1.1 on). */
    public void setCodeSetComponentInfo(CodeSetComponentInfo info) {
        // Each call appends another entry, and codeSets keeps only the latest info.
        addComponent(TAG_CODE_SETS.value, GIOP.encapsulate(null, info::write));
        codeSets = info;
    }

    /** Adds a tagged component (used from IIOP 1.1 on). */
    public void addComponent(int tag, byte[] data) {
        components.add(new int[] { tag });
        components.add(data);
    }

    /** Writes the tagged profile: the tag and the profile data encapsulation. */
    public void write(OutputStream out) {
        out.write_ulong(TAG_INTERNET_IOP.value);
        GIOP.writeOctets(out, GIOP.encapsulate(out.orb(), o -> {
            o.write_octet((byte) 1);
            o.write_octet((byte) minor);
            o.write_string(host);
            // The cast keeps the low 16 bits, which the reading constructor masks back to the
            // unsigned port.
            o.write_ushort((short) port);
            GIOP.writeOctets(o, key.getBytes());
            // Components are written from IIOP 1.1 on only. A 1.0 profile writes none, even ones
            // that were added.
            if (minor > 0) {
                // The count is of pairs, not of list entries.
                o.write_ulong(components.size() / 2);
                writeTagged(o, components);
            }
        }));
    }

    /** The key. */
    public ObjectKey getObjectKeyObject() {
        return key;
    }

    /** The host. */
    public String getHost() {
        return host;
    }

    /** The port. */
    public int getPort() {
        return port;
    }

    /** The GIOP minor. */
    public int getGIOPMinor() {
        return minor;
    }

    /** The code sets. */
    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return codeSets;
    }
}
