package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.CODESET_INCOMPATIBLE;
import org.omg.CORBA.CompletionStatus;

/**
 * Maps Java encoding names to OSF code set ids and back.
 */
public class CodeSetMapping
{
    /**
     * UCS2 maps only one way: mapToJavaEncoding(UCS2) gives "UTF-16", but "UTF-16" maps to the
     * UTF-16 id.
     */
    private static final int UCS2 = 0x00010100;

    private static final int[] IDS = {
        0x00010001, 0x00010002, 0x00010003, 0x00010004, 0x00010005, 0x00010006, 0x00010007,
        0x00010008, 0x00010009, 0x0001000f, 0x00010020, 0x00010109, 0x05010001 };
    private static final String[] NAMES = {
        "ISO-8859-1", "ISO-8859-2", "ISO-8859-3", "ISO-8859-4", "ISO-8859-5", "ISO-8859-6",
        "ISO-8859-7", "ISO-8859-8", "ISO-8859-9", "ISO-8859-15", "US-ASCII", "UTF-16", "UTF-8" };

    /**
     * Returns the OSF code set id for a Java encoding name (any alias Java knows, or UCS2), or 0
     * if there is none.
     */
    public static int mapFromJavaEncoding(String encoding)
    {
        // A null encoding throws NullPointerException here.
        if (encoding.equalsIgnoreCase("UCS2") || encoding.equalsIgnoreCase("UCS-2"))
            return UCS2;
        String name;
        try {
            // The canonical name lets any alias match, such as "latin1" or "UTF8". An unknown or
            // illegal name throws a subclass of IllegalArgumentException, which gives 0.
            name = Charset.forName(encoding).name();
        } catch (IllegalArgumentException e) {
            ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.iiop.CodeSetMapping", "mapFromJavaEncoding", e);
            return 0;
        }
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equals(name))
                return IDS[i];
        return 0;
    }

    /**
     * Returns the Java encoding name for an OSF code set id, or null if there is none.
     */
    public static String mapToJavaEncoding(int codeSet)
    {
        if (codeSet == UCS2)
            return "UTF-16";
        for (int i = 0; i < IDS.length; i++)
            if (IDS[i] == codeSet)
                return NAMES[i];
        return null;
    }

    /**
     * Returns the Java charset of an OSF code set id, for the CDR streams. UTF-16 is written
     * big-endian without a byte order mark; on reading, a mark selects the order.
     */
    public static Charset charset(int codeSet, boolean reading)
    {
        String name = mapToJavaEncoding(codeSet);
        if (name == null)
            throw new CODESET_INCOMPATIBLE("codeset " + Integer.toHexString(codeSet), 1330446337,
                                           CompletionStatus.COMPLETED_NO);
        // Java's UTF-16 encoder would add a byte order mark. On reading, its decoder takes the
        // order from a mark and falls back to big-endian without one.
        return name.equals("UTF-16") && !reading ? StandardCharsets.UTF_16BE : Charset.forName(name);
    }
}
