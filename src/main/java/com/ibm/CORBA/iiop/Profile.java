package com.ibm.CORBA.iiop;

/**
 * An IIOP profile: where an object is reached and under which key.
 */
public interface Profile {

    /** @return the object key, or null in a template profile */
    ObjectKey getObjectKeyObject();

    /** @return the host name or address */
    String getHost();

    /** @return the TCP port */
    int getPort();

    /** @return the minor version of IIOP/GIOP (the major is 1) */
    int getGIOPMinor();

    /** @return the TAG_CODE_SETS component, or null when the profile has none */
    CodeSetComponentInfo getCodeSetComponentInfo();
}
