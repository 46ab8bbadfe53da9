package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.ORBRas;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The ORB's initial references, looked up in this order: -ORBInitRef (then init properties),
 * the registered ones, the InitialReferencesURL file, -ORBDefaultInitRef and the bootstrap
 * server at BootstrapHost:BootstrapPort: the object {@link #BOOTSTRAP_KEY}, operations "get"
 * (string name; returns the object or nil) and "list" (returns a string sequence).
 */
public class InitialReferenceClient
{
    /** The object key of the bootstrap server on an ORB's listener. */
    public static final String BOOTSTRAP_KEY = "INIT";

    private final ORB orb;
    /**
     * Registered references; putIfAbsent on this concurrent map makes the duplicate check atomic.
     */
    private final Map<String, org.omg.CORBA.Object> local = new ConcurrentHashMap<>();
    /**
     * Name to URL string, from -ORBInitRef and the init properties.
     */
    private final Map<String, String> initRefs = new ConcurrentHashMap<>();
    private final Properties servicesFile = new Properties();
    /**
     * Volatile because the setters and resolve_initial_references may run on different threads.
     */
    private volatile String defaultInitRef;

    /** Creates the initial references of <code>orb</code>. */
    public InitialReferenceClient(ORB orb)
    {
        this.orb = orb;
    }

    /**
     * Registers an initial reference and publishes it (see {@link ORB#publishINSService}).
     * @exception InvalidName if the name is null, empty or already registered
     */
    public void register_initial_reference(String name, org.omg.CORBA.Object obj) throws InvalidName
    {
        if (name == null || name.length() == 0)
            throw new InvalidName("empty initial reference name");
        // A null object is a bad argument, not a bad name, so it gets BAD_PARAM rather than
        // InvalidName.
        if (obj == null)
            throw new BAD_PARAM("null initial reference for " + name, 1330446360,
                                CompletionStatus.COMPLETED_NO);
        // Of two concurrent registrations of one name, exactly one succeeds. The name stays
        // registered even if publishing fails.
        if (local.putIfAbsent(name, obj) != null)
            throw new InvalidName(name + " is already registered");
        orb.publishINSService(name, obj);
    }

    /** Returns the published references (registered, not local objects) by name. */
    public Map<String, org.omg.CORBA.Object> getPublished()
    {
        // Works on a copy, so local keeps its LocalObjects; those cannot be marshalled to a remote
        // caller.
        Map<String, org.omg.CORBA.Object> published = new LinkedHashMap<>(local);
        published.values().removeIf(o -> o instanceof LocalObject);
        return published;
    }

    /**
     * Returns the initial reference for <code>name</code>.
     * @exception InvalidName if no source has it
     */
    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName
    {
        if (name == null || name.length() == 0)
            throw new InvalidName("empty initial reference name");
        // Sources are tried in the order the class comment gives; the first that has the name
        // wins.
        String url = initRefs.get(name);
        if (url != null)
            return orb.string_to_object(url);
        org.omg.CORBA.Object o = local.get(name);
        if (o != null)
            return o;
        url = servicesFile.getProperty(name);
        if (url != null)
            return orb.string_to_object(url);
        if (defaultInitRef != null) {
            try {
                // For example, "corbaloc::h:2809" with "NameService" gives
                // "corbaloc::h:2809/NameService", and "corbaname::h" gives
                // "corbaname::h#NameService".
                return orb.string_to_object(defaultInitRef
                    + (defaultInitRef.startsWith("corbaname") ? "#" : "/") + name);
            } catch (SystemException e) {
                // A failure here is only traced, and the lookup falls through to the bootstrap
                // servers.
                ORBRas.orbTrcLogger.exception(4104L, this, "resolve_initial_references:125", e);
            }
        }
        // Throws InvalidName if no bootstrap server has the name, or if none is configured.
        return resolve_initial_references_remote(name, null);
    }

    /**
     * Returns the names of the initial references of all sources; bootstrap servers that
     * cannot be reached add none.
     */
    public String[] list_initial_services()
    {
        // The LinkedHashSet drops duplicate names and keeps them in source order.
        Set<String> names = new LinkedHashSet<>(initRefs.keySet());
        names.addAll(local.keySet());
        names.addAll(servicesFile.stringPropertyNames());
        names.addAll(Arrays.asList(list_initial_services_remote(null)));
        return names.toArray(new String[0]);
    }

    /**
     * Resolves <code>name</code> at the first of the bootstrap servers remoteServices ("host[:port]";
     * null: BootstrapHost:BootstrapPort) that has it.
     * @exception InvalidName if none has it
     */
    public org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] remoteServices) throws InvalidName
    {
        for (String server : servers(remoteServices)) {
            try {
                // A null reply means this server lacks the name; the next server is tried.
                org.omg.CORBA.Object o = (org.omg.CORBA.Object) call(server, "get", name);
                if (o != null)
                    return o;
            } catch (SystemException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "resolve_initial_references_remote:165", e);
            }
        }
        // Also reached when the server list is empty.
        throw new InvalidName(name);
    }

    /**
     * Lists the names the bootstrap servers (as for {@link #resolve_initial_references_remote})
     * publish; servers that cannot be reached add none.
     */
    public String[] list_initial_services_remote(String[] remoteServices)
    {
        Set<String> names = new LinkedHashSet<>();
        for (String server : servers(remoteServices)) {
            try {
                names.addAll(Arrays.asList((String[]) call(server, "list", null)));
            } catch (SystemException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "list_initial_services_remote:184", e);
            }
        }
        return names.toArray(new String[0]);
    }

    private String[] servers(String[] remoteServices)
    {
        if (remoteServices != null)
            return remoteServices;
        String host = orb.getBootstrapHost();
        // With no BootstrapHost there are no servers, so remote lookups find nothing.
        return host == null || host.length() == 0 ? new String[0]
            : new String[] { host + ":" + orb.getBootstrapPort() };
    }

    /** Calls "get" (with a name) or "list" on the bootstrap server at "host[:port]". */
    private Object call(String server, String op, String name)
    {
        // Adds the default port when none is given. A bracketed IPv6 host such as "[::1]" has
        // colons but ends in "]", so it becomes "[::1]:" plus the default port.
        if (server.indexOf(':') < 0 || server.endsWith("]"))
            server += ":" + ORB.defaultInitialServicesPort;
        ObjectImpl boot = (ObjectImpl) orb.string_to_object("corbaloc:iiop:1.2@" + server + "/" + BOOTSTRAP_KEY);
        // Loops only on RemarshalException; every other outcome returns or throws.
        while (true) {
            org.omg.CORBA.portable.InputStream in = null;
            try {
                OutputStream out = boot._request(op, true);
                if (name != null)
                    out.write_string(name);
                in = boot._invoke(out);
                // The name decides the reply type: "get" carries a name and returns an object,
                // "list" carries none and returns a string sequence.
                return name != null ? in.read_Object() : StringSeqHelper.read(in);
            } catch (RemarshalException e) {
                // a location forward: send again
            } catch (ApplicationException e) {
                throw new BAD_PARAM("bootstrap " + op + ": " + e.getId(), 1330446361,
                                    CompletionStatus.COMPLETED_MAYBE);
            } finally {
                // Runs on every path, including a retry, so each reply stream is released before
                // the next request.
                boot._releaseReply(in);
            }
        }
    }

    /** Takes the "-ORBInitRef name=url" and "-ORBDefaultInitRef url" arguments. */
    public void setDefaultRefs(String[] args)
    {
        // The i + 1 bound skips a trailing flag that has no value; ++i consumes the value it
        // reads.
        for (int i = 0; args != null && i + 1 < args.length; i++) {
            // A later -ORBInitRef for the same name replaces an earlier one. The last
            // -ORBDefaultInitRef also wins.
            if ("-ORBInitRef".equals(args[i]))
                addInitRef(args[++i], false);
            else if ("-ORBDefaultInitRef".equals(args[i]))
                defaultInitRef = args[++i];
        }
    }

    /**
     * Takes the init properties org.omg.CORBA.ORBInitRef ("name=url"),
     * org.omg.CORBA.ORBInitRef.&lt;name&gt; (url) and org.omg.CORBA.ORBDefaultInitRef (url); the
     * arguments take precedence.
     */
    public void setDefaultRefsFromProperties(Properties props)
    {
        if (props == null)
            return;
        String prefix = "org.omg.CORBA.ORBInitRef";
        // The bare key holds "name=url". Keys of the form "org.omg.CORBA.ORBInitRef.name" hold
        // just the URL, and an empty name after the dot is ignored.
        for (String key : props.stringPropertyNames()) {
            if (key.equals(prefix))
                addInitRef(props.getProperty(key), true);
            else if (key.startsWith(prefix + ".") && key.length() > prefix.length() + 1)
                initRefs.putIfAbsent(key.substring(prefix.length() + 1), props.getProperty(key));
        }
        // Arguments take precedence only if setDefaultRefs ran first: putIfAbsent and this null
        // check keep what is already set.
        if (defaultInitRef == null)
            defaultInitRef = props.getProperty("org.omg.CORBA.ORBDefaultInitRef");
    }

    private void addInitRef(String nameUrl, boolean ifAbsent)
    {
        int eq = nameUrl.indexOf('=');
        // Rejects a value with no '=' or with an empty name. For example, "NS=corbaloc::h/NS" maps
        // "NS" to "corbaloc::h/NS".
        if (eq <= 0)
            throw new BAD_PARAM("Bad -ORBInitRef " + nameUrl, 1330446362, CompletionStatus.COMPLETED_NO);
        if (ifAbsent)
            initRefs.putIfAbsent(nameUrl.substring(0, eq), nameUrl.substring(eq + 1));
        else
            initRefs.put(nameUrl.substring(0, eq), nameUrl.substring(eq + 1));
    }

    /** Reads a file of initial references (lines "name=url", as a properties file). */
    public void setServicesURL(URL url) throws IOException
    {
        // Cleared first so a reload replaces the old entries. If opening or loading fails, the old
        // entries are already gone.
        servicesFile.clear();
        try (InputStream in = url.openStream()) {
            servicesFile.load(in);
        }
    }
}
