package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.rmi.corba.INSRegistry;
import com.ibm.rmi.corba.TransientObjectManager;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The server subcontracts of an ORB, by the subcontract id written into system object keys.
 * Keys not of the system form (corbaloc keys) go to the INS registry, when there is one.
 */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {

    private final com.ibm.CORBA.iiop.ORB orb;
    /**
     * Guarded by this registry's lock through the synchronized methods.
     */
    private final Map<Integer, ServerSubcontract> subcontracts = new HashMap<Integer, ServerSubcontract>();
    private INSRegistry insRegistry;

    /** Creates the registry of the ORB. */
    public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /** Registers subcontract 0 (transient servants) and 1 (found through the ObjectResolver). */
    public void registerDefaultSubcontracts() {
        register(0, new ServerDelegate());
        // Same as subcontract 0 except for its object manager, which falls back to the
        // ObjectResolver.
        register(1, new ServerDelegate() {
            /** Uses the resolver. */
            protected void setObjectManager() {
                objectManager = new ResolverObjectManager(this);
            }
        });
    }

    /** Binds a server delegate to the ORB under the id and registers it. */
    public void register(int id, ServerDelegate sd) {
        // Id and ORB are set before registering, so a delegate is complete once it can be looked
        // up.
        sd.setId(id);
        sd.setOrb(orb);
        registerServerSubcontract(id, sd);
    }

    /** Registers sc. */
    public synchronized void registerServerSubcontract(int id, ServerSubcontract sc) {
        // A later registration under the same id replaces the earlier one.
        subcontracts.put(id, sc);
    }

    /** The subcontract. */
    public synchronized ServerSubcontract getServerSubcontract(int id) {
        return subcontracts.get(id);
    }

    /** The key's subcontract. */
    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        if (key.isSystemKey()) {
            return getServerSubcontract(key.getSubcontractId());
        }
        // Null when no INS registry has been set.
        return insRegistry;
    }

    /** Sets the registry that serves corbaloc keys. */
    public void setINSRegistry(INSRegistry registry) {
        insRegistry = registry;
    }

    /**
     * Servants registered without a key are kept in memory; any other key is given to the
     * ORB's ObjectResolver, and the object it returns is exported under that key if it was not.
     */
    private final class ResolverObjectManager extends TransientObjectManager {
        private final ServerDelegate server;

        ResolverObjectManager(ServerDelegate server) {
            this.server = server;
        }

        /** Asks the resolver on a miss. */
        public Object lookupServant(UserKey key) {
            // In-memory servants come first. Without a resolver, a miss returns null.
            Object servant = super.lookupServant(key);
            ObjectResolver resolver = orb.getObjectResolver();
            if (servant != null || resolver == null) {
                return servant;
            }
            org.omg.CORBA.Object obj = resolver.resolve(key.getBytes());
            if (obj != null) {
                boolean exported;
                try {
                    // An object whose delegate is a ClientSubcontract counts as already exported
                    // and is not exported again.
                    exported = ((ObjectImpl) obj)._get_delegate() instanceof com.ibm.rmi.corba.ClientSubcontract;
                } catch (BAD_OPERATION e) {
                    com.ibm.CORBA.ras.ORBRas.orbTrcLogger.exception(4104L, this, "lookupServant:1", e);
                    exported = false;
                }
                if (!exported) {
                    // Exported under the requested key, with the transport manager's server
                    // profile as template.
                    server.createObjref(key, obj, orb.getTransportManager().getServerIIOPProfile());
                }
            }
            // The resolved object is returned whether or not it had to be exported.
            return obj;
        }
    }
}
