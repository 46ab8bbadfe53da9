package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.GIOP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TAG_INTERNET_IOP;

/**
 * An interoperable object reference: a type id and tagged profiles. IIOP profiles are read into
 * IIOPProfile; profiles of other tags are kept as read and written back unchanged.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {

    /** The null reference: type id "" and no profiles. */
    public static final IOR NULL = new IOR(null, "");

    /**
     * Used by stringify(). It is null for NULL.
     */
    private final org.omg.CORBA.ORB orb;
    private final String typeId;
    private final List profiles = new ArrayList();   // IIOPProfile
    /**
     * Other profiles are kept raw, so they are written back byte for byte.
     */
    private final List others = new ArrayList();     // int[]{tag} and byte[] data, alternating

    /**
     * The reference of an exported servant (not kept): one IIOP profile with the template's host,
     * port and version (no template: LocalHost, port 0), the key and, from IIOP 1.1 on, the
     * ORB's native code sets and the components of the IOR interceptors.
     */
    public IOR(com.ibm.CORBA.iiop.ORB orb, String typeId, Profile template, ObjectKey key, Object servant) {
        this.orb = orb;
        this.typeId = typeId;
        // Without a template the profile gets the local host, port 0 and the ORB's highest GIOP
        // minor.
        IIOPProfile p = template == null
            ? new IIOPProfile(orb.getLocalHost(), 0, orb.getMaxGIOPMinor(), key)
            : new IIOPProfile(template.getHost(), template.getPort(), template.getGIOPMinor(), key);
        // IIOP 1.0 profiles carry no components, so code sets are added only from 1.1 on.
        if (p.getGIOPMinor() > 0) {
            p.setCodeSetComponentInfo((CodeSetComponentInfo) orb.getCodeSetComponentInfo());
        }
        com.ibm.rmi.pi.InterceptorManager im = (com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager();
        if (im != null) {
            // Runs after the code sets are set, so that component comes first in the profile's
            // list.
            im.establishComponents(p);
        }
        profiles.add(p);
    }

    /** A reference with the given IIOPProfiles. */
    public IOR(org.omg.CORBA.ORB orb, String typeId, Profile... profiles) {
        this.orb = orb;
        this.typeId = typeId;
        // Every profile must be an IIOPProfile, since write casts each one.
        this.profiles.addAll(Arrays.asList(profiles));
    }

    /** Reads a reference from a CDR stream. */
    public IOR(org.omg.CORBA.ORB orb, InputStream in) {
        this.orb = orb;
        typeId = in.read_string();
        for (int n = in.read_ulong(); n > 0; n--) {
            int tag = in.read_ulong();
            byte[] data = GIOP.readOctets(in);
            // Only IIOP profiles are parsed. A malformed one throws from IIOPProfile while the
            // reference is read.
            if (tag == TAG_INTERNET_IOP.value) {
                profiles.add(new IIOPProfile(orb, data));
            } else {
                others.add(new int[] { tag });
                others.add(data);
            }
        }
    }

    /** Writes the IOR. */
    public void write(OutputStream out) {
        out.write_string(typeId);
        // The count is the IIOP profiles plus the pairs in others. Two IIOP profiles and three
        // others (six entries) give 5.
        out.write_ulong(profiles.size() + others.size() / 2);
        // IIOP profiles are written before all others, so a reference read and written again may
        // have its profiles in a different order.
        for (int i = 0; i < profiles.size(); i++) {
            ((IIOPProfile) profiles.get(i)).write(out);
        }
        IIOPProfile.writeTagged(out, others);
    }

    /** Profile 0 or null. */
    public Profile getProfile() {
        return profiles.isEmpty() ? null : (Profile) profiles.get(0);
    }

    /** Profile at index. */
    public Profile getProfile(int index) {
        return (Profile) profiles.get(index);
    }

    /** The type id. */
    public String getTypeId() {
        return typeId;
    }

    /** Tells if nil. */
    public boolean isNull() {
        // True for NULL, and for a read reference with an empty type id and no profiles.
        return typeId.length() == 0 && profiles.isEmpty() && others.isEmpty();
    }

    /** The IOR string. */
    public String stringify() {
        return stringify(orb);
    }

    /** @return "IOR:" and the hex digits of the reference encapsulated by the ORB's streams */
    public String stringify(org.omg.CORBA.ORB orb) {
        return "IOR:" + HexFormat.of().formatHex(GIOP.encapsulate(orb, this::write));
    }

    /** Parses a stringified reference ("IOR:" and hex digits); BAD_PARAM if it is malformed. */
    public static IOR parse(org.omg.CORBA.ORB orb, String s) {
        try {
            // The prefix check is case-insensitive, so "ior:" is accepted too.
            if (!s.regionMatches(true, 0, "IOR:", 0, 4)) {
                throw new IllegalArgumentException("no IOR: prefix");
            }
            // HexFormat throws IllegalArgumentException for an odd digit count or a non-hex
            // character.
            return new IOR(orb, new com.ibm.CORBA.iiop.CDRInputStream(orb, HexFormat.of().parseHex(s, 4, s.length())));
        } catch (RuntimeException e) {
            com.ibm.CORBA.ras.ORBRas.orbTrcLogger.exception(4104L, IOR.class, "parse:1", e);
            throw new org.omg.CORBA.BAD_PARAM("Bad stringified IOR " + s + ": " + e, 1330446345,
                                              org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }
}
