package com.ibm.rmi.util;

/**
 * The versions of this ORB family and the features that partner versions imply. A partner
 * not of this family has major version 0. Version 1.2 brought smart marshaling (the refined
 * abstract interface rule); from 1.3 Java char is described to partners as wchar.
 */
public final class PartnerVersionUtil {
    private PartnerVersionUtil() {
    }

    /** Returns this ORB's major version. */
    public static short getORB_MAJOR() {
        return 1;
    }

    /** Returns this ORB's minor version. */
    public static short getORB_MINOR() {
        return 3;
    }

    /** Packs a version into an int: major in the high 16 bits, minor in the low 16 bits. */
    public static int pack(short major, short minor) {
        // Masking stops a negative short from sign-extending into the major half; 1.3 packs to
        // 0x00010003.
        return (major & 0xFFFF) << 16 | (minor & 0xFFFF);
    }

    /** Returns true if a partner of this major version is an ORB of this family. */
    public static boolean isIBMORB(short major) {
        // Major 0 marks a partner of another family.
        return major != 0;
    }

    /** Returns true if a partner of this family and version uses smart marshaling. */
    public static boolean useSmartMarshaling(short major, short minor) {
        return isIBMORB(major) && atLeast(major, minor, 2);
    }

    /** Returns true if Java char is described to this partner as wchar. */
    public static boolean useWChar(short major, short minor) {
        // Partners of another family always get wchar.
        return !isIBMORB(major) || atLeast(major, minor, 3);
    }

    private static boolean atLeast(short major, short minor, int minorOfMajor1) {
        // A major above 1 passes every check. For example, 1.2 gets smart marshaling but not
        // wchar, 1.3 gets both, and 1.1 gets neither.
        return major > 1 || (major == 1 && minor >= minorOfMajor1);
    }
}
