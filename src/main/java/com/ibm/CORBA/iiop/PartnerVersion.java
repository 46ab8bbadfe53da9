package com.ibm.CORBA.iiop;

/**
 * The version of a partner ORB, as its partner version service context (id 1229081874) gives
 * it: an encapsulation of the ushort extended id and the ulong packed version, major in the
 * high 16 bits and minor in the low 16 bits. A partner that sent no such context has
 * version 0.0.0.
 */
public class PartnerVersion {
    private final short major;
    private final short minor;
    private final short extended;

    /**
     * Makes a partner version from its parts.
     */
    public PartnerVersion(short major, short minor, short extended) {
        this.major = major;
        this.minor = minor;
        this.extended = extended;
    }

    /**
     * Reads a partner version from the data of a partner version service context: endian
     * octet, ushort extended id at offset 2, ulong packed version at offset 4.
     */
    public PartnerVersion(byte[] context) {
        boolean little = (context[0] & 1) != 0;
        int packed = (int) read(context, 4, 4, little);
        this.extended = (short) read(context, 2, 2, little);
        this.major = (short) (packed >>> 16);
        this.minor = (short) packed;
    }

    private static long read(byte[] b, int off, int len, boolean little) {
        long v = 0;
        for (int i = 0; i < len; i++) {
            v |= (long) (b[off + i] & 0xFF) << 8 * (little ? i : len - 1 - i);
        }
        return v;
    }

    /**
     * Returns the partner's major version; 0 when the partner sent no version.
     */
    public short getPartnerMajor() {
        return major;
    }

    /**
     * Returns the partner's minor version.
     */
    public short getPartnerMinor() {
        return minor;
    }

    /**
     * Returns the partner's extended id (bit 1: request contexts cached, bit 4: client
     * callbacks).
     */
    public short getPartnerExtended() {
        return extended;
    }
}
