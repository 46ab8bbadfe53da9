package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An interoperable object reference: a type id and tagged profiles. IIOP profiles are read into
 * IIOPProfile; profiles of other tags are kept as read and written back unchanged.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {

    /** The null reference: type id "" and no profiles. */
    public static final IOR NULL = new IOR(null, "", (Profile) null);

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final org.omg.CORBA.ORB orb;
    private final String typeId;
    private final List profiles = new ArrayList();   // IIOPProfile
    private final List others = new ArrayList();     // int[]{tag} and byte[] data, alternating

    /**
     * The reference of an exported servant: one IIOP profile with the template's host, port and
     * version, the object key and, from IIOP 1.1 on, the ORB's native code sets and the
     * components of the IOR interceptors.
     *
     * @param orb the ORB
     * @param typeId the repository id
     * @param template the server's profile (host, port, version); null for one without a listener
     * @param key the object key
     * @param servant the servant (not kept: the delegate holds it)
     */
    public IOR(com.ibm.CORBA.iiop.ORB orb, String typeId, Profile template, ObjectKey key, Object servant) {
        this.orb = orb;
        this.typeId = typeId;
        IIOPProfile p = template == null
            ? new IIOPProfile(orb.getLocalHost(), 0, orb.getMaxGIOPMinor(), key)
            : new IIOPProfile(template.getHost(), template.getPort(), template.getGIOPMinor(), key);
        if (p.getGIOPMinor() > 0) {
            p.setCodeSetComponentInfo((CodeSetComponentInfo) orb.getCodeSetComponentInfo());
        }
        com.ibm.rmi.pi.InterceptorManager im = (com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager();
        if (im != null) {
            im.establishComponents(p);
        }
        profiles.add(p);
    }

    /**
     * A reference with the given profile.
     *
     * @param orb the ORB
     * @param typeId the repository id
     * @param profile the profile, or null for none
     */
    public IOR(org.omg.CORBA.ORB orb, String typeId, Profile profile) {
        this(orb, typeId, profile == null ? new Profile[0] : new Profile[] { profile });
    }

    /**
     * A reference with the given IIOPProfiles.
     *
     * @param orb the ORB
     * @param typeId the repository id
     * @param profiles the profiles
     */
    public IOR(org.omg.CORBA.ORB orb, String typeId, Profile[] profiles) {
        this.orb = orb;
        this.typeId = typeId;
        for (Profile p : profiles) {
            this.profiles.add(p);
        }
    }

    /**
     * Reads a reference from a CDR stream.
     *
     * @param orb the ORB
     * @param in the stream
     */
    public IOR(org.omg.CORBA.ORB orb, InputStream in) {
        this.orb = orb;
        typeId = in.read_string();
        for (int n = in.read_ulong(); n > 0; n--) {
            int tag = in.read_ulong();
            byte[] data = IIOPProfile.readOctets(in);
            if (tag == IIOPProfile.TAG_INTERNET_IOP) {
                profiles.add(new IIOPProfile(orb, data));
            } else {
                others.add(new int[] { tag });
                others.add(data);
            }
        }
    }

    /**
     * @param orb an ORB, or null
     * @return an output stream for an encapsulation, its endian octet written
     */
    public static com.ibm.rmi.iiop.CDROutputStream newEncapsulation(org.omg.CORBA.ORB orb) {
        com.ibm.rmi.iiop.CDROutputStream out = new com.ibm.rmi.iiop.CDROutputStream(orb);
        out.putEndian();
        return out;
    }

    public void write(OutputStream out) {
        out.write_string(typeId);
        out.write_ulong(profiles.size() + others.size() / 2);
        for (int i = 0; i < profiles.size(); i++) {
            ((IIOPProfile) profiles.get(i)).write(out);
        }
        for (int i = 0; i < others.size(); i += 2) {
            out.write_ulong(((int[]) others.get(i))[0]);
            IIOPProfile.writeOctets(out, (byte[]) others.get(i + 1));
        }
    }

    public Profile getProfile() {
        return profiles.isEmpty() ? null : (Profile) profiles.get(0);
    }

    public Profile getProfile(int index) {
        return (Profile) profiles.get(index);
    }

    /** @return the number of IIOP profiles */
    public int getProfileCount() {
        return profiles.size();
    }

    public String getTypeId() {
        return typeId;
    }

    public boolean isNull() {
        return typeId.length() == 0 && profiles.isEmpty() && others.isEmpty();
    }

    public String stringify() {
        return stringify(orb);
    }

    /**
     * @param orb the ORB whose streams encode the reference
     * @return "IOR:" followed by the hex digits of the encapsulated reference
     */
    public String stringify(org.omg.CORBA.ORB orb) {
        com.ibm.rmi.iiop.CDROutputStream out = newEncapsulation(orb);
        write(out);
        byte[] b = out.toByteArray();
        StringBuilder sb = new StringBuilder(4 + 2 * b.length).append("IOR:");
        for (byte x : b) {
            sb.append(HEX[(x >> 4) & 15]).append(HEX[x & 15]);
        }
        return sb.toString();
    }

    /**
     * Parses a stringified reference.
     *
     * @param orb the ORB
     * @param s "IOR:" and hex digits
     * @return the reference
     */
    public static IOR parse(org.omg.CORBA.ORB orb, String s) {
        int n = s.length() - 4;
        if (!s.startsWith("IOR:") || n <= 0 || n % 2 != 0) {
            throw new org.omg.CORBA.BAD_PARAM("Bad stringified IOR: " + s, 1330446345,
                                              org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
        byte[] b = new byte[n / 2];
        for (int i = 0; i < b.length; i++) {
            int h = Character.digit(s.charAt(4 + 2 * i), 16), l = Character.digit(s.charAt(5 + 2 * i), 16);
            if (h < 0 || l < 0) {
                throw new org.omg.CORBA.BAD_PARAM("Bad hex digit in IOR: " + s, 1330446345,
                                                  org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
            b[i] = (byte) (h << 4 | l);
        }
        try {
            return new IOR(orb, new com.ibm.CORBA.iiop.CDRInputStream(orb, b));
        } catch (RuntimeException e) {
            com.ibm.CORBA.ras.ORBRas.orbTrcLogger.exception(4104L, IOR.class, "parse:1", e);
            throw new org.omg.CORBA.BAD_PARAM("Bad IOR encoding: " + e, 1330446345,
                                              org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }

    public String toString() {
        return "IOR[" + typeId + "," + profiles + "]";
    }
}
