package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * A user key: bytes compared by value.
 */
public class UserKeyImpl implements UserKey {

    private final byte[] bytes;

    /** Creates a key of (a copy of) the bytes. */
    public UserKeyImpl(byte[] bytes) {
        // The bytes are copied in here and out in getBytes, so no caller can change a key's bytes,
        // or its hash, after it is stored in a map.
        this.bytes = bytes.clone();
    }

    /** @return a copy of the key's bytes */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /** Compares bytes. */
    public boolean equals(Object o) {
        return o instanceof UserKeyImpl && Arrays.equals(bytes, ((UserKeyImpl) o).bytes);
    }

    /** Hashes the bytes. */
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /** The bytes in hex. */
    public String toString() {
        return HexFormat.of().formatHex(bytes);
    }
}
