package com.ibm.rmi.corba;

/** Keeps TypeCodes by repository id, so that recursive TypeCodes find the type that encloses them. */
public interface TypeCodeFactory {
}
