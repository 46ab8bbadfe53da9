package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Loads the ORB's plugins and its elements (ThreadPool, ReaderPool, Transport; a user plugin that
 * is one replaces the default). Plugins are found by the name of any class or interface they are.
 */
public class PluginRegistry
{
    private final ORB orb;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Object> elements = new HashMap<>();
    /**
     * Class name to its single instance, so a class that matches several types is created once. A
     * failed creation is cached as null and not retried.
     */
    private final Map<String, Object> loaded = new HashMap<>();

    /** Creates the registry of <code>orb</code>. */
    public PluginRegistry(ORB orb)
    {
        this.orb = orb;
    }

    /**
     * Loads the PMI plugins (the server subcontracts registered next look theirs up) and the
     * ThreadPool: a user plugin that is one, else the default.
     */
    public void loadPrereqPluginsGroupOne(List names)
    {
        loadPlugins(names, PMIPlugin.class);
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
        loadPlugins(names, Plugin.class);
    }

    private void loadPlugins(List names, Class type)
    {
        // Only general plugins are traced when they do not match; a name that is no PMIPlugin is
        // skipped silently.
        for (Object name : names)
            if (load((String) name, type) == null && type == Plugin.class)
                ORBRas.orbTrcLogger.trace(4104L, this, "loadPlugins:74", "Plugin " + name + " is not a com.ibm.CORBA.iiop.Plugin");
    }

    /** Returns the user plugin <code>name</code> if it is a <code>type</code>, created once; else null. */
    private Object load(String name, Class type)
    {
        if (!loaded.containsKey(name)) {
            Class c = loadClass(name);
            // A class of the wrong type is not cached, so a later call with a wider type can still
            // load it.
            if (c == null || !type.isAssignableFrom(c))
                return null;
            loaded.put(name, instantiate(c));
        }
        // Once cached, the instance itself is type-tested, because the first load may have asked
        // for another type.
        return type.isInstance(loaded.get(name)) ? loaded.get(name) : null;
    }

    private void loadElement(List names, Class iface, String defaultClass)
    {
        Object element = null;
        // The first listed user plugin that implements the interface wins.
        for (int i = 0; element == null && i < names.size(); i++)
            element = load((String) names.get(i), iface);
        if (element == null) {
            try {
                // The default class needs a public constructor taking com.ibm.CORBA.iiop.ORB; any
                // failure here stops ORB initialization.
                element = Class.forName(defaultClass).getConstructor(com.ibm.CORBA.iiop.ORB.class)
                    .newInstance(orb);
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "loadElement:97", e);
                throw new INITIALIZE("Cannot create " + defaultClass + ": " + e, 1229124128,
                                     CompletionStatus.COMPLETED_NO);
            }
        }
        synchronized (this) {
            // Keyed by interface name; for example, getElement("com.ibm.CORBA.iiop.ThreadPool")
            // returns the thread pool.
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
        Object o;
        try {
            try {
                // A plugin built with the ORB constructor gets no init call; only the no-arg path
                // calls init.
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
        // Only Plugins are listed, so default elements built by loadElement never appear in
        // getPlugins.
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

    /** Returns the first plugin that is a <code>key</code> (a class or interface name), or null. */
    public synchronized Plugin getPlugin(String key)
    {
        // Matches the plugin's class, superclasses and interfaces, so an interface name finds its
        // implementations.
        for (Plugin p : plugins)
            if (isA(p.getClass(), key::equals))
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
            if (isA(p.getClass(), name -> name.startsWith(prefix)))
                found.add(p);
        return found.toArray(new Plugin[0]);
    }

    /** Returns all plugins, in the order they were loaded. */
    public synchronized Plugin[] getPlugins()
    {
        return plugins.toArray(new Plugin[0]);
    }

    /** Whether the name of c, a superclass or an interface of it passes <code>test</code>. */
    private static boolean isA(Class c, Predicate<String> test)
    {
        if (c == null)
            return false;
        // Walks superclasses and interfaces depth first. For example, the prefix
        // "com.ibm.CORBA.iiop." matches every plugin, since all implement
        // com.ibm.CORBA.iiop.Plugin.
        if (test.test(c.getName()) || isA(c.getSuperclass(), test))
            return true;
        for (Class i : c.getInterfaces())
            if (isA(i, test))
                return true;
        return false;
    }
}
