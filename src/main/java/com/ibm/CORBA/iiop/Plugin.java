package com.ibm.CORBA.iiop;

/**
 * A plugin of the ORB. The ORB loads the plugins named by com.ibm.CORBA.ORBPluginClass.&lt;class&gt;
 * (public no-arg constructor) and finds them by the name of an interface they implement or by
 * their class name.
 */
public interface Plugin
{
    /** Gives the plugin its ORB; called once, when the plugin is loaded. */
    default void init(ORB orb)
    {
    }
}
