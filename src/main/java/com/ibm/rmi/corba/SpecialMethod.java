package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.iiop.ServerRequestImpl;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * The operations reserved by CORBA (names starting with an underscore) that the ORB answers
 * for any servant: _is_a, _non_existent, _repository_id; _interface, _get_interface_def and
 * _get_component raise NO_IMPLEMENT.
 */
public abstract class SpecialMethod {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map methods = new HashMap();

    static {
        methods.put("_is_a", new SpecialMethod() {
            /** Answers _is_a. */
            public ServerResponse invoke(Object servant, ServerRequestImpl req) {
                // The single argument of _is_a is the repository id being asked about.
                return answer(req, isA(servant, req.read_string()));
            }
        });
        SpecialMethod nonExistent = new SpecialMethod() {
            /** Answers false. */
            public ServerResponse invoke(Object servant, ServerRequestImpl req) {
                // The servant was found, so the object exists.
                return answer(req, false);
            }
        };
        methods.put("_non_existent", nonExistent);
        // Both operation names map to the same instance and get the same answer.
        methods.put("_not_existent", nonExistent);
        methods.put("_repository_id", new SpecialMethod() {
            /** Answers the id. */
            public ServerResponse invoke(Object servant, ServerRequestImpl req) {
                ServerResponse resp = req.createResponse(null);
                ((OutputStream) resp).write_string(ids(servant)[0]);
                return resp;
            }
        });
        SpecialMethod none = new SpecialMethod() {
            /** Not implemented. */
            public ServerResponse invoke(Object servant, ServerRequestImpl req) {
                // Thrown rather than returned, so the reply is built from the exception by the
                // caller.
                throw new NO_IMPLEMENT(req.getOperationName() + " not implemented",
                                       0x4942F230, CompletionStatus.COMPLETED_NO);
            }
        };
        methods.put("_interface", none);
        methods.put("_get_interface_def", none);
        methods.put("_get_component", none);
    }

    /** Returns the special method of an operation name, or null. */
    public static SpecialMethod getSpecialMethod(String name) {
        return (SpecialMethod) methods.get(name);
    }

    /** Tells whether an operation is one the ORB answers itself. */
    public static boolean isSpecialMethod(String name) {
        return methods.containsKey(name);
    }

    /**
     * Answers the request (positioned at its arguments) for the servant.
     *
     * @param servant the target servant
     * @param req the request
     * @return the reply
     * @throws Throwable what the answer raises
     */
    public abstract ServerResponse invoke(Object servant, ServerRequestImpl req) throws Throwable;

    /**
     * Writes a boolean as the sole body of a normal reply.
     */
    private static ServerResponse answer(ServerRequestImpl req, boolean result) {
        ServerResponse resp = req.createResponse(null);
        ((OutputStream) resp).write_boolean(result);
        return resp;
    }

    static String[] ids(Object servant) {
        if (servant instanceof ObjectImpl) {
            return ((ObjectImpl) servant)._ids();
        }
        if (servant instanceof org.omg.PortableServer.Servant) {
            org.omg.PortableServer.Servant s = (org.omg.PortableServer.Servant) servant;
            return s._all_interfaces(s._poa(), s._object_id());
        }
        // Servants of neither kind still answer as a plain CORBA Object.
        return new String[] { "IDL:omg.org/CORBA/Object:1.0" };
    }

    static boolean isA(Object servant, String id) {
        // Every object is a CORBA Object, so this id matches even when ids() does not list it.
        return "IDL:omg.org/CORBA/Object:1.0".equals(id) || java.util.Arrays.asList(ids(servant)).contains(id);
    }
}
