package com.ibm.CORBA.iiop;

/**
 * The native char and wchar code sets (and conversion sets) of the TAG_CODE_SETS component.
 */
public interface CodeSetComponentInfo {

    /** @return the native char code set */
    int getCharCodeSet();

    /** @return the native wchar code set */
    int getWCharCodeSet();

    /** @return the char conversion code sets */
    int[] getCharConversionSets();

    /** @return the wchar conversion code sets */
    int[] getWCharConversionSets();
}
