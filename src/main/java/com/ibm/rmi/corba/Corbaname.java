package com.ibm.rmi.corba;

import org.omg.CosNaming.NamingContextExtHelper;

/**
 * A "corbaname:" URL: a corbaloc address list and key (NameService by default) naming a naming
 * context, then "#" and a URL-escaped stringified name resolved in that context.
 */
public class Corbaname extends Corbaloc {

    private final String name;

    /** Parses a corbaname URL. */
    public Corbaname(String url) {
        // toCorbaloc is static because it must run before super. Example: "corbaname::h#a/b"
        // becomes "corbaloc::h/NameService", and "corbaname::h/Ctx#a" becomes "corbaloc::h/Ctx".
        super(toCorbaloc(url));
        int hash = url.indexOf('#');
        // Bytes unescaped as ISO-8859-1 are read again as UTF-8, so "%C3%A9" yields "é".
        name = hash < 0 ? "" : new String(unescape(url.substring(hash + 1)), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String toCorbaloc(String url) {
        int hash = url.indexOf('#');
        String loc = url.substring("corbaname:".length(), hash < 0 ? url.length() : hash);
        // Only the text before '#' is searched for '/', so a '/' inside the name does not count as
        // a key.
        return "corbaloc:" + (loc.indexOf('/') < 0 ? loc + "/NameService" : loc);
    }

    /** @return the naming context, or the object bound to the name in it */
    public org.omg.CORBA.Object resolve(ORB orb) {
        org.omg.CORBA.Object ctx = super.resolve(orb);
        // A missing or empty name returns the naming context itself.
        if (name.length() == 0) {
            return ctx;
        }
        try {
            return NamingContextExtHelper.narrow(ctx).resolve_str(name);
        } catch (org.omg.CORBA.UserException e) {
            com.ibm.CORBA.ras.ORBRas.orbTrcLogger.exception(4104L, this, "resolve:1", e);
            throw bad("cannot resolve " + name + ": " + e);
        }
    }
}
