package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.portable.OutputStream;

/**
 * An IIOP profile (TAG_INTERNET_IOP): IIOP version, host, port, object key and, from IIOP 1.1
 * on, tagged components, of which TAG_CODE_SETS is understood.
 */
public class IIOPProfile implements Profile {

    /** The profile tag of IIOP. */
    public static final int TAG_INTERNET_IOP = 0;
    /** The component tag of the code sets. */
    public static final int TAG_CODE_SETS = 1;

    private final String host;
    private final int port;
    private final int minor;
    private final ObjectKey key;
    private CodeSetComponentInfo codeSets;
    private final List components = new ArrayList(); // int[]{tag} and byte[] data, alternating
    private byte[] encoded;                            // profile_data as read, written back as is

    /**
     * @param host the host
     * @param port the port
     * @param giopMinor the IIOP minor version
     * @param key the object key, null in a template profile
     */
    public IIOPProfile(String host, int port, int giopMinor, ObjectKey key) {
        this.host = host;
        this.port = port;
        this.minor = giopMinor;
        this.key = key;
    }

    /**
     * Reads a profile from its profile_data (an encapsulation).
     *
     * @param orb the ORB
     * @param data the profile data
     */
    public IIOPProfile(org.omg.CORBA.ORB orb, byte[] data) {
        CDRInputStream in = new CDRInputStream(orb, data);
        int major = in.read_octet();
        minor = in.read_octet();
        if (major != 1) {
            throw new org.omg.CORBA.MARSHAL("IIOP version " + major + "." + minor, 1229127681,
                                            org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
        host = in.read_string();
        port = in.read_ushort() & 0xffff;
        key = new ObjectKey(readOctets(in));
        if (minor > 0) {
            for (int n = in.read_ulong(); n > 0; n--) {
                int tag = in.read_ulong();
                byte[] c = readOctets(in);
                if (tag == TAG_CODE_SETS) {
                    codeSets = CodeSetComponentInfo.read(new CDRInputStream(orb, c));
                } else {
                    addComponent(tag, c);
                }
            }
        }
        encoded = data;
    }

    static byte[] readOctets(org.omg.CORBA.portable.InputStream in) {
        byte[] b = new byte[in.read_ulong()];
        in.read_octet_array(b, 0, b.length);
        return b;
    }

    static void writeOctets(OutputStream out, byte[] b) {
        out.write_ulong(b.length);
        out.write_octet_array(b, 0, b.length);
    }

    /**
     * Sets the code sets component (ignored for IIOP 1.0).
     *
     * @param info the component, or null for none
     */
    public void setCodeSetComponentInfo(CodeSetComponentInfo info) {
        codeSets = info;
        encoded = null;
    }

    /**
     * Adds a tagged component (IIOP 1.1 and later).
     *
     * @param tag the component tag
     * @param data the component data
     */
    public void addComponent(int tag, byte[] data) {
        components.add(new int[] { tag });
        components.add(data);
        encoded = null;
    }

    /**
     * Writes the tagged profile: the tag and the profile data encapsulation.
     *
     * @param out the stream
     */
    public void write(OutputStream out) {
        if (encoded == null) {
            com.ibm.rmi.iiop.CDROutputStream o = IOR.newEncapsulation(out.orb());
            o.write_octet((byte) 1);
            o.write_octet((byte) minor);
            o.write_string(host);
            o.write_ushort((short) port);
            writeOctets(o, key.getBytes());
            if (minor > 0) {
                o.write_ulong(components.size() / 2 + (codeSets == null ? 0 : 1));
                if (codeSets != null) {
                    com.ibm.rmi.iiop.CDROutputStream c = IOR.newEncapsulation(out.orb());
                    codeSets.write(c);
                    o.write_ulong(TAG_CODE_SETS);
                    writeOctets(o, c.toByteArray());
                }
                for (int i = 0; i < components.size(); i += 2) {
                    o.write_ulong(((int[]) components.get(i))[0]);
                    writeOctets(o, (byte[]) components.get(i + 1));
                }
            }
            encoded = o.toByteArray();
        }
        out.write_ulong(TAG_INTERNET_IOP);
        writeOctets(out, encoded);
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getGIOPMinor() {
        return minor;
    }

    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return codeSets;
    }

    public String toString() {
        return "IIOP 1." + minor + " " + host + ":" + port + " " + key;
    }
}
