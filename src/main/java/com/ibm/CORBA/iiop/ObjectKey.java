package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.UserKeyImpl;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * An object key. A system key, built by a server subcontract, holds the magic number, the
 * subcontract id and the server id (each a big-endian 4-byte integer) followed by the user key.
 * Any other key (such as a corbaloc key) stays plain bytes, with no subcontract or server id.
 */
public class ObjectKey {

    /** The magic number that starts a system key. */
    public static final int MAGIC = 1280131657;

    /**
     * Three big-endian 4-byte ints: magic, subcontract id, server id.
     */
    private static final int HEADER = 12;

    private final byte[] bytes;
    private final boolean system;
    private final int subcontractId;
    private final int serverId;
    private final UserKey userKey;

    /** Parses a key from its bytes. */
    public ObjectKey(byte[] bytes) {
        // The copy keeps later changes to the caller's array from altering this key or its hash.
        this.bytes = bytes.clone();
        ByteBuffer b = ByteBuffer.wrap(bytes);
        // A key shorter than 12 bytes is plain even if it starts with MAGIC. Any key of 12 bytes
        // or more that starts with MAGIC is read as a system key.
        system = bytes.length >= HEADER && b.getInt(0) == MAGIC;
        subcontractId = system ? b.getInt(4) : -1;
        serverId = system ? b.getInt(8) : -1;
        // A plain key's user key is all of the copied bytes.
        userKey = new UserKeyImpl(system ? Arrays.copyOfRange(bytes, HEADER, bytes.length) : this.bytes);
    }

    /** Builds a system key (magic: MAGIC); paddedKey: the key's bytes if already built, else null. */
    public ObjectKey(int magic, int subcontractId, int serverId, UserKey userKey, byte[] paddedKey) {
        this.system = magic == MAGIC;
        this.subcontractId = subcontractId;
        this.serverId = serverId;
        this.userKey = userKey;
        // paddedKey is taken as is and is not checked against the other arguments.
        if (paddedKey != null) {
            bytes = paddedKey.clone();
        } else {
            byte[] u = userKey.getBytes();
            // ByteBuffer writes big-endian, so a 5-byte user key gives 17 bytes: MAGIC,
            // subcontract id, server id, then the 5 bytes.
            bytes = ByteBuffer.allocate(HEADER + u.length).putInt(magic).putInt(subcontractId)
                .putInt(serverId).put(u).array();
        }
    }

    /** @return the key's bytes, as sent in requests */
    public byte[] getBytes() {
        // A copy, so callers cannot change the bytes that equals and hashCode use.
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

    /** Hashes the bytes. */
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /** @return the key's bytes in hex */
    public String toString() {
        return "ObjectKey[" + HexFormat.of().formatHex(bytes) + "]";
    }
}
