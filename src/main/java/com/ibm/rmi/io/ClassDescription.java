package com.ibm.rmi.io;

/** Marks a description of a class as it is marshaled in the RMI-IIOP stream protocol. */
public interface ClassDescription {
}
