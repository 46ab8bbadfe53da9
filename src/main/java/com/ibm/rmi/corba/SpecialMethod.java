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

    private static final Map methods = new HashMap();

    static {
        methods.put("_is_a", new SpecialMethod() {
            ServerResponse answer(Object servant, ServerRequestImpl req) {
                String id = req.read_string();
                ServerResponse resp = req.createResponse(null);
                ((OutputStream) resp).write_boolean(isA(servant, id));
                return resp;
            }
        });
        SpecialMethod nonExistent = new SpecialMethod() {
            ServerResponse answer(Object servant, ServerRequestImpl req) {
                // The servant was found, so the object exists.
                ServerResponse resp = req.createResponse(null);
                ((OutputStream) resp).write_boolean(false);
                return resp;
            }
        };
        methods.put("_non_existent", nonExistent);
        methods.put("_not_existent", nonExistent);
        methods.put("_repository_id", new SpecialMethod() {
            ServerResponse answer(Object servant, ServerRequestImpl req) {
                ServerResponse resp = req.createResponse(null);
                ((OutputStream) resp).write_string(ids(servant)[0]);
                return resp;
            }
        });
        SpecialMethod none = new SpecialMethod() {
            ServerResponse answer(Object servant, ServerRequestImpl req) {
                throw new NO_IMPLEMENT(req.getOperationName() + " not implemented",
                                       0x4942F230, CompletionStatus.COMPLETED_NO);
            }
        };
        methods.put("_interface", none);
        methods.put("_get_interface_def", none);
        methods.put("_get_component", none);
    }

    /**
     * Returns the special method of an operation name.
     *
     * @param name the operation
     * @return the method, or null
     */
    public static SpecialMethod getSpecialMethod(String name) {
        return (SpecialMethod) methods.get(name);
    }

    /**
     * Tells whether an operation is one the ORB answers itself.
     *
     * @param name the operation
     * @return true for a reserved operation
     */
    public static boolean isSpecialMethod(String name) {
        return methods.containsKey(name);
    }

    /**
     * Answers the request for the servant.
     *
     * @param servant the target servant
     * @param req the request, positioned at its arguments
     * @return the reply
     * @throws Throwable what the answer raises
     */
    public ServerResponse invoke(Object servant, ServerRequestImpl req) throws Throwable {
        return answer(servant, req);
    }

    abstract ServerResponse answer(Object servant, ServerRequestImpl req);

    static String[] ids(Object servant) {
        if (servant instanceof ObjectImpl) {
            return ((ObjectImpl) servant)._ids();
        }
        if (servant instanceof org.omg.PortableServer.Servant) {
            org.omg.PortableServer.Servant s = (org.omg.PortableServer.Servant) servant;
            return s._all_interfaces(s._poa(), s._object_id());
        }
        return new String[] { "IDL:omg.org/CORBA/Object:1.0" };
    }

    static boolean isA(Object servant, String id) {
        if ("IDL:omg.org/CORBA/Object:1.0".equals(id)) {
            return true;
        }
        String[] ids = ids(servant);
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(id)) {
                return true;
            }
        }
        return false;
    }
}
