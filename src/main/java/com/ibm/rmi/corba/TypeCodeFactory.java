package com.ibm.rmi.corba;

/** Keeps TypeCodes by repository id, so that recursive TypeCodes find the type that encloses them. */
public interface TypeCodeFactory {

    /** Registers a TypeCode under its repository id. */
    void setTypeCode(String id, TypeCodeImpl typecode);

    /** Returns the TypeCode registered under a repository id, or null. */
    TypeCodeImpl getTypeCode(String id);
}
