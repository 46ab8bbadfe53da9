package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.IIOPProfile;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    // Groups: IIOP minor version, host (an IPv6 address in brackets), port.
    private static final Pattern ADDRESS = Pattern.compile(
        "(?:iiop)?:(?:1\\.(\\d{1,3})@)?(\\[[^\\]]+\\]|[^:@\\[\\]]+)(?::(\\d{1,5}))?", Pattern.CASE_INSENSITIVE);

    private final String url;
    private final boolean rir;
    private final List profiles = new ArrayList();
    private final byte[] key;

    /** Parses a corbaloc URL. */
    public Corbaloc(String url) {
        this.url = url;
        // The first nine characters are skipped without being checked. The caller must pass a URL
        // that starts with "corbaloc:".
        String s = url.substring("corbaloc:".length());
        int slash = s.indexOf('/');
        // With no '/' the key is empty. The key is unescaped once, and every profile shares its
        // bytes.
        key = unescape(slash < 0 ? "" : s.substring(slash + 1));
        // A limit of -1 keeps empty entries, so "corbaloc:iiop:h,/k" and "corbaloc:/k" fail on the
        // empty address instead of silently dropping it.
        String[] addrs = (slash < 0 ? s : s.substring(0, slash)).split(",", -1);
        // Only the first entry is tested for "rir:", ignoring case. A later "rir:" fails the
        // address pattern.
        rir = addrs[0].equalsIgnoreCase("rir:");
        if (rir && addrs.length > 1) {
            throw bad("rir: must be the only address");
        }
        for (int i = 0; !rir && i < addrs.length; i++) {
            // Example: "iiop:1.2@host:2810" gives minor 2, host "host" and port 2810. ":host"
            // gives minor 0 and port 2809.
            Matcher m = ADDRESS.matcher(addrs[i]);
            // The pattern allows five port digits, up to 99999, so the range is checked here. A
            // missing port counts as 0 for this check.
            if (!m.matches() || Integer.parseInt(m.group(3) == null ? "0" : m.group(3)) > 65535) {
                throw bad("bad address " + addrs[i]);
            }
            // The brackets of an IPv6 host are removed: "[::1]" becomes "::1".
            String host = m.group(2).replaceFirst("^\\[(.*)\\]$", "$1");
            int port = m.group(3) == null ? DEFAULT_PORT : Integer.parseInt(m.group(3));
            // The major version is always 1. Without "1.x@" the minor is 0, which means IIOP 1.0.
            int minor = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
            profiles.add(new IIOPProfile(host, port, minor, new ObjectKey(key)));
        }
    }

    /** @return the BAD_PARAM for a malformed URL */
    protected BAD_PARAM bad(String reason) {
        return new BAD_PARAM("Bad URL " + url + ": " + reason, 1330446343, CompletionStatus.COMPLETED_NO);
    }

    /** @return the bytes of a URL-escaped string, %xx decoded (a '+' is no space here) */
    protected byte[] unescape(String s) {
        try {
            // '+' is escaped first so that URLDecoder keeps it as '+' instead of turning it into a
            // space. ISO-8859-1 turns each decoded char into one byte, so "%FF" becomes byte 0xFF.
            // A bad escape such as "%G1" or a trailing "%" throws IllegalArgumentException.
            return URLDecoder.decode(s.replace("+", "%2B"), ISO_8859_1).getBytes(ISO_8859_1);
        } catch (IllegalArgumentException e) {
            com.ibm.CORBA.ras.ORBRas.orbTrcLogger.exception(4104L, this, "unescape:1", e);
            throw bad("bad escape");
        }
    }

    /** Returns false. */
    public boolean isIOR() {
        return false;
    }

    /** @return the initial reference for rir:, else a stub for the key at the addresses */
    public org.omg.CORBA.Object resolve(ORB orb) {
        if (rir) {
            // An empty key, as in "corbaloc:rir:" or "corbaloc:rir:/", resolves to "NameService".
            String name = key.length == 0 ? "NameService" : new String(key, ISO_8859_1);
            try {
                return orb.resolve_initial_references(name);
            } catch (InvalidName e) {
                com.ibm.CORBA.ras.ORBRas.orbTrcLogger.exception(4104L, this, "resolve:1", e);
                throw bad("no initial reference " + name);
            }
        }
        // There is one IIOP profile per address, in URL order, all under an empty type id.
        return IorURL.toObject(orb, new com.ibm.rmi.IOR(orb, "", (Profile[]) profiles.toArray(new Profile[0])));
    }
}
