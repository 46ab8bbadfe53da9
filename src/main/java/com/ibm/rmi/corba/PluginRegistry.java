package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Loads the ORB's plugins and its pluggable elements (ThreadPool, ReaderPool, Transport). A user
 * plugin (named by com.ibm.CORBA.ORBPluginClass.&lt;class&gt;) that implements one of these
 * interfaces replaces the default element. Plugins are found by the name of any class or
 * interface they are, e.g. "com.ibm.CORBA.iiop.PMIPlugin", or by their class name.
 */
public class PluginRegistry
{
    private final ORB orb;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Object> elements = new HashMap<>();
    private final Set<String> loaded = new HashSet<>();

    /**
     * Creates the registry of <code>orb</code>.
     */
    public PluginRegistry(ORB orb)
    {
        this.orb = orb;
    }

    /** Loads the ThreadPool: a user plugin that is one, else the default. */
    public void loadPrereqPluginsGroupOne(List names)
    {
        loadElement(names, ThreadPool.class, "com.ibm.rmi.iiop.ThreadPoolImpl");
    }

    /** Loads the ReaderPool: a user plugin that is one, else the default. */
    public void loadPrereqPluginsGroupTwo(List names)
    {
        loadElement(names, ReaderPool.class, "com.ibm.rmi.iiop.ReaderPoolImpl");
    }

    /** Loads the Transport (which needs the ThreadPool): a user plugin that is one, else the default. */
    public void loadPrereqPluginsGroupThree(List names)
    {
        loadElement(names, Transport.class, "com.ibm.rmi.iiop.TransportImpl");
    }

    /**
     * Loads the user plugins not loaded yet; classes that fail to load or are no Plugin are
     * traced and skipped.
     */
    public void loadPlugins(List names)
    {
        for (Object name : names) {
            if (loaded.contains(name))
                continue;
            Class c = loadClass((String) name);
            if (c == null)
                continue;
            if (!Plugin.class.isAssignableFrom(c)) {
                ORBRas.orbTrcLogger.trace(4104L, this, "loadPlugins:74", "Plugin " + name + " is not a com.ibm.CORBA.iiop.Plugin");
                continue;
            }
            instantiate(c);
        }
    }

    private void loadElement(List names, Class iface, String defaultClass)
    {
        Object element = null;
        for (Object name : names) {
            Class c = loaded.contains(name) ? null : loadClass((String) name);
            if (c != null && iface.isAssignableFrom(c)) {
                element = instantiate(c);
                if (element != null)
                    break;
            }
        }
        if (element == null) {
            try {
                element = Class.forName(defaultClass).getConstructor(com.ibm.CORBA.iiop.ORB.class)
                    .newInstance(orb);
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "loadElement:97", e);
                throw new INITIALIZE("Cannot create " + defaultClass + ": " + e, 1229124128,
                                     CompletionStatus.COMPLETED_NO);
            }
        }
        synchronized (this) {
            elements.put(iface.getName(), element);
        }
    }

    private Class loadClass(String name)
    {
        try {
            return Util.loadClass(name, null, null);
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "loadClass:112", e);
            return null;
        }
    }

    /** Creates a plugin (by its ORB constructor or else its no-arg one) and registers it. */
    private Object instantiate(Class c)
    {
        loaded.add(c.getName());
        Object o;
        try {
            try {
                o = c.getConstructor(com.ibm.CORBA.iiop.ORB.class).newInstance(orb);
            } catch (NoSuchMethodException e) {
                o = c.getConstructor().newInstance();
                if (o instanceof Plugin)
                    ((Plugin) o).init((com.ibm.CORBA.iiop.ORB) orb);
            }
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "instantiate:131", e);
            return null;
        }
        if (o instanceof Plugin) {
            synchronized (this) {
                plugins.add((Plugin) o);
            }
        }
        return o;
    }

    /**
     * Returns the element (ThreadPool, ReaderPool, Transport) registered under the name of its
     * interface, or null.
     */
    public synchronized Object getElement(String key)
    {
        return elements.get(key);
    }

    /**
     * Returns the first plugin that is a <code>key</code> (a class or interface name), or null.
     */
    public synchronized Plugin getPlugin(String key)
    {
        for (Plugin p : plugins)
            if (typeNames(p.getClass()).contains(key))
                return p;
        return null;
    }

    /**
     * Returns the plugins that are a class or interface whose name starts with <code>prefix</code>.
     */
    public synchronized Plugin[] getPlugins(String prefix)
    {
        List<Plugin> found = new ArrayList<>();
        for (Plugin p : plugins)
            for (String n : typeNames(p.getClass()))
                if (n.startsWith(prefix)) {
                    found.add(p);
                    break;
                }
        return found.toArray(new Plugin[0]);
    }

    /**
     * Returns all plugins, in the order they were loaded.
     */
    public synchronized Plugin[] getPlugins()
    {
        return plugins.toArray(new Plugin[0]);
    }

    /** The names of a class, its superclasses and all their interfaces. */
    private static Set<String> typeNames(Class c)
    {
        Set<String> names = new LinkedHashSet<>();
        for (; c != null; c = c.getSuperclass()) {
            names.add(c.getName());
            addInterfaces(c, names);
        }
        return names;
    }

    private static void addInterfaces(Class c, Set<String> names)
    {
        for (Class i : c.getInterfaces())
            if (names.add(i.getName()))
                addInterfaces(i, names);
    }
}
