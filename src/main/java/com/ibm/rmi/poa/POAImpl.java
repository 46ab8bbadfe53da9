package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.UserKeyImpl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Policy;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAPackage.*;

/**
 * The portable object adapter. A POA keeps its active objects (servants by object id) and its
 * child POAs; its references carry, as the user key of server subcontract
 * {@link #SUBCONTRACT_ID}, the POA's adapter id followed by the object id. The
 * adapter id is the UTF-8 form of path + "/" + serial + "/": path holds the names from the root
 * POA, each after its length and ":"; serial is a number when TRANSIENT, else empty.
 */
public class POAImpl extends org.omg.CORBA.LocalObject implements POA {

    // Indexes of the policies in policy[] (policy type - THREAD_POLICY_ID).
    private static final int THREAD = 0, LIFESPAN = 1, UNIQUENESS = 2, ASSIGNMENT = 3,
        IMPLICIT = 4, RETENTION = 5, PROCESSING = 6;

    /** The subcontract id in the object keys of POA references. */
    static final int SUBCONTRACT_ID = 2;

    /**
     * Shared by every POA in the JVM. A TRANSIENT POA re-created under the same path gets a new
     * serial, so references to the old one match no adapter id.
     */
    private static final AtomicLong SERIALS = new AtomicLong();

    final com.ibm.rmi.iiop.ORB orb;
    private final String name;
    private final POAImpl parent;
    private final POAImpl root;
    private final POAManagerImpl manager;
    private final int[] policy;
    private final String path;
    private final byte[] adapterId;
    private final Semaphore single;
    private final Map<String, POAImpl> children = new HashMap<String, POAImpl>();
    private final Map<ByteBuffer, POATie> active = new HashMap<ByteBuffer, POATie>();
    private final Map<Servant, POATie> servants = new IdentityHashMap<Servant, POATie>();
    private long lastId;
    private AdapterActivator activator;
    private boolean destroyed;

    // Root POA only: the delegate of this ORB's servants and the server subcontract (made on
    // first need, so that creating the root POA opens nothing).
    private final ServantDelegate servantDelegate;
    private ServerDelegate server;

    private POAImpl(com.ibm.rmi.iiop.ORB orb, String name, POAImpl parent, POAManagerImpl manager,
                    int[] policy) {
        this.orb = orb;
        this.name = name;
        this.parent = parent;
        this.root = parent == null ? this : parent.root;
        this.manager = manager;
        this.policy = policy;
        // Only SINGLE_THREAD_MODEL POAs get a semaphore; enter and exit skip it when null.
        this.single = policy[THREAD] == ThreadPolicyValue._SINGLE_THREAD_MODEL ? new Semaphore(1) : null;
        // Only the root holds a delegate. The servants of every POA get the root's delegate; see
        // activate.
        this.servantDelegate = parent == null ? new ServantDelegate(this) : null;
        // Example: child "ab" of child "a" of the root has path "1:a2:ab"; the root's path is
        // empty.
        this.path = parent == null ? "" : parent.path + name.length() + ":" + name;
        boolean isTransient = policy[LIFESPAN] == LifespanPolicyValue._TRANSIENT;
        String serial = isTransient ? String.valueOf(SERIALS.incrementAndGet()) : "";
        // Example: a root with serial 1 has adapter id "/1/". A PERSISTENT child "a" has "1:a//",
        // with an empty serial, so it keeps its id across runs.
        this.adapterId = (path + "/" + serial + "/").getBytes(StandardCharsets.UTF_8);
    }

    /** Creates the root POA of an ORB (IMPLICIT_ACTIVATION, otherwise the default policies). */
    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) {
        // Indexed as policy[]: 1 at ASSIGNMENT is SYSTEM_ID and 0 at IMPLICIT is
        // IMPLICIT_ACTIVATION; the other zeros are the defaults listed at create_POA.
        return new POAImpl(orb, "RootPOA", null, new POAManagerImpl(), new int[] { 0, 0, 0, 1, 0, 0, 0 });
    }

    /** Gives a servant the delegate of the ORB's POAs (ORB.set_delegate); BAD_INV_ORDER without RootPOA. */
    public static void setDelegate(org.omg.CORBA.ORB orb, Object servant) {
        try {
            ((Servant) servant)._set_delegate(
                ((POAImpl) orb.resolve_initial_references("RootPOA")).servantDelegate);
        } catch (InvalidName e) {
            ORBRas.orbTrcLogger.exception(4104L, POAImpl.class, "setDelegate:1", e);
            // Thrown when no RootPOA is registered with the ORB.
            throw new BAD_INV_ORDER("no RootPOA", 0x4942FE08, CompletionStatus.COMPLETED_NO);
        }
    }

    private boolean unique() {
        return policy[UNIQUENESS] == IdUniquenessPolicyValue._UNIQUE_ID;
    }

    private boolean systemId() {
        return policy[ASSIGNMENT] == IdAssignmentPolicyValue._SYSTEM_ID;
    }

    private void requireRetain() throws WrongPolicy {
        if (policy[RETENTION] != ServantRetentionPolicyValue._RETAIN) {
            throw new WrongPolicy();
        }
    }

    /**
     * Creates a child POA. Policies not given take their defaults (ORB_CTRL_MODEL, TRANSIENT,
     * UNIQUE_ID, SYSTEM_ID, NO_IMPLICIT_ACTIVATION, RETAIN, USE_ACTIVE_OBJECT_MAP_ONLY); a null
     * manager means a new one. AdapterAlreadyExists if this POA has a child of that name;
     * InvalidPolicy (its index) for a policy not of this ORB, given twice, or in conflict.
     */
    public POA create_POA(String adapterName, POAManager mgr, Policy[] policies)
        throws AdapterAlreadyExists, InvalidPolicy {
        // Defaults by index; 1 at ASSIGNMENT is SYSTEM_ID and 1 at IMPLICIT is
        // NO_IMPLICIT_ACTIVATION.
        int[] v = { 0, 0, 0, 1, 1, 0, 0 };
        // Position in policies[] of each type given, or -1 while the type keeps its default.
        int[] at = new int[Policies.COUNT];
        Arrays.fill(at, -1);
        for (int i = 0; i < policies.length; i++) {
            int t = policies[i].policy_type() - Policies.FIRST;
            // A second policy of one type is reported at its own index, the first having set
            // at[t].
            if (!(policies[i] instanceof Policies.Base) || t < 0 || t >= Policies.COUNT || at[t] >= 0) {
                throw new InvalidPolicy((short) i);
            }
            at[t] = i;
            v[t] = ((Policies.Base) policies[i]).value;
        }
        // The defaults break no rule, so a conflict always involves a given policy, and Math.max
        // in require never reports -1.
        require(v, at, IMPLICIT, ImplicitActivationPolicyValue._IMPLICIT_ACTIVATION,
            ASSIGNMENT, IdAssignmentPolicyValue._SYSTEM_ID);
        require(v, at, IMPLICIT, ImplicitActivationPolicyValue._IMPLICIT_ACTIVATION,
            RETENTION, ServantRetentionPolicyValue._RETAIN);
        require(v, at, PROCESSING, RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY,
            RETENTION, ServantRetentionPolicyValue._RETAIN);
        require(v, at, PROCESSING, RequestProcessingPolicyValue._USE_DEFAULT_SERVANT,
            UNIQUENESS, IdUniquenessPolicyValue._MULTIPLE_ID);
        // Check and insert under one lock, so two threads cannot both create a child of the same
        // name.
        synchronized (this) {
            if (children.containsKey(adapterName)) {
                throw new AdapterAlreadyExists();
            }
            POAImpl child = new POAImpl(orb, adapterName, this,
                mgr == null ? new POAManagerImpl() : (POAManagerImpl) mgr, v);
            children.put(adapterName, child);
            return child;
        }
    }

    /** Policy a with value va needs policy b to have value vb. */
    private static void require(int[] v, int[] at, int a, int va, int b, int vb) throws InvalidPolicy {
        if (v[a] == va && v[b] != vb) {
            throw new InvalidPolicy((short) Math.max(at[a], at[b]));
        }
    }

    /** The child of that name (AdapterNonExistent if none); if activateIt, the adapter activator may make it. */
    public POA find_POA(String adapterName, boolean activateIt) throws AdapterNonExistent {
        POAImpl c = child(adapterName);
        AdapterActivator a = the_activator();
        // The activator only answers whether it made the child, so the child is looked up again.
        // It runs without this POA's lock held.
        if (c == null && activateIt && a != null && a.unknown_adapter(this, adapterName)) {
            c = child(adapterName);
        }
        if (c == null) {
            throw new AdapterNonExistent();
        }
        return c;
    }

    private synchronized POAImpl child(String adapterName) {
        return children.get(adapterName);
    }

    /** Destroys the children, then this POA: its objects can no longer be reached. */
    public void destroy(boolean etherealize, boolean waitForCompletion) {
        POAImpl[] kids;
        synchronized (this) {
            // Set first under the lock, so a repeated or concurrent destroy returns at once and
            // activate refuses new objects.
            if (destroyed) {
                return;
            }
            destroyed = true;
            // Copied because each child removes itself from this map while it is destroyed.
            kids = children.values().toArray(new POAImpl[0]);
        }
        for (POAImpl k : kids) {
            k.destroy(etherealize, waitForCompletion);
        }
        synchronized (this) {
            active.clear();
            servants.clear();
        }
        if (parent != null) {
            synchronized (parent) {
                parent.children.remove(name, this);
            }
        }
    }

    /** The name of this POA. */
    public String the_name() {
        return name;
    }

    /** The parent POA (null for the root POA). */
    public POA the_parent() {
        return parent;
    }

    /** The child POAs. */
    public synchronized POA[] the_children() {
        return children.values().toArray(new POA[0]);
    }

    /** The POA manager. */
    public POAManager the_POAManager() {
        return manager;
    }

    /** The adapter activator (null if none). */
    public synchronized AdapterActivator the_activator() {
        return activator;
    }

    /** Sets the adapter activator. */
    public synchronized void the_activator(AdapterActivator a) {
        activator = a;
    }

    /** The adapter id: the prefix of the user keys of this POA's references. */
    public byte[] id() {
        return adapterId.clone();
    }

    /** A thread policy. */
    public ThreadPolicy create_thread_policy(ThreadPolicyValue v) {
        return new Policies.Thread(v);
    }

    /** A lifespan policy. */
    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue v) {
        return new Policies.Lifespan(v);
    }

    /** An id uniqueness policy. */
    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue v) {
        return new Policies.IdUniqueness(v);
    }

    /** An id assignment policy. */
    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue v) {
        return new Policies.IdAssignment(v);
    }

    /** An implicit activation policy. */
    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue v) {
        return new Policies.ImplicitActivation(v);
    }

    /** A servant retention policy. */
    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue v) {
        return new Policies.ServantRetention(v);
    }

    /** A request processing policy. */
    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue v) {
        return new Policies.RequestProcessing(v);
    }

    /** Not served: WrongPolicy without USE_SERVANT_MANAGER, else NO_IMPLEMENT. */
    public ServantManager get_servant_manager() throws WrongPolicy {
        return (ServantManager) notImplemented(RequestProcessingPolicyValue._USE_SERVANT_MANAGER, "get_servant_manager");
    }

    /** Not served: WrongPolicy without USE_SERVANT_MANAGER, else NO_IMPLEMENT. */
    public void set_servant_manager(ServantManager m) throws WrongPolicy {
        notImplemented(RequestProcessingPolicyValue._USE_SERVANT_MANAGER, "set_servant_manager");
    }

    /** Not served: WrongPolicy without USE_DEFAULT_SERVANT, else NO_IMPLEMENT. */
    public Servant get_servant() throws NoServant, WrongPolicy {
        return (Servant) notImplemented(RequestProcessingPolicyValue._USE_DEFAULT_SERVANT, "get_servant");
    }

    /** Not served: WrongPolicy without USE_DEFAULT_SERVANT, else NO_IMPLEMENT. */
    public void set_servant(Servant s) throws WrongPolicy {
        notImplemented(RequestProcessingPolicyValue._USE_DEFAULT_SERVANT, "set_servant");
    }

    private Object notImplemented(int processing, String op) throws WrongPolicy {
        if (policy[PROCESSING] != processing) {
            throw new WrongPolicy();
        }
        throw new NO_IMPLEMENT(op + " not implemented", 0x4942FE09, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Activates a servant under a new object id: WrongPolicy without SYSTEM_ID and RETAIN,
     * ServantAlreadyActive if UNIQUE_ID and the servant is active.
     */
    public byte[] activate_object(Servant s) throws ServantAlreadyActive, WrongPolicy {
        requireRetain();
        if (!systemId()) {
            throw new WrongPolicy();
        }
        synchronized (this) {
            if (unique() && servants.containsKey(s)) {
                throw new ServantAlreadyActive();
            }
            // The stored id is cloned out because ByteBuffer.wrap shares it as the active-map key,
            // whose hash depends on its content.
            return activate(newId(), s).id.clone();
        }
    }

    /**
     * Activates a servant under the given object id: WrongPolicy without RETAIN, ObjectAlreadyActive
     * if the id is active, ServantAlreadyActive if UNIQUE_ID and the servant is active, BAD_PARAM if
     * SYSTEM_ID and this POA did not make the id.
     */
    public void activate_object_with_id(byte[] oid, Servant s)
        throws ServantAlreadyActive, ObjectAlreadyActive, WrongPolicy {
        requireRetain();
        synchronized (this) {
            // Inside the lock because checkId reads lastId.
            checkId(oid);
            // ByteBuffer.wrap compares by content, so an equal copy of an active id is found.
            if (active.containsKey(ByteBuffer.wrap(oid))) {
                throw new ObjectAlreadyActive();
            }
            if (unique() && servants.containsKey(s)) {
                throw new ServantAlreadyActive();
            }
            // Stored as a copy, so later changes to the caller's array cannot alter the map key.
            activate(oid.clone(), s);
        }
    }

    /** Deactivates an object: later requests for it fail with OBJECT_NOT_EXIST; see {@link #activeTie}. */
    public void deactivate_object(byte[] oid) throws ObjectNotActive, WrongPolicy {
        remove(activeTie(oid));
    }

    private POATie activate(byte[] oid, Servant s) {
        // Every caller holds this POA's lock, so destroy cannot slip in between this check and the
        // map updates.
        if (destroyed) {
            throw new OBJECT_NOT_EXIST("POA " + name + " is destroyed", 0x4942FE0B,
                CompletionStatus.COMPLETED_NO);
        }
        // Every servant gets the root's delegate, whichever POA activates it.
        s._set_delegate(root.servantDelegate);
        POATie tie = new POATie(this, oid, s);
        root.server().createObjref(userKey(oid), tie,
            orb.getTransportManager().getServerIIOPProfile());
        active.put(ByteBuffer.wrap(oid), tie);
        if (unique()) {
            // Only UNIQUE_ID fills servants. Under MULTIPLE_ID one servant may hold many ids, so
            // no servant-to-tie entry is kept.
            servants.put(s, tie);
        }
        return tie;
    }

    synchronized void remove(POATie tie) {
        // Removes only while the entry is still this tie, so a stale tie cannot drop a later
        // activation under the same id.
        active.remove(ByteBuffer.wrap(tie.id), tie);
        servants.remove(tie.servant, tie);
    }

    private synchronized POATie activeObject(byte[] oid) {
        return active.get(ByteBuffer.wrap(oid));
    }

    /** The active object of an id; WrongPolicy without RETAIN, ObjectNotActive if none. */
    private POATie activeTie(byte[] oid) throws ObjectNotActive, WrongPolicy {
        requireRetain();
        POATie tie = activeObject(oid);
        if (tie == null) {
            throw new ObjectNotActive();
        }
        return tie;
    }

    private synchronized byte[] newId() {
        // An 8-byte big-endian counter. The first id is 00 00 00 00 00 00 00 01.
        return ByteBuffer.allocate(8).putLong(++lastId).array();
    }

    /** With SYSTEM_ID, only ids this POA made are allowed. */
    private synchronized void checkId(byte[] oid) {
        // Example: with SYSTEM_ID and lastId 3, id ...02 passes. Id ...05 and any id not 8 bytes
        // long (read as 0) are refused. Under USER_ID every id passes.
        long n = oid.length == 8 ? ByteBuffer.wrap(oid).getLong() : 0;
        if (systemId() && (n <= 0 || n > lastId)) {
            throw new BAD_PARAM("object id not made by this SYSTEM_ID POA", 0x4942FE0A,
                CompletionStatus.COMPLETED_NO);
        }
    }

    private UserKeyImpl userKey(byte[] oid) {
        // Example: adapter id "/1/" (3 bytes) plus an 8-byte object id gives an 11-byte user key.
        return new UserKeyImpl(ByteBuffer.allocate(adapterId.length + oid.length).put(adapterId).put(oid).array());
    }

    /** A reference for a new object id, with no servant yet (WrongPolicy without SYSTEM_ID). */
    public org.omg.CORBA.Object create_reference(String intf) throws WrongPolicy {
        if (!systemId()) {
            throw new WrongPolicy();
        }
        return makeReference(newId(), intf);
    }

    /** A reference for the given object id, with no servant yet. */
    public org.omg.CORBA.Object create_reference_with_id(byte[] oid, String intf) {
        checkId(oid);
        // Nothing is activated; requests on the reference find an object only once the id is
        // activated.
        return makeReference(oid.clone(), intf);
    }

    /**
     * The object id of a servant: that of the current request if it is on this servant, else
     * its id if active (UNIQUE_ID), else that of an implicit activation; WrongPolicy without
     * RETAIN and either UNIQUE_ID or IMPLICIT_ACTIVATION, ServantNotActive if none applies.
     */
    public byte[] servant_to_id(Servant s) throws ServantNotActive, WrongPolicy {
        return tieFor(s).id.clone();
    }

    /** The reference of a servant; the rules of {@link #servant_to_id}. */
    public org.omg.CORBA.Object servant_to_reference(Servant s) throws ServantNotActive, WrongPolicy {
        return tieFor(s).reference();
    }

    private POATie tieFor(Servant s) throws ServantNotActive, WrongPolicy {
        POATie call = POACurrent.current();
        // Checked before any policy test, so during a request on this servant this works whatever
        // the retention and uniqueness policies.
        if (call != null && call.poa == this && call.servant == s) {
            return call;
        }
        boolean implicit = policy[IMPLICIT] == ImplicitActivationPolicyValue._IMPLICIT_ACTIVATION;
        requireRetain();
        if (!unique() && !implicit) {
            throw new WrongPolicy();
        }
        synchronized (this) {
            // Under MULTIPLE_ID the servant map stays empty. IMPLICIT_ACTIVATION then activates
            // the servant again under a new id on every call.
            POATie tie = unique() ? servants.get(s) : null;
            if (tie != null) {
                return tie;
            }
            if (!implicit) {
                throw new ServantNotActive();
            }
            return activate(newId(), s);
        }
    }

    /** The servant active for a reference of this POA (WrongAdapter if it is not of this POA). */
    public Servant reference_to_servant(org.omg.CORBA.Object ref)
        throws ObjectNotActive, WrongPolicy, WrongAdapter {
        return activeTie(reference_to_id(ref)).servant;
    }

    /** The object id of a reference of this POA; WrongAdapter if it is not of this POA. */
    public byte[] reference_to_id(org.omg.CORBA.Object ref) throws WrongAdapter, WrongPolicy {
        ObjectKey okey = orb.objectToIOR(ref).getProfile().getObjectKeyObject();
        // A key of another subcontract, or of another POA (objectId returns null), gives
        // WrongAdapter.
        byte[] oid = okey.isSystemKey() && okey.getSubcontractId() == SUBCONTRACT_ID
            ? objectId(okey.getUserKeyObject().getBytes()) : null;
        if (oid == null) {
            throw new WrongAdapter();
        }
        return oid;
    }

    /** The servant active under an object id; see {@link #activeTie}. */
    public Servant id_to_servant(byte[] oid) throws ObjectNotActive, WrongPolicy {
        return activeTie(oid).servant;
    }

    /** The reference of an active object id; see {@link #activeTie}. */
    public org.omg.CORBA.Object id_to_reference(byte[] oid) throws ObjectNotActive, WrongPolicy {
        return activeTie(oid).reference();
    }

    /** A reference (to be resolved through this ORB's listener) for an object id of this POA. */
    org.omg.CORBA.Object makeReference(byte[] oid, String typeId) {
        // Always the root's server, so all POAs of the ORB share one subcontract registration.
        ObjectKey okey = root.server().constructSystemKey(userKey(oid));
        return orb.IORToObject(new com.ibm.rmi.IOR((com.ibm.CORBA.iiop.ORB) orb, typeId,
            orb.getTransportManager().getServerIIOPProfile(), okey, null));
    }

    /**
     * The server subcontract of this ORB's POAs, registered on first need: the ServerDelegate
     * with the POA object manager.
     */
    private synchronized ServerDelegate server() {
        if (server == null) {
            // Made and registered at most once, under this POA's lock.
            server = new ServerDelegate() {
                /** Uses the POA manager. */
                protected void setObjectManager() {
                    // This is always the root, since server() is only called as root.server(), so
                    // every lookup starts at the root.
                    objectManager = new POAObjectManager(POAImpl.this);
                }
            };
            ((com.ibm.rmi.SubcontractRegistry) orb.getSubcontractRegistry()).register(SUBCONTRACT_ID, server);
        }
        return server;
    }

    /**
     * The active object a user key names, searched in this POA and its descendants, or null.
     * No adapter id is a prefix of another (the names are length-prefixed and the id ends with
     * "/"), so the first POA whose id starts the key is the one.
     */
    POATie lookup(byte[] key) {
        // This POA is tried before its children; its id being no prefix of another makes the order
        // irrelevant to the result.
        byte[] oid = objectId(key);
        if (oid != null) {
            return activeObject(oid);
        }
        // the_children copies under the lock, so each child is searched without this POA's lock
        // held.
        for (POA c : the_children()) {
            POATie tie = ((POAImpl) c).lookup(key);
            if (tie != null) {
                return tie;
            }
        }
        return null;
    }

    /** The object id in a user key of this POA, or null if the key is not of this POA. */
    private byte[] objectId(byte[] key) {
        // A key shorter than the adapter id is not of this POA. A key exactly as long gives an
        // empty object id.
        return key.length >= adapterId.length && Arrays.equals(key, 0, adapterId.length, adapterId, 0, adapterId.length)
            ? Arrays.copyOfRange(key, adapterId.length, key.length) : null;
    }

    /** Admits a request (POA manager state, SINGLE_THREAD_MODEL). */
    void enter() {
        // The manager counts the request before it waits on the semaphore, so wait_for_completion
        // also waits for requests queued here.
        manager.enter();
        if (single != null) {
            single.acquireUninterruptibly();
        }
    }

    /** Ends a request admitted by {@link #enter}. */
    void exit() {
        // Releases in the reverse order of enter.
        if (single != null) {
            single.release();
        }
        manager.exit();
    }
}
