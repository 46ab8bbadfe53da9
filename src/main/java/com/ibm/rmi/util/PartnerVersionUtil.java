package com.ibm.rmi.util;

/**
 * The versions of this ORB family and the features that partner versions imply. A partner
 * of this family sends its version in the partner version service context; any other partner
 * has major version 0. Version 1.2 brought smart marshaling (the refined abstract interface
 * rule) and version 1.3 describes Java char as wchar to its partners.
 */
public final class PartnerVersionUtil {
    private static final short ORB_MAJOR = 1;
    private static final short ORB_MINOR = 3;
    private static final short SMART_MARSHALING_MINOR = 2;
    private static final short WCHAR_MINOR = 3;

    private PartnerVersionUtil() {
    }

    /**
     * Returns this ORB's major version.
     */
    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    /**
     * Returns this ORB's minor version.
     */
    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    /**
     * Packs a version into an int: major in the high 16 bits, minor in the low 16 bits.
     */
    public static int pack(short major, short minor) {
        return (major & 0xFFFF) << 16 | (minor & 0xFFFF);
    }

    /**
     * Returns true if a partner of this major version is an ORB of this family.
     */
    public static boolean isIBMORB(short major) {
        return major != 0;
    }

    /**
     * Returns true if a partner of this family and version uses smart marshaling.
     */
    public static boolean useSmartMarshaling(short major, short minor) {
        return isIBMORB(major) && atLeast(major, minor, SMART_MARSHALING_MINOR);
    }

    /**
     * Returns true if Java char is described to this partner as wchar: any partner not of
     * this family, and partners of this family from version 1.3 on.
     */
    public static boolean useWChar(short major, short minor) {
        return !isIBMORB(major) || atLeast(major, minor, WCHAR_MINOR);
    }

    private static boolean atLeast(short major, short minor, short minorOfMajor1) {
        return major > 1 || (major == 1 && minor >= minorOfMajor1);
    }
}
