package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Carries a ForwardRequest raised by an interceptor through code that cannot throw checked
 * exceptions; the request is then answered with a location forward.
 */
public class ForwardRequestWrapper extends RuntimeException {
    /** The forward request raised. */
    public ForwardRequest forward;

    /** Wraps the forward request. */
    public ForwardRequestWrapper(ForwardRequest forward) {
        // Passing the ForwardRequest as the cause keeps it in the stack trace. The public field is
        // what callers unwrap.
        super(forward);
        this.forward = forward;
    }
}
