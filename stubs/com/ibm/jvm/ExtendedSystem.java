/*
 * Stand-in for the vendor JVM's com.ibm.jvm.ExtendedSystem, which this JVM does not have.
 * Only the members the ORB calls are here.
 */
package com.ibm.jvm;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Extended system services of the vendor JVM.
 */
public class ExtendedSystem {

    /**
     * Tells whether this JVM is a resettable one; this JVM is not.
     *
     * @return false
     */
    public static boolean isResettableJVM() {
        return false;
    }

    /**
     * Sorts the array with the comparator.
     *
     * @param array the array to sort
     * @param comparator the order
     */
    public static void sortArray(Object[] array, Comparator comparator) {
        Arrays.sort(array, comparator);
    }
}
