package com.ibm.rmi.pi;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.*;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;

/**
 * Makes codecs for the CDR encapsulation encoding, GIOP 1.0 to 1.2.
 */
public class CodecFactoryImpl extends LocalObject implements CodecFactory {
    private final com.ibm.rmi.corba.ORB orb;

    /** Creates the ORB's codec factory. */
    public CodecFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /** Returns a codec for the encoding; any other than CDR encapsulation 1.0-1.2 is unknown. */
    public Codec create_codec(Encoding enc) throws UnknownEncoding {
        // A null encoding is reported as UnknownEncoding, not NullPointerException.
        if (enc == null || enc.format != ENCODING_CDR_ENCAPS.value || enc.major_version != 1
                || enc.minor_version < 0 || enc.minor_version > 2)
            throw new UnknownEncoding();
        // The minor version picks the GIOP marshalling rules the codec uses. For example, CDR
        // encapsulation 1.2 gives a codec with giopMinor 2. Encoding 2.0 is unknown.
        return new CodecImpl(orb, enc.minor_version);
    }
}
