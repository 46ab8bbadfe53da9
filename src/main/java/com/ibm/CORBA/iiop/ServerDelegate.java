/*
 * Dispatches incoming IIOP requests to servants held in an object manager, and builds object
 * references whose keys route back to this server. setOrb must run first: it stores the ORB, the
 * optional PMI timing server and a default TransientObjectManager. createObjref registers a
 * servant, builds a system ObjectKey and attaches a cached client delegate to the servant.
 * dispatch checks the key's server id, finds the servant, raises its request counter, runs
 * preinvoke and routes the call to a special-method, InvokeHandler or DynamicImplementation path.
 * Failures become exception or location-forward replies, and the counter is lowered again in a
 * finally block.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jtc.orb.map.MappingFactory;
import com.ibm.jtc.orb.map.Value;
import com.ibm.jtc.orb.map.WeakValue;
import com.ibm.rmi.corba.ObjectManagerInterface;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.corba.TransientObjectManager;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.POA;

/**
 * Call setOrb before locate, getServant, dispatch or createObjref, because all of them read orb or
 * objectManager.
 */
public class ServerDelegate implements ServerSubcontract {

    /**
     * Set only through setOrb, whose transient server id is stamped into every key and compared on
     * every lookup.
     */
    protected ORB orb;
    /**
     * Subcontract id written into each system key by constructSystemKey(UserKey, byte[]).
     */
    protected int id;
    /**
     * Left for subclasses to assign; setObjectManager fills it only when it is still null.
     */
    protected ObjectManagerInterface objectManager;
    
    /**
     * Null when the ORB has no PMI server, in which case servant lookups are not timed.
     */
    private PMIPlugin pmiServer;

    //
	// Cache the arguments as they are used only for a reflected method.
	//
    private static final Class[] cskArgs = new Class[] { UserKey.class };

    
    //
    // Flag to indicate if the runtime class declares constructSystemKey(UserKey)
    //
    private boolean hasNewConstructSystemKey = false;

    //
    // Cache of ClientDelegates, indexed by ObjectKeys.
    //
    private final ClientSubcontractMappingFactory clientSubcontractMappingFactory =
        new ClientSubcontractMappingFactory(this); 

    
    /**
     * getDeclaredMethod sees only methods declared by the runtime class itself, not inherited
     * ones. A plain ServerDelegate therefore sets the flag to true, while a subclass that does not
     * redeclare constructSystemKey(UserKey) leaves it false. In that case createObjref goes
     * through the byte[] overload, so the subclass's override of that overload is used.
     */
    public ServerDelegate() {
        try {
            // NoSuchMethodException or SecurityException leaves the flag at its default of false.
            hasNewConstructSystemKey =
            	(null != this.getClass().getDeclaredMethod(
            			"constructSystemKey", cskArgs));
        } catch ( Exception e ) {
        // There are several checked exceptions - treat them
        // all the same
        }
    }
    
    private void pmiInit() {
        this.pmiServer = orb.getPMIServer();
    }
    
    public final int getId() {
        return id;
    }

    public final void setId(int svrid) {
        this.id = svrid;
    }

    public final ORB getOrb() {
        return orb;
    }

    public final void setOrb(ORB orbinst ) {
        this.orb = orbinst ;
        // pmiInit reads from the ORB, so the ORB must be assigned first.
        pmiInit();
        setObjectManager();
    }

    /**
     * The null check keeps an object manager a subclass set earlier, and keeps stored servants
     * when setOrb is called again.
     */
    protected void setObjectManager() {
        if (objectManager==null) {
	        objectManager = new TransientObjectManager();
	    }
    }

    //-----------------------------   Subcontract API related methods

    public Class getClientSubcontractClass() {
		// createClientSubcontract instantiates this class reflectively, so it needs a public
		// no-argument constructor.
		return ClientDelegate.class;
	}

	/**
	 * Callers learn that the object is present from the absence of an exception; the checks match
	 * getServant but carry their own minor codes.
	 */
	public IOR locate(ObjectKey okey) {

        // Throws OBJECT_NOT_EXIST if the key belongs to another server
        // or has no servant; otherwise returns null.

        if (okey.getServerId() != orb.getTransientServerId()) {
           throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (1) for " + okey,
            0x4942FC02, CompletionStatus.COMPLETED_NO);
        }

        // getServant repeats the server-id test, which has already passed here, so only a missing
        // servant can fail at this point.
        if (getServant(okey)==null ) {
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (2) for " + okey,
            0x4942FC12, CompletionStatus.COMPLETED_NO);
        }
        return null;
    }

    public boolean isServantSupported() {
        return true;
    }


    /**
     * Returns null instead of throwing when the key was minted by another server, so callers
     * decide how to report that.
     */
    public Object getServant(ObjectKey okey) {
        if (okey.getServerId() != orb.getTransientServerId()) {
           return null;
        }
        return objectManager.lookupServant( okey.getUserKeyObject() );
    }

    /**
     * When PMI is on, the elapsed time runs from before the key checks to after a successful
     * lookup. For example, t1=1000 and t2=1003 reports 3 ms. A thrown OBJECT_NOT_EXIST skips the
     * report, so only successful lookups are timed.
     */
    private Object getServantForRequest(Request req) {
        Object servant=null;
        long t1=0, t2=0;

        if (this.pmiServer!=null) { t1 = System.currentTimeMillis(); }

        ObjectKey okey = req.getObjectKeyObject();

        int ownerSvrId = okey.getServerId();
        int orbSvrId = orb.getTransientServerId();
        if (ownerSvrId != orbSvrId) {
           if (ORBRas.isTrcLogging) {
               ORBRas.orbTrcLogger.exit(4100L, this, "getServantForRequest:347" +
                      "OBJECT_NOT_EXIST - BAD_SERVER_ID (2)", new Object[] { new Integer(ownerSvrId),
                                   new Integer(orbSvrId), okey });
           }
           throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (2) for " + okey,
            0x4942FC03, CompletionStatus.COMPLETED_NO);
        }

        servant = objectManager.lookupServant( okey.getUserKeyObject() );
        if (servant==null) {
           if (ORBRas.isTrcLogging) {
              ORBRas.orbTrcLogger.exit(4100L, this, "getServantForRequest:366" +
                      " OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (1)", okey);
           }
           throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (1) for " + okey,
               0x4942FC11, CompletionStatus.COMPLETED_NO);
        }

        if (this.pmiServer!=null) {
           t2 = System.currentTimeMillis();
           this.pmiServer.postObjectReferenceLookup(t2 - t1);
        }

        return servant;
    }

    
    /**
     * Any exception from the lookup or the invocation is turned into a reply here. The exceptions
     * are CancelRequestException, a ForwardRequestWrapper wrapped in an UnknownException, and
     * ThreadDeath, which propagate to the caller.
     */
    public ServerResponse dispatch(ServerRequest req) {
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.entry(4100L, this, "dispatch:403");
        }
        Object servant = null;
        String method=null;
        ServerResponse resp=null;
        com.ibm.rmi.corba.ClientSubcontract clSubcontract=null;
        ServantObjectImpl servantObj=null;

        ServerRequestImpl iiopReq = (ServerRequestImpl) req;
        
        try {
            ServerRequestInfoImpl reqInfo = null;
            com.ibm.rmi.pi.InterceptorManager manager =
                (com.ibm.rmi.pi.InterceptorManager)orb.getInterceptorManager();
            // reqInfo stays null without server interceptors; the helper methods re-check
            // haveServerInterceptors before using it.
            if ( manager.haveServerInterceptors() ) {
                 reqInfo = iiopReq.getServerRequestInfo();
                 manager.setThreadCurrent(reqInfo.getRequestCurrent());
                 // This runs after the thread's request current is set. Whatever it throws is
                 // handled by the catch blocks below like any other dispatch failure.
                 iiopReq.throwInterceptorException();
            }

            method = iiopReq.getOperationName();
            servant = getServantForRequest(iiopReq);

            // The servant object is obtained for every request so that its
            // request counter can be incremented here and decremented below.
            clSubcontract =
                (com.ibm.rmi.corba.ClientSubcontract)
                 ((org.omg.CORBA.portable.ObjectImpl)servant)._get_delegate();

            // A negative count means the servant takes no more requests. The throw happens before
            // servantObj is assigned, so the finally block does not decrement.
            if ( clSubcontract.incrementRequestCounter() < 0 ) {
               if (ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:440" +
                        " OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (3)", servant.getClass().getName());
               }
               throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (3) for " +
                    servant.getClass().getName() + "." + method,
                    0x4942FC13, CompletionStatus.COMPLETED_NO);
           }
            // A non-null servantObj is what tells the finally block that the increment happened
            // and must be undone.
            servantObj = clSubcontract.getServant();

            iiopReq.consumeServiceContexts () ;

            // The token preinvoke returns is handed to setPostInvoke and reaches
            // objectManager.postinvoke through doPostinvoke's arg parameter.
            Object orig = doPreinvoke(servant, method);
            // The servant is recorded here even if preinvoke returned null.
            iiopReq.setPostInvoke( this, null, servant, orig );

            // Special operations are checked first, so they never reach the servant's own _invoke
            // or invoke.
            if (SpecialMethod.isSpecialMethod(method)) {
                    resp = dispatchSpecialMethod(manager,reqInfo,method,servant,iiopReq);
            } else {
    
                // InvokeHandler also covers DynamicImplementation servants
                if (servant instanceof InvokeHandler) {
                    resp = dispatchInvokeHandler(manager,reqInfo,method,servant,iiopReq);
                } else {
                    // Any other servant type fails the DynamicImplementation cast inside
                    // dispatchDynamic; the ClassCastException lands in the Throwable catch and
                    // becomes an unknown-exception reply.
                    resp = dispatchDynamic(manager,reqInfo,method,servant,iiopReq);
                }

            }
    
        } 
        catch ( CancelRequestException cre) {
           // just pass this up ...
            throw cre;
        }
        catch ( UnknownException ue ) {

            // A wrapped CancelRequestException or ForwardRequestWrapper
            // is propagated to the caller unchanged.

            if ( ue.originalEx instanceof CancelRequestException ) {
                // The cancel is unwrapped and rethrown so the caller sees it as if it had been
                // thrown directly.
                throw (CancelRequestException) ue.originalEx;
            }
            if ( ue.originalEx instanceof ForwardRequestWrapper ) {
                throw (ForwardRequestWrapper) ue.originalEx;
            }

            // This trace is not guarded by isTrcLogging, unlike the entry and exit traces.
            ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:486",
                                        method, ue.originalEx);
            resp = iiopReq.createUnknownExceptionResponse(ue);

        }  
        catch ( ThreadDeath tde ) {
            // ThreadDeath is rethrown before the Throwable catch so that it is never turned into a
            // reply.
            throw tde;
        }
        catch ( Throwable th ) {
            ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:498",
                                        method, th);
            if ( th instanceof SystemException ) {
                // The OBJECT_NOT_EXIST errors from the lookup arrive here, so the client receives
                // them with COMPLETED_NO.
                resp = iiopReq.createSystemExceptionResponse((SystemException)th);
            } else {
	    // LocationForward support
	        if (th instanceof ForwardRequest) {
		         // The forward target is converted to an IOR so the client is told to retry at
		         // that location.
		         org.omg.CORBA.Object fwdObj = ((ForwardRequest)th).forward;
		         IOR fwdRef = orb.objectToIOR(fwdObj);
		         resp = iiopReq.createLocationForward(fwdRef);
	      } else if ( th instanceof ForwardRequestWrapper ) {
                 // The wrapper holds a ForwardRequest in its forward field, whose own forward
                 // field is the target object.
                 org.omg.CORBA.Object fwdObj = ((ForwardRequestWrapper)th).forward.forward;
                 IOR fwdRef = orb.objectToIOR(fwdObj);
                 resp = iiopReq.createLocationForward(fwdRef);
	       } else {
                // Any other checked or runtime throwable is wrapped so the client gets a CORBA
                // UNKNOWN-style reply.
                resp = iiopReq.createUnknownExceptionResponse(new UnknownException(th));
             }
            }
        }
        finally {

            // The counter is decremented only when the increment succeeded; if lookup, delegate
            // retrieval or the increment failed, servantObj stays null and nothing is decremented.
            if ( servant != null && clSubcontract != null && servantObj != null) {
                // This also runs when a cancel or forward is rethrown, so the counter stays
                // balanced on those paths.
                clSubcontract.decrementRequestCounter(servantObj);
            }
        }

        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:529");
        }
        return resp;
    }


    /**
     * Interceptors get their receive_request call with the target set before the special method
     * runs. Any exception goes back to dispatch.
     */
    private ServerResponse dispatchSpecialMethod(com.ibm.rmi.pi.InterceptorManager manager,
                      ServerRequestInfoImpl reqInfo, String method,Object servant,
                              ServerRequestImpl iiopReq) throws Throwable {

        ServerResponse resp=null;

        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.entry(4100L, this, "dispatchSpecialMethod:555",
                                              method, servant.getClass().getName()) ;
        }
        
        if ( manager.haveServerInterceptors() ) {
            reqInfo.setTarget(servant);
            manager.iterateReceiveRequest( reqInfo );
        }

        // The handler is looked up by operation name, which dispatch has already confirmed to be
        // special.
        resp = SpecialMethod.getSpecialMethod(method).invoke(servant,iiopReq);

        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.exit(4100L, this, "dispatchSpecialMethod:572");
        }
        return resp;
    }
   
    /**
     * iiopReq serves as both the input stream and the response handler. The stream returned by
     * _invoke is the reply the servant created through that handler, which is why it can be cast
     * to ServerResponse.
     */
    private ServerResponse dispatchInvokeHandler(com.ibm.rmi.pi.InterceptorManager manager,
                   ServerRequestInfoImpl reqInfo,String method,
                                  Object servant,ServerRequestImpl iiopReq) throws Throwable{

       ServerResponse resp = null;
        
       if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.entry(4100L, this, "dispatchInvokeHandler:597",
                                             method, servant.getClass().getName()) ;
       }
       
        if ( manager.haveServerInterceptors() ) {
            reqInfo.setTarget(servant);
            manager.iterateReceiveRequest( reqInfo );
        }

        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.trace(4112L, this, "dispatchInvokeHandler:611 _invoke",
                     method, servant.getClass().getName());
        }
        // Exceptions thrown by _invoke propagate to dispatch, which turns them into a reply.
        resp = (ServerResponse) ((InvokeHandler)servant)._invoke(method,iiopReq,iiopReq) ;
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.exit(4100L, this, "dispatchInvokeHandler:623");
        }
        
        return resp;
    }


    /**
     * Wraps the IIOP request in a DSI ServerRequest, lets the servant fill in the result or an
     * exception, and then builds the reply from whatever the servant set.
     */
    private ServerResponse dispatchDynamic( com.ibm.rmi.pi.InterceptorManager manager,
                   ServerRequestInfoImpl reqInfo,String method,
                               Object servant,ServerRequestImpl iiopReq) throws Exception {

        ServerResponse resp=null;
        
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.entry(4100L, this, "dispatchDynamic:648",
                                             method, servant.getClass().getName()) ;
        }
       
        com.ibm.rmi.corba.ServerRequestImpl req = new
             com.ibm.rmi.corba.ServerRequestImpl(iiopReq,orb,manager,reqInfo,servant);

        DynamicImplementation dynaimpl = (DynamicImplementation) servant;

        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.trace(4112L, this, "dispatchDynamic:663 invoke",
                     method, servant.getClass().getName());
        }
        dynaimpl.invoke(req);

        // A null Any means no exception was set: a normal reply is created and the reply
        // parameters are marshalled into it.
        Any any = req.checkResultCalled() ;

        if ( any == null ) {
             resp = iiopReq.createResponse(null);
             req.marshalReplyParams((org.omg.CORBA.portable.OutputStream) resp);
        } else {

            // A system-exception repository id is decoded back into a SystemException so it gets a
            // system-exception reply. Any other exception Any is written as-is into a
            // user-exception reply.
            if (Utility.isSystemException(any.type().id())) {
                SystemException se = Utility.readSystemException(any.create_input_stream());
                resp = iiopReq.createSystemExceptionResponse(se);
            } else {
                resp = iiopReq.createUserExceptionResponse();
                any.write_value((org.omg.CORBA.portable.OutputStream)resp);
            }
        }

        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.exit(4100L, this, "dispatchDynamic:701");
        }
        return resp;
    }

    /**
     * The user key is taken from the object key in the reference's first profile. The servant is
     * removed from the object manager before the delegate is unexported. theref must be an
     * ObjectImpl with a ClientSubcontract delegate.
     */
    public void destroyObjref(Object theref) {
        com.ibm.rmi.corba.ClientSubcontract delegate = 
            (com.ibm.rmi.corba.ClientSubcontract)((org.omg.CORBA.portable.ObjectImpl)theref)._get_delegate();
            IOR ior = delegate.marshal();
            Profile profile = ior.getProfile(0);
            ObjectKey okey = profile.getObjectKeyObject();
            objectManager.deleteServant( okey.getUserKeyObject() );
            delegate.unexport();
    }

    /**
     * With a null key the servant is stored and the manager supplies the key; a key supplied by
     * the caller is used as is and nothing is stored here. The returned reference is the servant
     * itself with a delegate installed.
     */
    public Object createObjref(UserKey key, Object p, Profile profile) {

        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.entry(4100L, this, "createObjref:757");
        }
        ObjectImpl ref;

        // The first repository id the servant reports becomes the IOR's type id.
        String repositoryId = getImplId((ObjectImpl)p);

        if ( key == null ) {
            key = objectManager.storeServant(p);
        }

        ObjectKey okey;
        if( hasNewConstructSystemKey ) {
        	// This is the route taken when the runtime class declares constructSystemKey(UserKey),
        	// as ServerDelegate itself does.
        	okey = constructSystemKey(key);
        } else {
        // Subclasses that only override the byte[] overload get their encoding here; the resulting
        // bytes are wrapped in a new ObjectKey.
        okey = new ObjectKey( constructSystemKey(key.getBytes()) );
        }

        com.ibm.rmi.IOR iorRef = new com.ibm.rmi.IOR(orb, repositoryId, profile, okey, p);

        ref = (ObjectImpl)p;
        // References that end up with an equal ObjectKey share one cached delegate while it is
        // still reachable.
        ref._set_delegate(clientSubcontractMappingFactory.get(iorRef, p));

        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.exit(4100L, this, "createObjref:791");
        }
        return ref;
    }

    /**
     * Any reflection or setOrb failure is logged and becomes OBJ_ADAPTER with COMPLETED_NO,
     * carrying the cause's message.
     */
    private com.ibm.rmi.corba.ClientSubcontract createClientSubcontract(com.ibm.rmi.IOR iiopIOR, Object p) {

        com.ibm.rmi.corba.ClientSubcontract delegate = null;
        try {
            delegate =
                (com.ibm.rmi.corba.ClientSubcontract) getClientSubcontractClass().newInstance();
            delegate.setOrb(orb, iiopIOR, p, this);
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "createClientSubContract:912",e);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (8) "+e.getMessage(),
                    0x4942FB92,
                    CompletionStatus.COMPLETED_NO);
        }

        return delegate;
    }
    

    /**
     * Every overload ends in the three-argument form with paddedKey set to null.
     */
    public ObjectKey constructSystemKey(UserKey key) {
        return constructSystemKey(key, null);
    }

    protected byte[] constructSystemKey(byte[] userKey) {
        // The raw bytes are wrapped as a UserKeyImpl, and the encoded system key is returned as
        // bytes.
        return constructSystemKey(new UserKeyImpl(userKey), null).getBytes();
    }
    
    protected ObjectKey constructSystemKey(UserKey key, byte[] paddedKey) {
        // Embeds the ORB's transient server id, which locate, getServant and getServantForRequest
        // compare against, so a key from another server instance is rejected.
        return new ObjectKey(
                ObjectKey.MAGIC,
                id,
                orb.getTransientServerId(),
                key,
                paddedKey);
    }
    
    private static String getImplId(ObjectImpl ref) {
    // Uses only the first repository id; an empty _ids array throws
    // ArrayIndexOutOfBoundsException.
    return ref._ids()[0];
    }

    protected Profile getServerIIOPProfile () {
       return orb.getTransportManager().getServerIIOPProfile();
    }

    /*
     * invoke the preinvoke entry point of the object manager
     */
    public Object doPreinvoke(Object servant, String method) {
        // Whatever token the object manager returns is passed back unchanged to postinvoke through
        // doPostinvoke.
        return objectManager.preinvoke(servant, method);
    }

    public void doPostinvoke(POA poa, ObjectKey okey, Object servant, Object arg, String method) {
        // Only arg is forwarded; poa, okey, servant and method are not used.
        objectManager.postinvoke(arg);
    }

    /**
     * <code>MappingFactory</code> caching ClientSubcontracts by ObjectKey.
     */
    private static final class ClientSubcontractMappingFactory
    implements MappingFactory {
    	
    	 /**
    	 * Name of this class
    	 */
    	private static final String CLASS = ClientSubcontractMappingFactory.class.getName();
    	/**
    	 * Owner server delegate
    	 */
    	private final ServerDelegate serverDelegate;

    	/**
    	 * Reference queue monitoring the cache by polling entries that have
    	 * been discarded by the garbage collector.
    	 */
    	private final ReferenceQueue queue =
    		new ReferenceQueue();
    	
    	/**
    	 * Mapping from ObjectKeys to ClientDelegates.<p>
    	 */
    	private final Map map = new HashMap();
    	
    	/**
    	 * Sole constructor
    	 * @param serverDelegate
    	 */
    	ClientSubcontractMappingFactory(ServerDelegate serverDelegate) {
    		// Holds the owner so that cache misses can call its createClientSubcontract.
    		this.serverDelegate = serverDelegate;
    	}
    	
    	/**
    	 * Polls the queue of weak references and removes any that have been
    	 * cleared by the garbage collector from their associated maps.
    	 */
    	private void processQueue() {
    		// Each polled entry is a WeakValue whose delegate the collector has cleared, and it is
    		// removed from the map under its own key.
    		for (Value value = (Value) this.queue.poll();
    		     null != value;
    			 value = (Value) this.queue.poll()) {
    			value.remove(this.map, value.getKey()); 
    		}
    	}

    	/**
    	 * Interface implementation for <code>MappingFactory.get</code>
    	 * @param args array containing
    	 * <ol>
    	 *      <li>An <code>IOR object</code></li> and
    	 *      <li>A <code>Servant object</code></li>
    	 * </ol>
    	 * @return a <code>ClientSubcontract object</code>
    	 * @see #get(com.ibm.rmi.IOR, Object)
    	 * @see com.ibm.jtc.orb.map.MappingFactory#get(java.lang.Object)
    	 */
    	public Object get(Object args) {
    		// args must be an Object[] whose first element is a com.ibm.rmi.IOR; any other shape
    		// throws ClassCastException.
    		Object[] pair = (Object[]) args;
    		return get((com.ibm.rmi.IOR) pair[0], pair[1]);
    	}

    	/**
    	 * Returns the <code>ClientSubcontract</code> associated
    	 * with the specified <code> IOR object</code> if it's
    	 * cached. Otherwise creates and caches a new one.<p>
    	 * @param iiopIOR an <code> IOR object</code>
    	 * @param servant a <code>Servant object</code>
    	 * @return a <code>ClientSubcontract object</code>
    	 */
    	public synchronized
    	com.ibm.rmi.corba.ClientSubcontract get(com.ibm.rmi.IOR iiopIOR, Object servant) {
    		
    		// The cache is keyed on the ObjectKey of the IOR's profile, so two IORs with equal
    		// keys share a delegate.
    		final ObjectKey key =
    			iiopIOR.getProfile().getObjectKeyObject();

    		// Purging under the same lock before the lookup keeps cleared entries from piling up
    		// in the map.
    		processQueue();

    		WeakValue value = (WeakValue) this.map.get(key);
    		
    		// An entry whose referent was collected gives null here, which sends it down the
    		// recreate path.
    		com.ibm.rmi.corba.ClientSubcontract delegate =
				null == value ? null : (com.ibm.rmi.corba.ClientSubcontract) value.get(); 

    			if (null == delegate) {
    				delegate = serverDelegate.createClientSubcontract(iiopIOR, servant);
    				// Only ClientDelegate instances are cached. Other types, from an overridden
    				// getClientSubcontractClass, are returned without caching and are recreated on
    				// every call.
    				if (delegate instanceof ClientDelegate) {
    					if (ORBRas.isTrcLogging) {
    						ORBRas.orbTrcLogger.trace(
    							8224L, this, "get:858",
  							"Caching created ClientDelegate");
    					}
    					
    					if (null != value) {
    						// The stale entry's key is cleared before the entry is replaced, so
    						// that when the collector enqueues it later, processQueue does not act
    						// on the new mapping stored under the same key.
    						value.clearKey();
    					}

    					this.map.put(
    					    key,
							new WeakValue(
								key,
								delegate,
								this.queue));
    				}
    				else {
    					ORBRas.orbTrcLogger.trace(
    						8224L, this, "get:870",
							"Unexpected ClientSubcontract type: " +
							delegate.getClass());
					}
			}
			else {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(
							8224L, this, "get:878",
							"Re-using cached ClientDelegate");
					}
					((ClientDelegate)delegate).setServant(servant, serverDelegate);
				}
			
    		// A delegate created on a miss has already had setOrb called with this servant, so
    		// only cache hits need the rebinding above.
    		return delegate;
    	}

    }

}
