/*
 * Decodes CDR data from a slice of a byte array. Each read goes through prepare, which aligns
 * against alignBase, checks the end bound and, inside chunked valuetypes, takes in the next chunk
 * length when needed; numbers are then built in the current byte order and strings are decoded
 * through the charset mappings. Encapsulations nest through a stack that saves and restores end,
 * alignBase and byte order. Values and repository ids are remembered by their stream position so
 * that later indirections can find them, while TypeCodes share a map only during an outermost
 * read_TypeCode. A factory that calls read_value(Serializable) relies on valueTagPos, which
 * readValue sets before calling that factory.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.Utility;

import static com.ibm.rmi.iiop.CDROutputStream.ISO_8859_1;
import static com.ibm.rmi.iiop.CDROutputStream.UTF_16;
import static com.ibm.rmi.iiop.CodeSetMapping.charset;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.HashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.CustomMarshal;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.ValueFactory;

/**
 * The CDR input stream (CORBA 3, GIOP chapter "CDR"): either byte order, alignment relative to
 * buffer index 0 (or to the start of the encapsulation being read), char and wchar codesets,
 * encapsulations, TypeCodes with indirections and valuetypes with null, indirection and chunks.
 */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream
        implements org.omg.CORBA.DataInputStream {

    /**
     * Used to create anys, turn IORs into objects and look up value factories; read_any also works
     * when it is null.
     */
    private final org.omg.CORBA.ORB orb;
    private final byte[] buf;
    /**
     * pos is the next index to read and end the exclusive limit; end shrinks while an
     * encapsulation is open.
     */
    private int pos;
    private int end;
    private boolean little;
    /**
     * Stays 0 for a top-level stream, so alignment counts from buffer index 0 even when start is
     * not 0; beginEncapsulation moves it to the byte order octet.
     */
    private int alignBase;
    private int charCodeSet = ISO_8859_1;
    private int wcharCodeSet = UTF_16;
    /**
     * Below 2, wchars are fixed 2-byte ushorts and wstring lengths count chars; from 2 on, both
     * carry octet counts.
     */
    private int giopMinor = 2;

    /** Per open encapsulation: the outer end, alignment base, byte order, and its own end. */
    private final ArrayDeque<int[]> encapsulations = new ArrayDeque<>();
    /**
     * Keyed by the position of each value's tag, so a -1 tag plus its offset can find a value read
     * earlier.
     */
    private final HashMap values = new HashMap();
    /**
     * Keyed by the position of each string's length, which is where a repository id indirection
     * points.
     */
    private final HashMap repIds = new HashMap();
    /**
     * Non-null only while an outermost read_TypeCode runs.
     */
    private HashMap typeCodes;
    /**
     * Index at which the current chunk ends, or -1 when no chunk is open.
     */
    private int chunkEnd = -1;
    /**
     * Number of chunked values being read; prepare looks for chunk lengths only while this is
     * above 0.
     */
    private int chunkDepth;
    /**
     * Tag position of the value whose state is being read, restored after nested values; -1
     * outside any value.
     */
    private int valueTagPos = -1;
    /**
     * True while value tags, repository ids and chunk lengths are read, so prepare does not take
     * them as chunk data.
     */
    private boolean header;

    /** Reads buf[start..end). */
    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int start, int end, boolean littleEndian) {
        this.orb = orb;
        this.buf = buf;
        this.pos = start;
        this.end = end;
        this.little = littleEndian;
    }

    /** Reads an encapsulation: its byte order octet first. */
    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] encapsulation) {
        this(orb, encapsulation, 0, encapsulation.length, false);
        // The first octet is read before the byte order is known; only its low bit matters, 1 for
        // little-endian.
        little = (read_octet() & 1) != 0;
    }

    /** The ORB. */
    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    /** Returns the next index read. */
    public int getPosition() {
        return pos;
    }

    /** Moves the read position. */
    public void setPosition(int p) {
        pos = p;
    }

    /** Sets the transmission codesets. */
    public void setCodeSets(int charCodeSet, int wcharCodeSet) {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    /** Sets the GIOP minor version (wchar and wstring forms). */
    public void setGIOPMinor(int minor) {
        giopMinor = minor;
    }

    /** Returns the number of bytes left. */
    public int available() {
        return end - pos;
    }

    /** Next octet or -1. */
    public int read() {
        // Returns -1 at the end instead of throwing, as java.io streams do.
        return pos < end ? read_octet() & 0xff : -1;
    }

    private static MARSHAL marshal(String msg) {
        return new MARSHAL(msg, 1330446344, CompletionStatus.COMPLETED_NO);
    }

    private void align(int n) {
        // The outer % n leaves an aligned position unchanged: with alignBase 0 and n 4, pos 5
        // becomes 5 + (4 - 1) % 4 = 8, while pos 8 gets (4 - 0) % 4 = 0.
        pos += (n - (pos - alignBase) % n) % n;
    }

    private void prepare(int alignment, int size) {
        // A read with data inside a chunked value first makes sure a chunk is open: once pos
        // reaches chunkEnd, the next long must be a new chunk length. Lengths at or above
        // 0x7fffff00 would be value tags, so they are rejected.
        if (chunkDepth > 0 && !header && size > 0) {
            if (chunkEnd >= 0 && pos >= chunkEnd) {
                chunkEnd = -1;
            }
            if (chunkEnd < 0) {
                int len = readRawLong();
                if (len <= 0 || len >= 0x7fffff00) {
                    throw marshal("chunk expected, read " + len);
                }
                chunkEnd = pos + len;
            }
        }
        // Alignment happens after any chunk length, so the data lines up inside the chunk.
        align(alignment);
        // The size < 0 test catches negative lengths passed to read_octet_array.
        if (pos + size > end || size < 0) {
            throw marshal("read beyond the end: " + pos + "+" + size + ">" + end);
        }
    }

    private int readRawLong() {
        // Sets header so that its own read_long skips chunk handling, which would otherwise
        // recurse, and then restores the caller's setting.
        boolean h = header;
        header = true;
        int v = read_long();
        header = h;
        return v;
    }

    /** Starts reading an encapsulation in place: its ulong length and byte order octet. */
    public void beginEncapsulation() {
        int len = checkLength(read_ulong());
        // An encapsulation holds at least its byte order octet, so length 0 is rejected.
        if (len < 1) {
            throw marshal("empty encapsulation");
        }
        // Saves the outer end, alignBase and byte order, plus the inner end, where reading resumes
        // afterwards.
        encapsulations.push(new int[] {end, alignBase, little ? 1 : 0, pos + len});
        end = pos + len;
        // The byte order octet becomes offset 0: with the length at 0..3, alignBase is 4, so a
        // following long aligns to 8.
        alignBase = pos;
        little = (read_octet() & 1) != 0;
    }

    /** Ends the encapsulation begun last; reading goes on after it. */
    public void endEncapsulation() {
        // pos jumps to the inner end, which skips anything left unread inside; ArrayDeque.pop
        // throws NoSuchElementException when no encapsulation is open.
        int[] outer = encapsulations.pop();
        end = outer[0];
        alignBase = outer[1];
        little = outer[2] == 1;
        pos = outer[3];
    }

    private int checkLength(int len) {
        // A ulong above 2^31-1 reads as a negative int and is rejected here, as is any length
        // longer than the bytes left.
        if (len < 0 || len > end - pos) {
            throw marshal("bad length " + len);
        }
        return len;
    }

    private byte[] readOctets(int len) {
        // The length is checked before the array is made, so a bogus length fails with MARSHAL
        // rather than a huge allocation.
        byte[] b = new byte[checkLength(len)];
        read_octet_array(b, 0, len);
        return b;
    }

    /** Reads a boolean. */
    public boolean read_boolean() {
        return read_octet() != 0;
    }

    /** Reads a char. */
    public char read_char() {
        return (char) (read_octet() & 0xff);
    }

    /** Reads a wchar. */
    public char read_wchar() {
        if (giopMinor < 2) {
            return (char) read_ushort();
        }
        // In GIOP 1.2 a wchar is an octet count followed by that many bytes in the wchar codeset;
        // zero bytes yield char 0.
        String s = new String(readOctets(read_octet() & 0xff), charset(wcharCodeSet, true));
        return s.length() == 0 ? 0 : s.charAt(0);
    }

    /** Reads an octet. */
    public byte read_octet() {
        prepare(1, 1);
        return buf[pos++];
    }

    /** Reads an aligned integer of n octets in the stream's byte order. */
    private long readNumber(int n) {
        prepare(n, n);
        long v = 0;
        for (int i = 0; i < n; i++) {
            // Big-endian takes the bytes in order, little-endian from the last one: bytes 01 02
            // give 0x0102 or 0x0201. Callers narrow the long by casting.
            v = (v << 8) | (buf[pos + (little ? n - 1 - i : i)] & 0xff);
        }
        pos += n;
        return v;
    }

    /** Reads a short. */
    public short read_short() {
        return (short) readNumber(2);
    }

    /** Reads a ushort. */
    public short read_ushort() {
        return read_short();
    }

    /** Reads a long. */
    public int read_long() {
        return (int) readNumber(4);
    }

    /** Reads a ulong. */
    public int read_ulong() {
        return read_long();
    }

    /** Reads a longlong. */
    public long read_longlong() {
        return readNumber(8);
    }

    /** Reads a ulonglong. */
    public long read_ulonglong() {
        return read_longlong();
    }

    /** Reads a float. */
    public float read_float() {
        return Float.intBitsToFloat(read_long());
    }

    /** Reads a double. */
    public double read_double() {
        return Double.longBitsToDouble(read_longlong());
    }

    /** Reads a string. */
    public String read_string() {
        byte[] b = readOctets(read_ulong());
        // The length includes the terminating NUL, which is dropped when present: length 4 with
        // "abc\0" gives "abc", and length 0 gives "".
        int n = b.length > 0 && b[b.length - 1] == 0 ? b.length - 1 : b.length;
        return new String(b, 0, n, charset(charCodeSet, true));
    }

    /** Reads a wstring. */
    public String read_wstring() {
        int len = checkLength(read_ulong());
        if (giopMinor >= 2) {
            // In GIOP 1.2 the length counts octets; earlier it counts wchars, including a
            // terminating zero that is dropped.
            return new String(readOctets(len), charset(wcharCodeSet, true));
        }
        char[] c = new char[len];
        read_wchar_array(c, 0, len);
        return new String(c, 0, len > 0 && c[len - 1] == 0 ? len - 1 : len);
    }

    /** Reads booleans. */
    public void read_boolean_array(boolean[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_boolean();
        }
    }

    /** Reads chars. */
    public void read_char_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_char();
        }
    }

    /** Reads wchars. */
    public void read_wchar_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_wchar();
        }
    }

    /** Reads octets. */
    public void read_octet_array(byte[] v, int off, int len) {
        // One prepare covers the whole range, so bounds and chunking are checked once before the
        // copy.
        prepare(1, len);
        System.arraycopy(buf, pos, v, off, len);
        pos += len;
    }

    /** Reads shorts. */
    public void read_short_array(short[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_short();
        }
    }

    /** Reads ushorts. */
    public void read_ushort_array(short[] v, int off, int len) {
        read_short_array(v, off, len);
    }

    /** Reads longs. */
    public void read_long_array(int[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_long();
        }
    }

    /** Reads ulongs. */
    public void read_ulong_array(int[] v, int off, int len) {
        read_long_array(v, off, len);
    }

    /** Reads longlongs. */
    public void read_longlong_array(long[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_longlong();
        }
    }

    /** Reads ulonglongs. */
    public void read_ulonglong_array(long[] v, int off, int len) {
        read_longlong_array(v, off, len);
    }

    /** Reads floats. */
    public void read_float_array(float[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_float();
        }
    }

    /** Reads doubles. */
    public void read_double_array(double[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_double();
        }
    }

    /** Fills h.value. */
    public void read_boolean_array(org.omg.CORBA.BooleanSeqHolder h, int off, int len) { read_boolean_array(h.value, off, len); }

    /** Fills h.value. */
    public void read_char_array(org.omg.CORBA.CharSeqHolder h, int off, int len) { read_char_array(h.value, off, len); }

    /** Fills h.value. */
    public void read_wchar_array(org.omg.CORBA.WCharSeqHolder h, int off, int len) { read_wchar_array(h.value, off, len); }

    /** Fills h.value. */
    public void read_octet_array(org.omg.CORBA.OctetSeqHolder h, int off, int len) { read_octet_array(h.value, off, len); }

    /** Fills h.value. */
    public void read_short_array(org.omg.CORBA.ShortSeqHolder h, int off, int len) { read_short_array(h.value, off, len); }

    /** Fills h.value. */
    public void read_ushort_array(org.omg.CORBA.UShortSeqHolder h, int off, int len) { read_ushort_array(h.value, off, len); }

    /** Fills h.value. */
    public void read_long_array(org.omg.CORBA.LongSeqHolder h, int off, int len) { read_long_array(h.value, off, len); }

    /** Fills h.value. */
    public void read_ulong_array(org.omg.CORBA.ULongSeqHolder h, int off, int len) { read_ulong_array(h.value, off, len); }

    /** Fills h.value. */
    public void read_longlong_array(org.omg.CORBA.LongLongSeqHolder h, int off, int len) { read_longlong_array(h.value, off, len); }

    /** Fills h.value. */
    public void read_ulonglong_array(org.omg.CORBA.ULongLongSeqHolder h, int off, int len) { read_ulonglong_array(h.value, off, len); }

    /** Fills h.value. */
    public void read_float_array(org.omg.CORBA.FloatSeqHolder h, int off, int len) { read_float_array(h.value, off, len); }

    /** Fills h.value. */
    public void read_double_array(org.omg.CORBA.DoubleSeqHolder h, int off, int len) { read_double_array(h.value, off, len); }

    /** Fills seq.value. */
    public void read_any_array(org.omg.CORBA.AnySeqHolder seq, int off, int len) {
        for (int i = off; i < off + len; i++) {
            seq.value[i] = read_any();
        }
    }

    /** Reads a fixed. */
    public BigDecimal read_fixed() {
        StringBuilder sb = new StringBuilder();
        while (true) {
            // Each octet holds two decimal digits, high nibble first, and the low nibble of the
            // last octet is the sign, 0xd meaning negative: 0x12 0x3d gives -123 with scale 0.
            int b = read_octet() & 0xff;
            sb.append((char) ('0' + (b >> 4)));
            int lo = b & 0xf;
            if (lo > 9) {
                BigInteger u = new BigInteger(sb.toString());
                return new BigDecimal(lo == 0xd ? u.negate() : u);
            }
            sb.append((char) ('0' + lo));
        }
    }

    /** Reads a fixed of the given digits and scale (the form of a tk_fixed TypeCode). */
    public BigDecimal read_fixed(short digits, short scale) {
        // Keeps the unscaled digits and applies the given scale: -123 with scale 2 gives -1.23.
        return new BigDecimal(read_fixed().unscaledValue(), scale);
    }

    /** Reads an object. */
    public org.omg.CORBA.Object read_Object() {
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb, this);
        // A null IOR gives null; otherwise the ORB, which must be a com.ibm.rmi.corba.ORB, turns
        // the IOR into an object.
        return ior.isNull() ? null : ((com.ibm.rmi.corba.ORB) orb).IORToObject(ior);
    }

    /** Reads a clz stub. */
    public org.omg.CORBA.Object read_Object(Class clz) {
        org.omg.CORBA.Object obj = read_Object();
        // The object is returned as it is when it is null, when no class is given, when it is
        // already a clz, or when clz is not a stub class; otherwise a new clz stub takes over its
        // delegate.
        if (obj == null || clz == null || clz.isInstance(obj) || !ObjectImpl.class.isAssignableFrom(clz)) {
            return obj;
        }
        try {
            ObjectImpl stub = (ObjectImpl) clz.getDeclaredConstructor().newInstance();
            stub._set_delegate(((ObjectImpl) obj)._get_delegate());
            return stub;
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "read_Object:1", e);
            throw new MARSHAL("cannot make a " + clz.getName() + ": " + e, 1330446345,
                              CompletionStatus.COMPLETED_NO);
        }
    }

    /** Reads a TypeCode. */
    public TypeCode read_TypeCode() {
        // Only the outermost call creates the map, so nested TypeCodes read during it share one
        // map for their indirections; finally drops it even when reading fails.
        boolean top = typeCodes == null;
        if (top) {
            typeCodes = new HashMap();
        }
        try {
            return TypeCodeImpl.read(this, typeCodes);
        } finally {
            if (top) {
                typeCodes = null;
            }
        }
    }

    /** Reads an any. */
    public Any read_any() {
        TypeCode tc = read_TypeCode();
        // Without an ORB an AnyImpl with no ORB is used.
        Any a = orb != null ? orb.create_any() : new com.ibm.rmi.corba.AnyImpl(null);
        a.read_value(this, tc);
        return a;
    }

    /** Reads object or value. */
    public java.lang.Object read_abstract_interface() {
        // The boolean tells the case: true for an object reference, false for a value.
        return read_boolean() ? read_Object() : read_value();
    }

    /** Reads object or value. */
    public java.lang.Object read_abstract_interface(Class clz) {
        return read_boolean() ? read_Object(clz) : read_value(clz);
    }

    /** Reads object or value. */
    public java.lang.Object read_Abstract() {
        return read_abstract_interface();
    }

    /** Reads a value. */
    public Serializable read_Value() {
        return read_value();
    }

    /** No ids. */
    public String[] _truncatable_ids() {
        return new String[0];
    }

    /** Reads a value. */
    public Serializable read_value() {
        return readValue(null, null);
    }

    /** Reads a value. */
    public Serializable read_value(Class clz) {
        return readValue(null, null);
    }

    /** Reads a repId value. */
    public Serializable read_value(String repId) {
        return readValue(repId, null);
    }

    /** Reads a boxed value. */
    public Serializable read_value(BoxedValueHelper helper) {
        return readValue(helper.get_id(), helper);
    }

    /** Reads the state of a value whose header was read, into an instance made by a value factory. */
    public Serializable read_value(Serializable v) {
        // The instance is registered under the current tag before its state is read, so
        // indirections from inside its own state resolve to it.
        values.put(Integer.valueOf(valueTagPos), v);
        if (v instanceof CustomMarshal) {
            ((CustomMarshal) v).unmarshal(this);
        } else if (v instanceof Streamable) {
            ((Streamable) v)._read(this);
        } else {
            throw marshal("not an IDL value: " + v.getClass().getName());
        }
        return v;
    }

    private String readRepId() {
        // A length of -1 marks an indirection whose offset counts from the offset's own position:
        // offPos 100 with offset -40 looks up key 60. Otherwise pos is rewound and the string is
        // read and recorded at its length position.
        align(4);
        int at = pos;
        int len = read_long();
        if (len == -1) {
            int offPos = pos;
            String s = (String) repIds.get(Integer.valueOf(offPos + read_long()));
            if (s == null) {
                throw marshal("bad repository id indirection");
            }
            return s;
        }
        pos = at;
        String s = read_string();
        repIds.put(Integer.valueOf(at), s);
        return s;
    }

    private Serializable readValue(String repId, BoxedValueHelper helper) {
        // A chunk that has been used up is closed first, so the tag is not taken as data of that
        // chunk.
        if (chunkEnd >= 0 && pos >= chunkEnd) {
            chunkEnd = -1;
        }
        boolean h = header;
        header = true;
        align(4);
        int tagPos = pos;
        int tag = read_long();
        // Tag 0 is the null value.
        if (tag == 0) {
            header = h;
            return null;
        }
        if (tag == -1) {
            int offPos = pos;
            java.lang.Object v = values.get(Integer.valueOf(offPos + read_long()));
            header = h;
            if (v == null) {
                throw marshal("bad value indirection");
            }
            return (Serializable) v;
        }
        // Anything else below 0x7fffff00 is rejected, which covers all other negative tags.
        if (tag < 0x7fffff00) {
            throw marshal("bad value tag " + Integer.toHexString(tag));
        }
        if ((tag & 1) != 0) {
            // Bit 0 means a codebase URL follows; it is read and discarded.
            readRepId(); // codebase URL
        }
        String[] ids = null;
        // Bits 1-2 tell the kind of id: 2 means one repository id, 6 a count followed by ids, and
        // 0 none, in which case the expected repId is used.
        if ((tag & 6) == 2) {
            ids = new String[] {readRepId()};
        } else if ((tag & 6) == 6) {
            ids = new String[read_long()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = readRepId();
            }
        } else if (repId != null) {
            ids = new String[] {repId};
        } else {
            throw marshal("value without a repository id");
        }
        // header is restored before the state is read, so prepare takes in the chunk lengths from
        // here on.
        header = h;
        boolean chunked = (tag & 8) != 0;
        int savedTagPos = valueTagPos;
        valueTagPos = tagPos;
        if (chunked) {
            chunkDepth++;
        }
        Serializable v;
        try {
            if (helper != null) {
                v = helper.read_value(this);
            } else {
                v = findFactory(ids).read_value(this);
            }
            // Stored again after the factory returns, since the object it returns is the one later
            // indirections must find.
            values.put(Integer.valueOf(tagPos), v);
        } finally {
            valueTagPos = savedTagPos;
        }
        if (chunked) {
            endChunkedValue();
        }
        return v;
    }

    private void endChunkedValue() {
        // Skips what is left of the current chunk, then reads chunks and the end tag. An end tag
        // -t closes every value nested t or more deep: with chunkDepth 2, tag -1 also ends the
        // enclosing value, so pos moves back 4 for that value's own endChunkedValue to read it
        // again. Positive lengths are skipped whole.
        if (chunkEnd >= 0) {
            pos = chunkEnd;
            chunkEnd = -1;
        }
        header = true;
        try {
            while (true) {
                int t = read_long();
                if (t < 0) {
                    if (-t < chunkDepth) {
                        pos -= 4; // also ends the enclosing value
                    }
                    break;
                }
                if (t >= 0x7fffff00 || t == 0) {
                    throw marshal("truncated nested value not supported");
                }
                pos += t;
            }
        } finally {
            // chunkDepth is lowered even when reading fails.
            header = false;
            chunkDepth--;
        }
    }

    private ValueFactory findFactory(String[] ids) {
        SystemException last = null;
        // Tries each id in order; a null factory means the next id is tried, and a SystemException
        // is logged and kept for the final message.
        for (int i = 0; i < ids.length; i++) {
            try {
                ValueFactory f = ((org.omg.CORBA_2_3.ORB) orb).lookup_value_factory(ids[i]);
                if (f != null) {
                    return f;
                }
            } catch (SystemException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "findFactory:1", e);
                last = e;
            }
        }
        // Falls back to a boxed value helper for the first id, wrapped as a ValueFactory.
        BoxedValueHelper helper = Utility.boxHelper(ids[0]);
        if (helper != null) {
            return in -> helper.read_value(in);
        }
        throw new MARSHAL("no value factory for " + ids[0] + (last == null ? "" : ": " + last),
                          1330446346, CompletionStatus.COMPLETED_NO);
    }
}
