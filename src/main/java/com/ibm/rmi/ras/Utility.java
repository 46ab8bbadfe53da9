package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.ORBRas;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Looks up the ORB's messages in the bundle com.ibm.rmi.ras.messages. */
public class Utility
{
    /**
     * Loaded lazily on first use, guarded by the method's lock.
     */
    private static ResourceBundle bundle;

    /** Returns the message for <code>key</code>, or the key itself if the bundle lacks it. */
    public static synchronized String getMessage(String key)
    {
        try {
            if (bundle == null)
                bundle = ResourceBundle.getBundle("com.ibm.rmi.ras.messages");
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.ras.Utility", "getMessage", e);
            return key;
        }
    }
}
