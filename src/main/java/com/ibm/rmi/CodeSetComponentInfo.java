package com.ibm.rmi;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The TAG_CODE_SETS component: for char and for wchar data, a native code set and its
 * conversion code sets.
 */
public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo {

    private final int charSet;
    private final int wcharSet;
    private final int[] charConv;
    private final int[] wcharConv;

    /** A component with the native char and wchar code sets only. */
    public CodeSetComponentInfo(int charSet, int wcharSet) {
        // Empty conversion lists, so write still emits a count of zero for each list and never
        // meets a null array.
        this(charSet, new int[0], wcharSet, new int[0]);
    }

    private CodeSetComponentInfo(int charSet, int[] charConv, int wcharSet, int[] wcharConv) {
        this.charSet = charSet;
        this.charConv = charConv;
        this.wcharSet = wcharSet;
        this.wcharConv = wcharConv;
    }

    /** Reads a component body (CONV_FRAME::CodeSetComponentInfo) after the endian octet. */
    public static CodeSetComponentInfo read(InputStream in) {
        // Field order on the wire is the native char set, its conversion list, the native wchar
        // set, then its conversion list. write keeps the same order.
        int c = in.read_ulong();
        int[] cc = readSets(in);
        int w = in.read_ulong();
        return new CodeSetComponentInfo(c, cc, w, readSets(in));
    }

    /**
     * One list is a ulong count, then that many ulongs. A count that reads as a negative int makes
     * the allocation throw NegativeArraySizeException.
     */
    private static int[] readSets(InputStream in) {
        int[] s = new int[in.read_ulong()];
        in.read_ulong_array(s, 0, s.length);
        return s;
    }

    /** Writes the body. */
    public void write(OutputStream out) {
        out.write_ulong(charSet);
        out.write_ulong(charConv.length);
        out.write_ulong_array(charConv, 0, charConv.length);
        out.write_ulong(wcharSet);
        out.write_ulong(wcharConv.length);
        out.write_ulong_array(wcharConv, 0, wcharConv.length);
    }

    /** The char set. */
    public int getCharCodeSet() {
        return charSet;
    }

    /** The wchar set. */
    public int getWCharCodeSet() {
        return wcharSet;
    }

    /** Char conversions. */
    public int[] getCharConversionSets() {
        // Returns a copy, so callers cannot change the lists this component writes.
        return charConv.clone();
    }

    /** Wchar conversions. */
    public int[] getWCharConversionSets() {
        return wcharConv.clone();
    }
}
