package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.UserKeyImpl;

import java.util.Arrays;

/**
 * An object key. A system key, built by a server subcontract, holds the magic number, the
 * subcontract id and the server id (each a big-endian 4-byte integer) followed by the user key.
 * Any other key (such as a corbaloc key) stays plain bytes, with no subcontract or server id.
 */
public class ObjectKey {

    /** The magic number that starts a system key. */
    public static final int MAGIC = 1280131657;

    private static final int HEADER = 12;

    private final byte[] bytes;
    private final boolean system;
    private final int subcontractId;
    private final int serverId;
    private final UserKey userKey;

    /**
     * Parses a key from its bytes.
     *
     * @param bytes the key's bytes
     */
    public ObjectKey(byte[] bytes) {
        this.bytes = bytes.clone();
        system = bytes.length >= HEADER && getInt(bytes, 0) == MAGIC;
        subcontractId = system ? getInt(bytes, 4) : -1;
        serverId = system ? getInt(bytes, 8) : -1;
        userKey = new UserKeyImpl(system ? Arrays.copyOfRange(bytes, HEADER, bytes.length) : this.bytes);
    }

    /**
     * Builds a system key.
     *
     * @param magic the magic number (MAGIC)
     * @param subcontractId the server subcontract id
     * @param serverId the server id
     * @param userKey the user key
     * @param paddedKey the key's bytes when the caller built them already, else null
     */
    public ObjectKey(int magic, int subcontractId, int serverId, UserKey userKey, byte[] paddedKey) {
        this.system = magic == MAGIC;
        this.subcontractId = subcontractId;
        this.serverId = serverId;
        this.userKey = userKey;
        if (paddedKey != null) {
            bytes = paddedKey.clone();
        } else {
            byte[] u = userKey.getBytes();
            bytes = new byte[HEADER + u.length];
            putInt(bytes, 0, magic);
            putInt(bytes, 4, subcontractId);
            putInt(bytes, 8, serverId);
            System.arraycopy(u, 0, bytes, HEADER, u.length);
        }
    }

    private static int getInt(byte[] b, int i) {
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }

    private static void putInt(byte[] b, int i, int v) {
        b[i] = (byte) (v >>> 24);
        b[i + 1] = (byte) (v >>> 16);
        b[i + 2] = (byte) (v >>> 8);
        b[i + 3] = (byte) v;
    }

    /** @return the key's bytes, as sent in requests */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /** @return true for a key of the system form (magic number first) */
    public boolean isSystemKey() {
        return system;
    }

    /** @return the server subcontract id, -1 for a plain key */
    public int getSubcontractId() {
        return subcontractId;
    }

    /** @return the server id, -1 for a plain key */
    public int getServerId() {
        return serverId;
    }

    /** @return the user key (all the bytes of a plain key) */
    public UserKey getUserKeyObject() {
        return userKey;
    }

    /** Keys are equal when their bytes are. */
    public boolean equals(Object o) {
        return o instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) o).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /** @return the key's fields, or for a plain key its bytes */
    public String toString() {
        return system ? "ObjectKey[scid=" + subcontractId + ",serverId=" + serverId + ",userKey=" + userKey + "]"
                      : "ObjectKey[" + UserKeyImpl.toString(bytes) + "]";
    }
}
