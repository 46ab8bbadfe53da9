package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.rmi.util.SourcedProperties;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The manager of the ORB's own properties: it reads them from all sources through
 * {@link ORB#readProperties} and sets their defaults.
 */
public class BuiltinPropertyManager implements PropertyManager
{
    private static final String P = "com.ibm.CORBA.";

    /** The properties the ORB reads, with the deprecated names mapped onto them. */
    private static final String[] NAMES = {
        P + "AllowUserInterrupt", P + "AlwaysUseOMG4796", P + "BootstrapHost", P + "BootstrapPort",
        P + "BufferSize", P + "CodebaseURLEnabled", P + "ConnectTimeout", P + "Debug",
        P + "Debug.Output", P + "DynamicStubs", P + "EnableServerKeepAlive", P + "FragmentSize",
        P + "FragmentTimeout", P + "GIOPAddressingDisposition", P + "HidePropertyValues",
        P + "InitialReferencesURL", P + "LargeDataBufferSize", P + "ListenerPort", P + "LocalHost",
        P + "LocateRequestTimeout", P + "MaxBufferPoolSize", P + "MaxGIOPMinor",
        P + "MaxLargeDataBufferPoolSize", P + "MaxOpenConnections", P + "MinOpenConnections",
        P + "NoLocalInterceptors", P + "ORBCharEncoding", P + "ORBWCharDefault", P + "RasManager",
        P + "RequestTimeout", P + "SINOClient", P + "SendConnectionContexts",
        P + "SendingContextRunTimeSupported", P + "ServerId", P + "ServerSocketQueueDepth",
        P + "ThreadPool.InactivityTimeout", P + "ThreadPool.IsGrowable",
        P + "ThreadPool.MaximumSize", P + "ThreadPool.MinimumSize", P + "enableClientCallbacks",
        P + "enableLocateRequest", P + "requestRetriesCount", P + "requestRetriesDelay",
        // Deprecated names, read so that system properties and applet parameters under them count.
        "org.omg.CORBA.ORBInitialHost", "org.omg.CORBA.ORBInitialPort",
        "org.omg.CORBA.ORBInitialServices", "com.sun.CORBA.ORBServerPort",
        "com.sun.CORBA.ORBServerHost", P + "sendCodeSetContext" };

    /** The properties whose values are URLs (resolved against an applet's document base). */
    private static final String[] URL_NAMES = { P + "InitialReferencesURL" };

    private final com.ibm.CORBA.iiop.ORB orb;
    /**
     * Keys given up to another manager. Entries are only ever added, so a key once overridden is
     * never managed here again. It is only touched under this object's lock.
     */
    private final Set<String> overridden = new HashSet<>();
    /**
     * Stays null until getProperties runs. Until then getProperty returns null and setProperty
     * refuses every key.
     */
    private Properties props;

    /** Creates the manager of the properties of <code>orb</code>. */
    public BuiltinPropertyManager(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
    }

    /**
     * Reads the ORB's properties from all their sources, registering this manager for them,
     * and sets the defaults.
     */
    public Properties getProperties()
    {
        // The NAMES array itself is passed, together with the URL names, so that this manager is
        // registered for exactly the keys setProperty later accepts.
        props = orb.readProperties(this, NAMES, URL_NAMES);
        // Defaults are applied to the same object that is kept and returned, so later getProperty
        // calls see them.
        orb.checkPropertyDefaults(props);
        return props;
    }

    /** Returns the names of the properties this manager reads. */
    public String[] getPropertyNames()
    {
        // Returns a copy, so a caller cannot change the list that setProperty checks keys against.
        return NAMES.clone();
    }

    /** Returns the current value of a property, or null. */
    public String getProperty(String key)
    {
        return props == null ? null : props.getProperty(key);
    }

    /**
     * Sets a property for the rest of the ORB's life; returns false for a property this
     * manager does not manage.
     */
    public synchronized boolean setProperty(String key, String value)
    {
        // The request is refused before getProperties has run, for a null value, for a key handed
        // to another manager, or for a name outside NAMES. The NAMES test is a linear scan of the
        // whole array.
        if (props == null || value == null || overridden.contains(key)
            || !java.util.Arrays.asList(NAMES).contains(key))
            return false;
        // The source recorded for such a value is "setProperty", which getLatestSource then
        // reports.
        setSourcedProperty(props, key, value, "setProperty");
        return true;
    }

    /** Gives up the property <code>key</code> to another manager. */
    public synchronized void override(String key, PropertyManager newManager)
    {
        // Passing this manager itself leaves the key managed here. Any other manager takes it for
        // good.
        if (newManager != this)
            overridden.add(key);
    }

    /** Sets a property, recording its source if <code>p</code> is a SourcedProperties. */
    public static void setSourcedProperty(Properties p, String key, String value, String source)
    {
        if (p instanceof SourcedProperties)
            ((SourcedProperties) p).setProperty(key, value, source);
        else
            p.setProperty(key, value);
    }

    /**
     * Returns the source of the value set last in <code>p</code>, or "[unknown]" if it does not
     * record sources.
     */
    public static String getLatestSource(Properties p)
    {
        // "[unknown]" is also returned by a SourcedProperties that has no latest source yet.
        String s = p instanceof SourcedProperties ? ((SourcedProperties) p).getLatestSource() : null;
        return s == null ? "[unknown]" : s;
    }
}
