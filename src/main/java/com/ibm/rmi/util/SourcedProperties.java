package com.ibm.rmi.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Properties that record where each value came from (a file, the system properties, ORB.init,
 * the command line, a default).
 */
public class SourcedProperties extends Properties
{
    /**
     * Maps each key to its source; guarded by this, like the Properties methods.
     */
    private final Map<Object, String> sources = new HashMap<>();
    private String defaultSource;
    private String latestSource;

    /** Creates empty properties. */
    public SourcedProperties()
    {
    }

    /** Creates a copy of <code>props</code>, every value with the source <code>source</code>. */
    public SourcedProperties(Properties props, String source)
    {
        // Properties.setProperty goes through put, so the default source is recorded for each
        // copied value. It is reset afterwards so later puts record none.
        defaultSource = source;
        // stringPropertyNames includes props' own defaults and only entries whose key and value
        // are Strings.
        for (String name : props.stringPropertyNames())
            setProperty(name, props.getProperty(name));
        defaultSource = null;
    }

    /** Sets the source recorded for the values put from now on (null: none). */
    public void setDefaultSource(String source)
    {
        defaultSource = source;
    }

    /** Returns the source of the value of <code>key</code>, or null. */
    public synchronized String getSource(String key)
    {
        return sources.get(key);
    }

    /** Returns the source of the value set last, or null. */
    public synchronized String getLatestSource()
    {
        return latestSource;
    }

    /** Sets a value and its source. */
    public synchronized Object setProperty(String key, String value, String source)
    {
        // super.put bypasses this class's put, so the explicit source, even null, replaces the
        // default source.
        Object old = super.put(key, value);
        sources.put(key, source);
        latestSource = source;
        return old;
    }

    /** Puts a value with the default source, if one is set. */
    public synchronized Object put(Object key, Object value)
    {
        Object old = super.put(key, value);
        // With no default source, the key keeps whatever source it had before and latestSource is
        // unchanged.
        if (defaultSource != null) {
            sources.put(key, defaultSource);
            latestSource = defaultSource;
        }
        return old;
    }
}
