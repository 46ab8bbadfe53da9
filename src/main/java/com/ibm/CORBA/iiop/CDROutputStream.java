package com.ibm.CORBA.iiop;

/** A CDR output stream of the ORB (the code is in com.ibm.rmi.iiop.CDROutputStream). */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {

    /** Writes the byte order octet that starts an encapsulation. */
    public abstract void putEndian();

    /** Returns a copy of the bytes written so far. */
    public abstract byte[] toByteArray();

    /** Gives the buffer back to the pool it came from; the stream is not used afterwards. */
    public abstract void releaseBuffer();
}
