package com.ibm.jtc.orb.map;

/** A factory that maps an argument to an object, which it may reuse for equal arguments. */
public interface MappingFactory {
}
