package com.ibm.CORBA.iiop;

/**
 * The version of a partner ORB, from its partner version service context; 0.0.0 if it sent none.
 */
public class PartnerVersion {
    private final short major;
    private final short minor;
    private final short extended;

    /** Makes a partner version from its parts. */
    public PartnerVersion(short major, short minor, short extended) {
        this.major = major;
        this.minor = minor;
        this.extended = extended;
    }

    /**
     * Reads the data of a partner version service context (an encapsulation): ushort extended id
     * at offset 2, ulong version at offset 4 (major in the high 16 bits, minor in the low).
     */
    public PartnerVersion(byte[] context) {
        CDRInputStream in = new CDRInputStream(null, context);
        // Stored as a Java short, so an extended id above 32767 reads back negative.
        this.extended = in.read_ushort();
        int packed = in.read_ulong();
        // The unsigned shift keeps the sign out of the high half. For example packed 0x00010002
        // gives major 1 and minor 2.
        this.major = (short) (packed >>> 16);
        this.minor = (short) packed;
    }

    /** Returns the partner's major version; 0 when the partner sent no version. */
    public short getPartnerMajor() {
        return major;
    }

    /** Returns the partner's minor version. */
    public short getPartnerMinor() {
        return minor;
    }

    /** Returns the partner's extended id. */
    public short getPartnerExtended() {
        return extended;
    }
}
