package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.TypeCodeImpl;

import static com.ibm.rmi.iiop.CodeSetMapping.charset;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.CustomMarshal;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.ValueBase;

/**
 * The CDR output stream (CORBA 3, GIOP chapter "CDR"): big-endian output, alignment relative to
 * buffer index 0 (or to the start of the encapsulation being written), char and wchar codesets,
 * encapsulations, TypeCodes with indirections and valuetypes with null, indirection and chunking.
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream
        implements org.omg.CORBA.DataOutputStream {

    /** The OSF id of ISO-8859-1. */
    public static final int ISO_8859_1 = 0x00010001;
    /** The OSF id of UTF-16. */
    public static final int UTF_16 = 0x00010109;

    private static final int DEFAULT_BUFFER_SIZE = 1024;

    private final org.omg.CORBA.ORB orb;
    private byte[] buf;
    private int pos;
    /** The index the stream starts at (the header padding). */
    private int start;
    /** Alignment is relative to this index (0, or the start of the current encapsulation). */
    private int alignBase;
    private int charCodeSet = ISO_8859_1;
    private int wcharCodeSet = UTF_16;
    private int giopMinor = 2;

    /** Per open encapsulation: the index of its length and the outer alignment base. */
    private final ArrayDeque<int[]> encapsulations = new ArrayDeque<>();
    private final IdentityHashMap valuePositions = new IdentityHashMap();
    private IdentityHashMap typeCodePositions;
    private int chunkDepth;
    private int chunkLenPos = -1;
    private boolean header;
    private BufferPool pool;

    /** Makes a stream of the default size. */
    public CDROutputStream(org.omg.CORBA.ORB orb) {
        this(orb, DEFAULT_BUFFER_SIZE, 0);
    }

    /** Makes a stream writing from index headerPadding, its buffer from an ORB pool of that size. */
    public CDROutputStream(org.omg.CORBA.ORB orb, int size, int headerPadding) {
        this.orb = orb;
        // A pool is used only when size exceeds headerPadding + 64 and equals one pool's buffer
        // size exactly. Otherwise a new array of at least headerPadding + 64 is made.
        if (orb instanceof com.ibm.rmi.corba.ORB && size > headerPadding + 64) {
            BufferPool[] pools = {((com.ibm.rmi.corba.ORB) orb).getBufferPool(),
                ((com.ibm.rmi.corba.ORB) orb).getLargeDataBufferPool()};
            for (int i = 0; i < 2 && pool == null; i++) {
                pool = pools[i] != null && pools[i].getBufferSize() == size ? pools[i] : null;
            }
        }
        buf = pool != null ? pool.getBuffer() : new byte[Math.max(size, headerPadding + 64)];
        // Bytes before start are header room: toByteArray and create_input_stream begin at start.
        pos = start = headerPadding;
    }

    /** Returns the default buffer size. */
    public static int getDefaultBufferSize() {
        return DEFAULT_BUFFER_SIZE;
    }

    /** The ORB. */
    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    /** Returns the next index written. */
    public int getPosition() {
        return pos;
    }

    /** Moves the write position (to go back and patch, or forward). */
    public void setPosition(int p) {
        // A negative n grows nothing. Bytes skipped over when moving forward are not cleared, and
        // a pooled buffer may still hold old bytes there.
        ensure(p - pos);
        pos = p;
    }

    /** Returns the backing array, valid up to getPosition(). */
    public byte[] getBuffer() {
        return buf;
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

    /** Writes big endian. */
    public void putEndian() {
        // The CDR byte order octet is 0 for big-endian, the only order this stream writes.
        write_octet((byte) 0);
    }

    /** The bytes written. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(buf, start, pos);
    }

    /** Frees the buffer. */
    public void releaseBuffer() {
        // After release the stream holds an empty array, so a later write grows a fresh one.
        // Arrays taken from getBuffer must not be used once the pool has them back.
        if (pool != null) {
            pool.returnBuffer(buf);
        }
        buf = new byte[0];
        pos = start = 0;
    }

    /** A stream of the bytes. */
    public InputStream create_input_stream() {
        // The copy ends at pos, so later writes do not show in the input stream.
        CDRInputStream in = new CDRInputStream(orb, Arrays.copyOf(buf, pos), start, pos, false);
        in.setCodeSets(charCodeSet, wcharCodeSet);
        in.setGIOPMinor(giopMinor);
        return in;
    }

    private void ensure(int n) {
        if (pos + n > buf.length) {
            // This doubles the array, or grows it to exactly pos + n when that is larger. For
            // example, length 1024, pos 1020 and n 8 give 2048.
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, pos + n));
        }
    }

    private void align(int n) {
        // Padding is counted from alignBase. For example, pos 13, alignBase 4 and n 8 give pad (8
        // - 9 % 8) % 8 = 7, so pos becomes 20, 16 past the base.
        int pad = (n - (pos - alignBase) % n) % n;
        ensure(pad);
        for (int i = 0; i < pad; i++) {
            buf[pos++] = 0;
        }
    }

    private void prepare(int alignment, int size) {
        // Inside a chunked value, the first body data with no chunk open opens one: a 4-aligned
        // length slot that closeChunk patches. Value tags (header) and empty writes never open a
        // chunk.
        if (chunkDepth > 0 && chunkLenPos < 0 && !header && size > 0) {
            align(4);
            ensure(4);
            chunkLenPos = pos;
            pos += 4;
        }
        align(alignment);
        ensure(size);
    }

    /** Puts a big-endian integer of n octets at index p. */
    private void putNumber(int p, long v, int n) {
        for (int i = 0; i < n; i++) {
            // The low n octets go out most significant first, so negative values work: n 2 and v
            // 0x1234 give 0x12 0x34.
            buf[p + i] = (byte) (v >>> (8 * (n - 1 - i)));
        }
    }

    private void writeNumber(long v, int n) {
        prepare(n, n);
        putNumber(pos, v, n);
        pos += n;
    }

    private void closeChunk() {
        if (chunkLenPos >= 0) {
            // The length excludes its own 4 octets. An empty chunk is removed by rewinding to its
            // length slot.
            int len = pos - chunkLenPos - 4;
            if (len == 0) {
                pos = chunkLenPos;
            } else {
                putNumber(chunkLenPos, len, 4);
            }
            chunkLenPos = -1;
        }
    }

    private void writeRawLong(int v) {
        // Nulls, indirections, value tags and end tags must stay outside chunks. The old flag is
        // restored so calls made while writing a header keep it set.
        boolean h = header;
        header = true;
        write_long(v);
        header = h;
    }

    /**
     * Starts an encapsulation written in place: a ulong length (patched by endEncapsulation),
     * then the byte order octet; alignment inside is relative to the encapsulation start.
     */
    public void beginEncapsulation() {
        // The 0 length is a placeholder. The outer alignment base is saved, then reset so the byte
        // order octet sits at offset 0. Calls must pair with endEncapsulation, innermost first.
        write_ulong(0);
        encapsulations.push(new int[] {pos - 4, alignBase});
        alignBase = pos;
        putEndian();
    }

    /** Ends the encapsulation begun last and writes its length. */
    public void endEncapsulation() {
        int[] outer = encapsulations.pop();
        // The length counts every octet after the length field, the byte order octet included:
        // length at 8 and pos 20 give 8.
        putNumber(outer[0], pos - outer[0] - 4, 4);
        alignBase = outer[1];
    }

    /** Writes a boolean. */
    public void write_boolean(boolean v) {
        write_octet(v ? (byte) 1 : (byte) 0);
    }

    /** Writes a char. */
    public void write_char(char c) {
        // Only ISO-8859-1 takes every value up to 0xff. Any other char codeset takes only 7-bit
        // chars, since the char goes out as one octet unchanged.
        if (c > (charCodeSet == ISO_8859_1 ? 0xff : 0x7f)) {
            throw new DATA_CONVERSION("char not in the char codeset: " + (int) c, 1330446339,
                                      CompletionStatus.COMPLETED_NO);
        }
        write_octet((byte) c);
    }

    /** Writes a wchar. */
    public void write_wchar(char c) {
        // Before GIOP 1.2 a wchar is a ushort holding the UTF-16 code unit. From 1.2 on it is one
        // length octet, then the encoded octets.
        if (giopMinor < 2) {
            write_ushort((short) c);
        } else {
            // UTF-16 is written big-endian with no byte order mark, so 'A' gives length 2, then 00
            // 41.
            byte[] b = String.valueOf(c).getBytes(charset(wcharCodeSet, false));
            write_octet((byte) b.length);
            write_octet_array(b, 0, b.length);
        }
    }

    /** Writes an octet. */
    public void write_octet(byte v) {
        prepare(1, 1);
        buf[pos++] = v;
    }

    /** Writes a short. */
    public void write_short(short v) {
        writeNumber(v, 2);
    }

    /** Writes a ushort. */
    public void write_ushort(short v) {
        write_short(v);
    }

    /** Writes a long. */
    public void write_long(int v) {
        writeNumber(v, 4);
    }

    /** Writes a ulong. */
    public void write_ulong(int v) {
        write_long(v);
    }

    /** Writes a longlong. */
    public void write_longlong(long v) {
        writeNumber(v, 8);
    }

    /** Writes a ulonglong. */
    public void write_ulonglong(long v) {
        write_longlong(v);
    }

    /** Writes a float. */
    public void write_float(float v) {
        write_long(Float.floatToIntBits(v));
    }

    /** Writes a double. */
    public void write_double(double v) {
        write_longlong(Double.doubleToLongBits(v));
    }

    /** Writes a string. */
    public void write_string(String s) {
        if (s == null) {
            throw new MARSHAL("null string", 1330446340, CompletionStatus.COMPLETED_NO);
        }
        ByteBuffer b;
        try {
            // The encoder throws on an unmappable char rather than substituting one, so a lossy
            // string fails with DATA_CONVERSION instead of being sent altered.
            b = charset(charCodeSet, false).newEncoder().encode(CharBuffer.wrap(s));
        } catch (CharacterCodingException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "write_string:1", e);
            throw new DATA_CONVERSION("string not in the char codeset: " + s, 1330446339,
                                      CompletionStatus.COMPLETED_NO);
        }
        // The length counts the terminating NUL: "ab" is written as 3, 'a', 'b', 0.
        write_ulong(b.limit() + 1);
        write_octet_array(b.array(), 0, b.limit());
        write_octet((byte) 0);
    }

    /** Writes a wstring. */
    public void write_wstring(String s) {
        if (s == null) {
            throw new MARSHAL("null wstring", 1330446340, CompletionStatus.COMPLETED_NO);
        }
        if (giopMinor < 2) {
            // Before GIOP 1.2 the length counts ushorts, the terminating zero included. From 1.2
            // on it counts octets, with no terminator. For example, "ab" gives 3, 0061 0062 0000
            // or 4, 00 61 00 62.
            write_ulong(s.length() + 1);
            for (int i = 0; i < s.length(); i++) {
                write_ushort((short) s.charAt(i));
            }
            write_ushort((short) 0);
        } else {
            byte[] b = s.getBytes(charset(wcharCodeSet, false));
            write_ulong(b.length);
            write_octet_array(b, 0, b.length);
        }
    }

    /** Writes booleans. */
    public void write_boolean_array(boolean[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_boolean(v[i]);
        }
    }

    /** Writes chars. */
    public void write_char_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_char(v[i]);
        }
    }

    /** Writes wchars. */
    public void write_wchar_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_wchar(v[i]);
        }
    }

    /** Writes octets. */
    public void write_octet_array(byte[] v, int off, int len) {
        // A single prepare for the whole array, so a chunk is opened only for a non-empty array
        // and the array is never split across chunks.
        prepare(1, len);
        System.arraycopy(v, off, buf, pos, len);
        pos += len;
    }

    /** Writes shorts. */
    public void write_short_array(short[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_short(v[i]);
        }
    }

    /** Writes ushorts. */
    public void write_ushort_array(short[] v, int off, int len) {
        write_short_array(v, off, len);
    }

    /** Writes longs. */
    public void write_long_array(int[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_long(v[i]);
        }
    }

    /** Writes ulongs. */
    public void write_ulong_array(int[] v, int off, int len) {
        write_long_array(v, off, len);
    }

    /** Writes longlongs. */
    public void write_longlong_array(long[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_longlong(v[i]);
        }
    }

    /** Writes ulonglongs. */
    public void write_ulonglong_array(long[] v, int off, int len) {
        write_longlong_array(v, off, len);
    }

    /** Writes floats. */
    public void write_float_array(float[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_float(v[i]);
        }
    }

    /** Writes doubles. */
    public void write_double_array(double[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_double(v[i]);
        }
    }

    /** Writes anys. */
    public void write_any_array(Any[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_any(v[i]);
        }
    }

    /** Writes a fixed. */
    public void write_fixed(BigDecimal v) {
        // Only the digits and the sign are written, because a CDR fixed carries no scale. For
        // example, -12.5 gives digits "125", negative.
        writeFixedDigits(v.abs().unscaledValue().toString(), v.signum() < 0);
    }

    /** Writes a fixed of the given digits and scale (the form of a tk_fixed TypeCode). */
    public void write_fixed(BigDecimal v, short digits, short scale) {
        // Extra fraction digits are cut toward zero, then leading zeros pad to exactly digits
        // digits. For example, 3.14159 with digits 5 and scale 2 gives "00314".
        String d = v.abs().setScale(scale, java.math.RoundingMode.DOWN).unscaledValue().toString();
        if (d.length() > digits) {
            throw new DATA_CONVERSION("fixed has more than " + digits + " digits", 1330446341,
                                      CompletionStatus.COMPLETED_NO);
        }
        writeFixedDigits("0".repeat(digits - d.length()) + d, v.signum() < 0);
    }

    private void writeFixedDigits(String d, boolean negative) {
        // The last half-octet holds the sign, so the digit count must be odd: an even count gets a
        // leading 0. For example, "125" negative gives 0x12 0x5d.
        if (d.length() % 2 == 0) {
            d = "0" + d;
        }
        byte[] b = new byte[(d.length() + 1) / 2];
        for (int i = 0; i < d.length(); i++) {
            int n = d.charAt(i) - '0';
            b[i / 2] |= (byte) (i % 2 == 0 ? n << 4 : n);
        }
        // The sign half-octet is 0xd for negative and 0xc for positive.
        b[b.length - 1] |= negative ? 0xd : 0xc;
        write_octet_array(b, 0, b.length);
    }

    /** Writes an IOR. */
    public void write_Object(org.omg.CORBA.Object obj) {
        if (obj instanceof org.omg.CORBA.LocalObject) {
            throw new MARSHAL("a local object cannot be marshaled", 1330446340, CompletionStatus.COMPLETED_NO);
        }
        com.ibm.CORBA.iiop.IOR ior = obj == null ? com.ibm.rmi.IOR.NULL
            : ((com.ibm.rmi.corba.ORB) orb).objectToIOR(obj);
        ior.write(this);
    }

    /** Writes a TypeCode. */
    public void write_TypeCode(TypeCode tc) {
        // The outermost call owns the table of positions, so TypeCodes nested inside it can be
        // written as indirections to earlier ones. The table is dropped in finally, so the next
        // top-level TypeCode starts afresh.
        boolean top = typeCodePositions == null;
        if (top) {
            typeCodePositions = new IdentityHashMap();
        }
        try {
            TypeCodeImpl.write(this, tc, typeCodePositions);
        } finally {
            if (top) {
                typeCodePositions = null;
            }
        }
    }

    /** Writes an any. */
    public void write_any(Any a) {
        write_TypeCode(a.type());
        a.write_value(this);
    }

    /** Writes object or value. */
    public void write_abstract_interface(java.lang.Object o) {
        boolean isObject = o instanceof org.omg.CORBA.Object;
        // TRUE is followed by an object reference, FALSE by a value. A null o is not a CORBA
        // Object, so it is written as FALSE and a null value.
        write_boolean(isObject);
        if (isObject) {
            write_Object((org.omg.CORBA.Object) o);
        } else {
            write_value((Serializable) o);
        }
    }

    /** Writes object or value. */
    public void write_Abstract(java.lang.Object o) {
        write_abstract_interface(o);
    }

    /** Writes a value. */
    public void write_Value(Serializable v) {
        write_value(v);
    }

    /** No ids. */
    public String[] _truncatable_ids() {
        return new String[0];
    }

    /** Writes a value. */
    public void write_value(Serializable v) {
        writeValue(v, null, null);
    }

    /** Writes a value. */
    public void write_value(Serializable v, Class clz) {
        // clz is ignored: the repository id must come from the value's truncatable ids or from a
        // String.
        writeValue(v, null, null);
    }

    /** Writes a repId value. */
    public void write_value(Serializable v, String repId) {
        writeValue(v, repId, null);
    }

    /** Writes a boxed value. */
    public void write_value(Serializable v, BoxedValueHelper helper) {
        writeValue(v, helper.get_id(), helper);
    }

    private void writeValue(Serializable v, String repId, BoxedValueHelper helper) {
        // A value tag must begin outside any chunk, so an open chunk of the enclosing value ends
        // here. That value's next data opens a new chunk.
        closeChunk();
        if (v == null) {
            // The null value tag is 0.
            writeRawLong(0);
            return;
        }
        // The map is keyed by identity, so writing the same instance again gives an indirection:
        // tag -1, then the offset from that offset's own position back to the first tag. For
        // example, a tag at 40 and an offset at 100 give -60.
        Integer at = (Integer) valuePositions.get(v);
        if (at != null) {
            writeRawLong(-1);
            writeRawLong(at.intValue() - pos);
            return;
        }
        // A String with no helper goes out as a boxed wstring under the WStringValue repository
        // id.
        if (v instanceof String && helper == null) {
            helper = new org.omg.CORBA.WStringValueHelper();
            repId = helper.get_id();
        }
        String[] ids = v instanceof ValueBase ? ((ValueBase) v)._truncatable_ids() : null;
        // The first truncatable id names the value's own type.
        if (helper == null && ids != null && ids.length > 0) {
            repId = ids[0];
        }
        if (repId == null) {
            throw new MARSHAL("no repository id for " + v.getClass().getName(), 1330446342,
                              CompletionStatus.COMPLETED_NO);
        }
        // More than one id is written as a list (tag bit 0x04). Truncation needs chunking.
        boolean list = helper == null && ids != null && ids.length > 1;
        // A value nested in a chunked value must be chunked too. Custom-marshaled and truncatable
        // values are chunked in any case.
        boolean chunked = chunkDepth > 0 || v instanceof CustomMarshal || list;
        boolean h = header;
        // Setting header keeps the tag and ids out of any chunk. Aligning before recording the
        // position makes indirections point at the tag itself.
        header = true;
        align(4);
        valuePositions.put(v, Integer.valueOf(pos));
        // For example, 0x7fffff02 is one id, unchunked, 0x7fffff0a is one id, chunked, and
        // 0x7fffff0e is a list, chunked.
        write_long(0x7fffff00 | (list ? 6 : 2) | (chunked ? 8 : 0));
        if (list) {
            write_long(ids.length);
            for (int i = 0; i < ids.length; i++) {
                write_string(ids[i]);
            }
        } else {
            write_string(repId);
        }
        header = h;
        if (chunked) {
            // The depth rises only after the header, so the end tag written below is the negative
            // depth of this value.
            chunkDepth++;
        }
        if (helper != null) {
            helper.write_value(this, v);
        } else if (v instanceof CustomMarshal) {
            ((CustomMarshal) v).marshal(this);
        } else if (v instanceof Streamable) {
            ((Streamable) v)._write(this);
        } else {
            throw new MARSHAL("not an IDL value: " + v.getClass().getName(), 1330446343,
                              CompletionStatus.COMPLETED_NO);
        }
        if (chunked) {
            closeChunk();
            // The end tag is the negative nesting depth, -1 for the outermost value. The enclosing
            // value, if any, continues in a new chunk.
            writeRawLong(-chunkDepth);
            chunkDepth--;
        }
    }
}
