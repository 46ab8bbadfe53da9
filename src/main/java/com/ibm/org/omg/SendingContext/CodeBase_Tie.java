/*
 * Serves remote CodeBase calls on an FVDCodeBaseImpl by operation name. _invoke hands the target
 * this tie's ORB, reads the arguments with the helper for their IDL type, and calls the matching
 * target method. Only after the call returns does it ask the response handler for a reply stream
 * and write the result into it. An unknown name raises BAD_OPERATION.
 */
package com.ibm.org.omg.SendingContext;

import com.ibm.rmi.io.FVDCodeBaseImpl;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.RepositoryHelper;
import org.omg.CORBA.RepositoryIdHelper;
import org.omg.CORBA.RepositoryIdSeqHelper;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.SendingContext.CodeBasePackage.URLHelper;
import org.omg.SendingContext.CodeBasePackage.URLSeqHelper;
import org.omg.SendingContext.CodeBasePackage.ValueDescSeqHelper;

/** The tie that serves the SendingContext CodeBase operations of an FVDCodeBaseImpl. */
public class CodeBase_Tie extends ObjectImpl implements InvokeHandler {
    /**
     * The CodeBase id comes first; the RunTime id follows because CodeBase extends RunTime.
     */
    private static final String[] IDS = {"IDL:omg.org/SendingContext/CodeBase:1.0",
                                         "IDL:omg.org/SendingContext/RunTime:1.0"};
    private final FVDCodeBaseImpl target;

    /** Makes the tie of a CodeBase implementation. */
    public CodeBase_Tie(FVDCodeBaseImpl target) {
        this.target = target;
    }

    /** Returns the CodeBase and RunTime repository ids. */
    public String[] _ids() {
        // Returns a clone, so changes a caller makes to the array leave the shared IDS unchanged.
        return IDS.clone();
    }

    /** Reads the arguments of a CodeBase operation, calls it and writes its result. */
    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        // Runs before each operation, so the target always works with the ORB this tie is
        // connected to.
        target.setORB(_orb());
        OutputStream out;
        switch (op) {
            case "get_ir":
                // get_ir takes no arguments, so nothing is read from in.
                out = rh.createReply();
                RepositoryHelper.write(out, target.get_ir());
                return out;
            case "implementation":
            case "implementationx":
                // Both names take one repository id and return one URL string.
                String url = target.implementation(RepositoryIdHelper.read(in));
                // The reply is created after the target returns, so an exception from the target
                // propagates before any reply stream exists.
                out = rh.createReply();
                URLHelper.write(out, url);
                return out;
            case "implementations":
                String[] urls = target.implementations(RepositoryIdSeqHelper.read(in));
                out = rh.createReply();
                URLSeqHelper.write(out, urls);
                return out;
            case "meta":
                FullValueDescription fvd = target.meta(RepositoryIdHelper.read(in));
                out = rh.createReply();
                FullValueDescriptionHelper.write(out, fvd);
                return out;
            case "metas":
                FullValueDescription[] fvds = target.metas(RepositoryIdSeqHelper.read(in));
                out = rh.createReply();
                ValueDescSeqHelper.write(out, fvds);
                return out;
            case "bases":
                String[] bases = target.bases(RepositoryIdHelper.read(in));
                out = rh.createReply();
                RepositoryIdSeqHelper.write(out, bases);
                return out;
            default:
                // The unknown operation name becomes the message; COMPLETED_NO because no target
                // method ran.
                throw new BAD_OPERATION(op, 1229124123, CompletionStatus.COMPLETED_NO);
        }
    }
}
