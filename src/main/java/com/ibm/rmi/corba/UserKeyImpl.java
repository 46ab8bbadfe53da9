package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

import java.util.Arrays;

/**
 * A user key: bytes compared by value.
 */
public class UserKeyImpl implements UserKey {

    private final byte[] bytes;

    /**
     * @param bytes the key's bytes
     */
    public UserKeyImpl(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** @return a copy of the key's bytes */
    public byte[] getBytes() {
        return bytes.clone();
    }

    public boolean equals(Object o) {
        return o instanceof UserKeyImpl && Arrays.equals(bytes, ((UserKeyImpl) o).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    public String toString() {
        return toString(bytes);
    }

    /**
     * @param b bytes
     * @return the bytes as text where printable, escaped as %xx otherwise
     */
    public static String toString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            if (x > 32 && x < 127 && x != '%') {
                sb.append((char) x);
            } else {
                sb.append('%').append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
            }
        }
        return sb.toString();
    }
}
