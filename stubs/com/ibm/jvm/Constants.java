/*
 * Stand-in for the vendor JVM's com.ibm.jvm.Constants, which this JVM does not have.
 * Only the member the ORB reads is here.
 */
package com.ibm.jvm;

/**
 * Constants of the vendor JVM.
 */
public class Constants {

    /** File name of the ORB properties file in java.home/lib and user.home. */
    public static String orb_properties = "orb.properties";
}
