package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.IIOPProfile;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * A "corbaloc:" URL: "rir:" or one or more "iiop:[1.x@]host[:port]" addresses (":" alone also
 * means iiop; the port defaults to 2809, the version to 1.0), then "/" and the URL-escaped key.
 */
public class Corbaloc implements ObjectURL {

    /** The default port of corbaloc iiop addresses. */
    public static final int DEFAULT_PORT = 2809;

    private final String url;
    private final boolean rir;
    private final List profiles = new ArrayList();
    private final byte[] key;

    /**
     * Parses a corbaloc URL.
     *
     * @param url the URL
     */
    public Corbaloc(String url) {
        this.url = url;
        String s = url.substring("corbaloc:".length());
        int slash = s.indexOf('/');
        key = unescape(slash < 0 ? "" : s.substring(slash + 1));
        String[] addrs = (slash < 0 ? s : s.substring(0, slash)).split(",", -1);
        rir = addrs[0].equalsIgnoreCase("rir:");
        if (rir) {
            if (addrs.length > 1) {
                throw bad("rir: must be the only address");
            }
            return;
        }
        for (String a : addrs) {
            if (a.regionMatches(true, 0, "iiop:", 0, 5)) {
                a = a.substring(5);
            } else if (a.startsWith(":")) {
                a = a.substring(1);
            } else {
                throw bad("unknown protocol in " + a);
            }
            int minor = 0;
            int at = a.indexOf('@');
            if (at >= 0) {
                String v = a.substring(0, at);
                if (!v.matches("1\\.\\d+")) {
                    throw bad("bad version " + v);
                }
                minor = Integer.parseInt(v.substring(2));
                a = a.substring(at + 1);
            }
            int port = DEFAULT_PORT;
            int colon = a.lastIndexOf(':');
            if (colon >= 0 && colon > a.lastIndexOf(']')) {
                String p = a.substring(colon + 1);
                if (!p.matches("\\d{1,5}") || Integer.parseInt(p) > 65535) {
                    throw bad("bad port " + p);
                }
                port = Integer.parseInt(p);
                a = a.substring(0, colon);
            }
            if (a.startsWith("[") && a.endsWith("]")) {
                a = a.substring(1, a.length() - 1);
            }
            if (a.length() == 0) {
                throw bad("no host");
            }
            profiles.add(new IIOPProfile(a, port, minor, new ObjectKey(key)));
        }
    }

    /**
     * @param reason what is wrong
     * @return the BAD_PARAM for a malformed URL
     */
    protected BAD_PARAM bad(String reason) {
        return new BAD_PARAM("Bad URL " + url + ": " + reason, 1330446343, CompletionStatus.COMPLETED_NO);
    }

    /**
     * @param s a URL-escaped string
     * @return its bytes, %xx decoded
     */
    protected byte[] unescape(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                int v = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) << 4 | Character.digit(s.charAt(i + 2), 16) : -1;
                if (v < 0) {
                    throw bad("bad escape");
                }
                b.write(v);
                i += 2;
            } else {
                b.write(c);
            }
        }
        return b.toByteArray();
    }

    public boolean isIOR() {
        return false;
    }

    /**
     * @param orb the ORB
     * @return the initial reference for rir:, else a stub for the key at the addresses
     */
    public org.omg.CORBA.Object resolve(ORB orb) {
        if (rir) {
            String name = key.length == 0 ? "NameService" : new String(key, java.nio.charset.StandardCharsets.ISO_8859_1);
            try {
                return orb.resolve_initial_references(name);
            } catch (InvalidName e) {
                com.ibm.CORBA.ras.ORBRas.orbTrcLogger.exception(4104L, this, "resolve:1", e);
                throw bad("no initial reference " + name);
            }
        }
        return IorURL.toObject(orb, new com.ibm.rmi.IOR(orb, "", (Profile[]) profiles.toArray(new Profile[0])));
    }
}
