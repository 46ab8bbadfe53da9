package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.jvm.Constants;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

/**
 * The IBM implementation of the CORBA ORB base class.
 */

abstract public class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory
{
    /**
     * Bookkeeping for the dynamic request management.
     */
    private Vector _dynamicRequests = new Vector();
	SynchVariable _svResponseReceived = new SynchVariable() ;

    /**
     * The host to contact to retrieve the initial services.
     */
    protected String ORBInitialHost = "";

    /**
     * The port to contact to retrieve the initial services.
     */
    protected int ORBInitialPort;

    /**
     * The "LocalHost" property as specified by the user.
     */
    protected String ORBServerHost = "";
    
    /**
     * The "ListenerPort" property as specified by the user.
     */
    protected int ORBServerPort = 0;
    
    /**
     * The applet's host
     */
    protected String appletHost = "";

    /**
     * The applet's code base URL
     */
    protected URL appletCodeBase = null;

    /**
     * The character encoding for the ORB.  The default is ISO8859-1
     */
    protected int charEncoding = CDROutputStream.ISO_8859_1;
    protected int wcharEncoding = 0x00010100;
    protected int wcharDefault = 0;
    /**
     * The server ID.
     */
    protected int serverId = -1;

    /**
     * The command line arguments as a String []
     */
    protected String[] arguments = null;

    /**
     * The properties as passed to init
     */
    protected Properties initProps = null;

    /**
     * The applet passed to init (or null)
     */
    protected Applet initApplet = null;

    /**
     * The buffer size to use for the input buffer and as the initial size
     * of the output buffer.
     */
    protected int bufferSize = 2048;

    /**
     * The size of the fragment buffers in the pool.
     */
    protected int fragmentSize = CDROutputStream.getDefaultBufferSize();

    /**
     * The size of the large data buffers in the pool (if any).
     */
    protected int largeDataBufferSize = fragmentSize;

    /**
     * The number of fragment buffers in the pool.
     */
    protected int outputBufferListSize = 100;
    /**
     * The number of large data buffers in the pool.
     */
    protected int outputLargeDataBufferListSize = 20;

    /**
     * Whether a LocateRequest should be sent when connecting to the server.
     */
    protected boolean useLocateRequest = false;

    /**
     * The queue depth of inbound server requests
     */
    protected int queueDepth = 0;

    /**
     * Proxy stub flag -- 0 is static, 1 is dynamic if needed, 2 is always
     * dynamic.
     */
    protected int proxyStubs = 0;

    /**
     * Flag to turn on OMG 4796 mapping for all classes
     */
    private boolean alwaysUseOMG4796 = false;

    /**
     * Flag to allow user interrupt
     */
    private boolean allowUserInterrupt = false;

    /**
     * A Vector containing the names of properties whose values should be
     * hidden from trace.
     */
    protected Vector hiddenProperties = null;

    /**
     * The pluginRegistry is used for registering/retrieving plugins.
     */
    protected PluginRegistry pluginRegistry;

    /**
     * The subcontractRegistry is used for registering/retrieving subcontracts.
     */
    protected SubcontractRegistry subcontractRegistry;

    /**
     * The interceptorManager is used for initializing/running interceptors.
     */
    protected InterceptorManager interceptorManager;

    /**
     * The delegate used to resolve objects, taken from the init properties.
     */
    protected ObjectResolver objectResolver = null;

    /**
     * The default port value.
     */
    final static int defaultInitialServicesPort = 2809;

    /**
     * Whether or not debugging is enabled.
     */
    protected boolean debug = false;

    /**
     * Whether or not the ORB is running in an applet
     */
    protected boolean isRunningInApplet = false;

    /**
     * Used as a lock by run().
     */
    protected Object shutdownObj = new Object();

    /**
     * The delegate for initial reference management.
     */
    protected InitialReferenceClient initialReferenceClient;

    /**
     * The hashtable for different typecodes.
     */
    private static Hashtable typeCodeMap = null;

    /**
     * If typeCodeMap is not yet initialized, hold onto the first
     * typecode we get. The map is only created once a second
     * typecode is registered.
     */
    private static String savedId = null;
    private static TypeCodeImpl savedCode = null;

    /**
     * A hashtable which keeps mappings from repoids to value factories.
     * This is used by
     * <code>register_value_factory</code>,
     * <code>lookup_value_factory</code>, and
     * <code>unregister_value_factory</code>.
     */
    protected Hashtable valueFactoryCache = new Hashtable();

    /**
     * Threadpool settings.
     */
    private int tpMaxSize = Integer.MAX_VALUE;
    private int tpMinSize = 1;
    private long tpTimeOut = -1;
    private boolean tpIsGrowable = false;

    /**
     * Various timeout and retry count flags/counts.
     */
    private int requestRetriesCount = 1;
    private int requestRetriesDelay = 0;
    private int requestTimeout = 0;
    private int locateRequestTimeout = 0;
    protected int fragmentTimeout = DEFAULT_FRAGMENT_TIMEOUT;
    private int connectTimeout = 0;

    /**
     * A flag to enable client callbacks.
     */
    private boolean clientCallback = false;

    /**
     * A flag to disable local client interceptors.
     */
    private boolean noLocalInterceptors = false;

    /**
     * A flag to enable passing sendingcontext runtime info back on each IIOP
     * service context.
     */
    private boolean cbSupported = true;

    /**
     * A flag to indicate using the default value for "LocalHost"
     */
    private boolean usingDefaultLocalHost = false;
    
    /**
     * A flag to indicate whether we're in codebase mode.  True indicates
     * codebase; false indicates use config info.  Default is false.
     */
    private boolean codebaseURLEnabled = false;

    /**
     * A flag to enable the ServerKeepAlive header in LocateReply
     */
    private boolean serverKeepAlive = false;

    /**
     * Whether connection contexts are sent on every request ("always")
     * or only once per connection ("once").
     */
    private boolean alwaysSendConnectionContexts = false;

    /**
     * Maps the values of the deprecated sendCodeSetContext property to
     * values of SendConnectionContexts.
     */
    private static HashMap sendConnectionContextsMap;

    /* Upper and lower limits on the number of open connections. */
    private int highWaterMark = DEFAULT_HIGH_WATER_MARK;
    private int lowWaterMark = DEFAULT_LOW_WATER_MARK;

    // References to global plugins. Each has a flag recording whether
    // the plugin registry has already been checked for it.

    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;
    private WLMPlugin fWLMPlugin;
    private J2EEContainerPlugin j2EEPlugin;
  
    private boolean checkedPMIPlugin = false;
    private boolean checkedLSDPlugin = false;
    private boolean checkedWLMPlugin = false;
    private boolean checkedJ2EEPlugin = false;
  
    private BufferPool bufferPool;

    private BufferPool largeDataBufferPool;
  
    // GIOP addressing disposition; values outside 0..2 are reset to 0.
    private short addressingDisposition = 0;
  
    /**
     * A cached CodeBase servant for partners that do not use wchar.
     */
    protected ObjectImpl servantOld = null;
    
    /**
     * A cached CodeBase servant for partners that use wchar.
     */
    protected ObjectImpl servantNew = null;
    
    /**
     * The field used to hold the disconnected delegate
     * which acts as delegate when the ORB is disconnected.
     */
    private DisconnectedDelegate disconnectedDelegate = null;
    
    /**
     * Whether or not this ORB is a "SINO client" = Standalone ORB
     * Serving No Objects.
     */
    private boolean isSINOClient = true;

    /** The max minor version number of GIOP protocol. Default 2.
     * A user-specified value is accepted only in the range 1 to 2.
     */
    private byte maxGIOPMinor = 2 ;
    private short extendedVersionId = -1;

    private ServiceContext partnerVersionCtx = null;

    private static final String thisClassName = "com.ibm.rmi.corba.ORB";
    private	static Boolean ORBRasInitialized = new Boolean(false);

    /**
     * lists and maps used to help with plugin initialization
     */   
    protected Properties propList;
    protected List interceptorList;	
    protected List pluginList;           
    protected Map propManagers;
    protected BuiltinPropertyManager orbPropMgr;
 
    /**
     * This is the ThreadPool to be used.
     */
    private ThreadPool fThreadPool = null;

    /**
     * Threadpool key (used for synchronizing gets and sets).
     */
    private Boolean fThreadPoolKey = new Boolean(true);
    
    /**
     * This is the ReaderPool to be used.
     */
    private ReaderPool fReaderPool = null;

    /**
     * ReaderPool key (used for synchronizing gets and sets).
     */
    private Boolean fReaderPoolKey = new Boolean(true);

    /**
     * Transport manager key (used for synchronizing sets).
     */
    private Boolean fTransportKey = new Boolean(true);
    
    /**
     * property name prefixes for interceptors and plugins
     */
    private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
    private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";

    private static final int MAX_RETRY_COUNT = 10;
    private static final int MAX_RETRY_DELAY = 1000 * 60; // One minute
    private static final int MAX_REQUEST_TIMEOUT = Integer.MAX_VALUE;
    private static final int MAX_LOCATE_REQUEST_TIMEOUT = Integer.MAX_VALUE;
    private static final int MAX_FRAGMENT_TIMEOUT = 1000 * 60 * 10; // Ten minutes
    private static final int DEFAULT_FRAGMENT_TIMEOUT = 1000 * 60 * 5; // Five minutes
    private static final int MAX_CONNECT_TIMEOUT = 1000 * 60 * 5; // 5 minutes
    
    private static final int DEFAULT_HIGH_WATER_MARK  = 240;
    private static final int DEFAULT_LOW_WATER_MARK   = 100;
    private static final int MIN_HIGH_WATER_MARK      = 0;
    
    private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

    private CodeSetComponentInfo nativeCodeset = null;
    
    /** The maximum number of URL indirections followed by createObjectURL */
    private static final int maxObjectURLIterations = 2;

    private Map policyFactories = Collections.synchronizedMap(new HashMap());
    
    private INSRegistry insRegistry = null;

    /**
     * The servant object of a proxied invocation on the current thread.
     */
    private static ThreadLocal proxyInvoke = new ThreadLocal();

    /**
     * ORB has not been initialized.
     */
    public static final int NOTREADY = 0;
    /**
     * ORB is being initialized.
     */
    public static final int ACTIVE = 1;
    /**
     * ORB has been initialized.
     */
    public static final int INITIALIZED = 2;
    /**
     * ORB has been shutdown.
     */
    public static final int SHUTDOWN = 3;
    /**
     * ORB has shut down.
     */
    public static final int INACTIVE = 4;
    /**
     * ORB has been destroyed.
     */
    public static final int DESTROYED = 5;

    /**
     * The life cycle state of the ORB.
     */
    private int orbState = NOTREADY;
    
    /** Maps the old true/false values to always/once.
     */
    static {
      sendConnectionContextsMap = new HashMap();
      sendConnectionContextsMap.put("true", "always");
      sendConnectionContextsMap.put("false", "once");
    }

    /**
     * Constructor.
     */
    protected ORB() {
      super();

      initialReferenceClient = new InitialReferenceClient( this );
      subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB)this);
    }

    /**
     * Always returns true, even if clearing the map throws.
     */
    private static synchronized boolean ibmJVMTidyUp() {
      try
        {
          savedId = null;
          savedCode = null;
          if (null != typeCodeMap)
            {
              typeCodeMap.clear();
              typeCodeMap = null;
            }
        }
      catch(Exception e)
        {
          return true;
        }
      return true;
    }
    
    public PluginRegistry pluginRegistry() { return pluginRegistry; }
    
    /**
     * Returns the interceptor manager.
     */
    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager(){
        checkState() ;
        return interceptorManager;
    }

    public DisconnectedDelegate getDisconnectedDelegate()
    {
        if( null == disconnectedDelegate )
            disconnectedDelegate = new DisconnectedDelegate(); 
        
        return disconnectedDelegate;
    }
    
    /**
     * initialize pre-requisite plugins
     */     
     protected void initializePrereqPlugins(List _pluginList){
        pluginRegistry.loadPrereqPluginsGroupOne(_pluginList);
        pluginRegistry.loadPrereqPluginsGroupTwo(_pluginList);
        getSubcontractRegistry().registerDefaultSubcontracts();
         
        // Only a server delegate needs the bootstrap server.
        if ( getSubcontractRegistry().getServerSubcontract(0).getClass() == com.ibm.CORBA.iiop.ServerDelegate.class) {
            ((com.ibm.CORBA.iiop.ORB)this).createBootstrapServer(null);
        }
         
      // Thread and reader pools must be set before group three, which requires the thread pool.
      setThreadPool((ThreadPool)pluginRegistry.getElement(
                "com.ibm.CORBA.iiop.ThreadPool"));
      setReaderPool((ReaderPool)pluginRegistry.getElement(
                "com.ibm.CORBA.transport.ReaderPool"));
         
        // Requires ThreadPool.
        pluginRegistry.loadPrereqPluginsGroupThree(_pluginList);

        setTransport((Transport)pluginRegistry.getElement(
                "com.ibm.CORBA.transport.Transport"));
      }

       /**
        * Starts plugin initialization.
        */
    protected void initializePlugins(List _pluginList){
        pluginRegistry.loadPlugins(_pluginList); 
    }

       /**
        * Starts interceptor initialization. This registers the CodecFactory
        * and PICurrent and runs the interceptor initializers.
        */
    protected void initializeInterceptors(List _interceptorList)
    {
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.entry(4100L, this, "initializeInterceptors:496");
        }
        CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
        CurrentImpl picurrent = new CurrentImpl(this);
        
        try {
          register_initial_reference("CodecFactory", codecFactory);
          register_initial_reference("PICurrent", picurrent);
        } 
        catch (InvalidName invalidName) {
           ORBRas.orbTrcLogger.exception(4104L, this, "initializeInterceptors:508", invalidName);
          throw new INTERNAL("initializeInterceptors:" + invalidName.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
        
        InterceptorManager interceptorMgr = (InterceptorManager) getInterceptorManager();
        // Pre-init runs over the full list, and post-init receives whatever pre-init returns.
        interceptorMgr.runPostInit( interceptorMgr.runPreInit( _interceptorList ) );
        interceptorMgr.initComplete(picurrent);
        
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.exit(4100L, this, "initializeInterceptors:529");
        }
    }
    
    /**
     * Creates a {@link com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl DynAnyFactoryImpl}
     * and registers it as an initial reference.
     */
    protected void initializeDynAnyFactory()
    {
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.entry(4100L, this, "initializeDynAnyFactory:540");
        }

        try {
            register_initial_reference("DynAnyFactory", new DynAnyFactoryImpl(this));
        }
        catch (Exception e) {
           ORBRas.orbTrcLogger.exception(4104L, this, "initializeDynAnyFactory:549", e);
            throw new INTERNAL("initializeDynAnyFactory:" + e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
        
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.exit(4100L, this, "initializeDynAnyFactory:558");
        }
    }

    /**
     * Creates a {@link com.ibm.rmi.poa.POACurrent POACurrent} object, creates the root POA,
     * and registers these values as initial references.
     */
    protected void initializePOA()
    {
       if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.entry(4100L, this, "initializePOA:568");
       }

       try {
          register_initial_reference("POACurrent", new POACurrent());
          register_initial_reference("RootPOA", POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB) this));
       }
       catch (Exception e)
       {
           ORBRas.orbTrcLogger.exception(4104L, this, "initializePOA:579", e);
          throw new INTERNAL( "initializePOA:" + e.toString(), 
                              1229125016, CompletionStatus.COMPLETED_NO );
       }

       if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.exit(4100L, this, "initializePOA:588");
       }
    }

    /**
     * Initializes the ORB RAS debugging framework.
     */
    static private void initializeORBRas(String rasManagerClassName, boolean isAnApplet)
    {
        // Initialized only once per JVM.
        synchronized (ORBRasInitialized)
        {
            // Runs once per JVM. Later ORBs keep the first RAS manager even if they name a
            // different one.
            if (ORBRasInitialized) {
                return;
            }
            
            // A null or empty class name selects the default manager.
            boolean createDefaultManager = rasManagerClassName == null || rasManagerClassName.equals("");
            ORBRasManager rasManager = null;
            
            if (!createDefaultManager)
            {
                try
                {
                    Class rasManagerClass = Util.loadClass(rasManagerClassName, null, null);
                    rasManager = (ORBRasManager) rasManagerClass.newInstance();
                }
                catch (Exception e)
                {
                    // If the named manager fails to load or is not an ORBRasManager, the default
                    // manager is used instead of failing init.
                    createDefaultManager = true;
                    System.err.println("Could not start RAS Manager " + rasManagerClassName);
                    e.printStackTrace();
                }
            }
            
            if (createDefaultManager)
                rasManager = new DefaultORBRasManager();
            
            ORBRas.orbTrcLogger.setLogging(false);
            
            ORBRas.orbMsgLogger = 
                rasManager.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas");
            
            ORBRas.orbTrcLogger =
                rasManager.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas");
            
            ORBRas.isRunningInApplet = isAnApplet;
            
            ORBRasInitialized = Boolean.TRUE;
         
        }
    }

    /**
     * set the trace values
     */
    private void setDebug( String debugValue )
    {
        // If trace logging is already on, the Debug property cannot change logging levels.
        // The ORB sets the ORBRas flags that guard its calls to what it asks of the loggers.
        if (ORBRas.isTrcLogging) {
            return;
        }

        if (debugValue == null) {
            // No logging
            ORBRas.orbTrcLogger.setLogging(ORBRas.isTrcLogging = false);
            ORBRas.orbMsgLogger.setLogging(ORBRas.isMsgLogging = false);
        }
        else if (debugValue.equals("trace")) {
            // Trace only
            ORBRas.orbTrcLogger.setLogging(ORBRas.isTrcLogging = true);
            ORBRas.orbMsgLogger.setLogging(ORBRas.isMsgLogging = false);
        }
        else if (debugValue.equals("message")) {
            // Messages
            ORBRas.orbTrcLogger.setLogging(ORBRas.isTrcLogging = false);
            ORBRas.orbMsgLogger.setLogging(ORBRas.isMsgLogging = true);
        }
        else {
            // Any other value turns on both
            ORBRas.orbTrcLogger.setLogging(ORBRas.isTrcLogging = true);
            ORBRas.orbMsgLogger.setLogging(ORBRas.isMsgLogging = true);
        }
    }

    /**
     * Set the debug file.
     */
    private void setDebugFile( String debugFile )
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.setLoggingOutput(debugFile);
        }
        else if (ORBRas.isMsgLogging) {
            ORBRas.orbMsgLogger.setLoggingOutput(debugFile);
        }
        else {
            ORBRas.orbTrcLogger.setLoggingOutput(debugFile);
            ORBRas.orbMsgLogger.setLoggingOutput(debugFile);
        }
    }

    /**
     * Debugging prints.
     */
    private void dprint(String str)
    {
        Utility.dprint(this, str);
    }

    /**
     * Returns the ServerId for this ORB.
     *
     * @return int the server ID   
     */
    protected int getServerId()
    {
        return serverId;
    }

    /**
     * Gets a property from its property manager.
     */
    protected String getProperty(String key)
    {
        // Returns null for keys no property manager registered.
        if (key != null && propManagers.containsKey(key))
            return ((PropertyManager)propManagers.get(key)).getProperty(key);
        else
            return null;
    }
    
    /**
     * Attempt to set the property.
     */
    public boolean setProperty(String key, String value)
    {
        if (key != null && propManagers.containsKey(key))
            return ((PropertyManager)propManagers.get(key)).setProperty(key, value);
        else
            return false;
    }

    /**
     * Returns the host to be used to contact the bootstrap server.
     *
     * @return String the boot strap server's host
     */
    protected String getBootstrapHost()
    {
        return ORBInitialHost;
    }
    
    /**
     * Returns the local host specified (or the default)
     *
     * @return String the host value to be used
     */
    protected String getLocalHost()
    {
       return ORBServerHost;
    }
	
	/**
	 * Returns the user-specified local hostname, or null if the
	 * default was used.
	 */
	 public String getUserSpecifiedLocalHost() {
	     return (usingDefaultLocalHost) ? null : ORBServerHost;
	 }
        
    /*
     * Get the default (local) host address to use for servers.
     */
    private String getLocalHost2()
    {
        String hostname = "";

        try
        {
            // Returns the numeric IP, not a host name. A failure here aborts init with INTERNAL.
            hostname = InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception ex)
        {
           ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getLocalHost2:803", ex);
           throw new INTERNAL( "getLocalHost2:" + ex.toString(),
                             1229124995, CompletionStatus.COMPLETED_NO);
        }

        return hostname;
    }

    /**
     * Returns the port to be used to contact the bootstrap server.
     *
     * @return int the port to be used to contact the bootstrap server
     */
    protected int getBootstrapPort()
    {
        int port;

        try
        {
            port = Integer.parseInt(propList.getProperty(
                "com.ibm.CORBA.BootstrapPort"));
        }
        catch (NumberFormatException num)
        {
            if (debug)
            {
              dprint("caught exception while reading bootstrap server port number " + num);
            }
            // An unset or unparsable port takes 2809, which is also written back with a source
            // note.
            port = defaultInitialServicesPort;
            BuiltinPropertyManager.setSourcedProperty(propList,
                                             "com.ibm.CORBA.BootstrapPort",
                                             String.valueOf(port),
                                             "Default (no value specified)");
        }

        return port;
    }

    /**
     * Returns the URL of the initial references file to be used.
     * <p>
     * @return the URL of the initial references file
     */
    protected URL getInitialReferencesURL() {
        URL url = null;
        String s = propList.getProperty("com.ibm.CORBA.InitialReferencesURL");

        if (s != null) {
            try {
                url = new URL(s);
            } catch (MalformedURLException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "getInitialReferencesURL:851", ex);
            }
        }
   
        return url;
    }

    /**
     * Returns the port to use for the Listener. 0 means assign one randomly.
     *
     * @return int listener port to use for the Listener
     */
    public synchronized int getListenerPort()
    {
        int listenerPort = 0;
        String port = propList.getProperty("com.ibm.CORBA.ListenerPort");
        if (port != null) {
            try
            {
                listenerPort = Integer.parseInt(port);
            }
            catch (NumberFormatException num)
            {
                if (debug)
                {
                    dprint("caught exception while reading listener port number " + num);
                }
                // An unparsable port falls back to 0, which the method's contract treats as a
                // random port.
                listenerPort = 0;  // 0 means assign random port
            }
        }
        return listenerPort;
    }

    /**
     * Returns a ThreadPool for use by the ORB.
     *
     * @return ThreadPool an object of the ThreadPool class
     */
    protected ThreadPool getThreadPool()
    {

        if (fThreadPool != null)
        {
            synchronized (fThreadPoolKey)
            {
                return fThreadPool;
            }
        }

        NullPointerException exc =
            new NullPointerException(com.ibm.rmi.ras.Utility.getMessage(
                "ORB.NullgetThreadPool"));
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "getThreadPool:900", exc
                .toString());
        }

        throw exc;
    }

    /**
     * Sets up the ThreadPool to be used, cleaning up any different
     * existing one.
     */
    protected void setThreadPool(ThreadPool threadpoolObj)
    {

        if (threadpoolObj == null)
        {
            NullPointerException exc =
                new NullPointerException(com.ibm.rmi.ras.Utility
                    .getMessage("ORB.NullsetThreadPool"));
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(4112L, this, "setThreadPool:923", exc
                    .toString());
            }

            throw exc;
        }

        synchronized (fThreadPoolKey)
        {
            if (ORBRas.isTrcLogging)
            {
               ORBRas.orbTrcLogger.trace(8208L, this, "setThreadPool:930", "Setting ThreadPool plugin={0}", threadpoolObj);
            }

            // The previous pool is cleaned up only when it is replaced by a different object, so
            // setting the same pool again is a no-op.
            if (threadpoolObj != fThreadPool && fThreadPool != null)
            {
                fThreadPool.cleanup();
            }

            fThreadPool = threadpoolObj;
        }

    }

    /**
     * Returns a ReaderPool for use by the ORB.
     *
     * @return ReaderPool an object of the ReaderPool class
     */
    public ReaderPool getReaderPool()
    {

        if (fReaderPool != null)
        {
            synchronized (fReaderPoolKey)
            {
                return fReaderPool;
            }
        }

        NullPointerException exc =
            new NullPointerException(com.ibm.rmi.ras.Utility.getMessage(
                "ORB.NullgetReaderPool"));
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "getReaderPool:965", exc
                .toString());
        }

        throw exc;
    }

    /**
     * Sets up the ReaderPool to be used.  Throws a NullPointerException
     * if the input value is null.
     */
    protected void setReaderPool(ReaderPool readerpoolObj)
    {

        if (readerpoolObj == null)
        {
            NullPointerException exc =
                new NullPointerException(com.ibm.rmi.ras.Utility
                    .getMessage("ORB.NullsetReaderPool"));
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(4112L, this, "setReaderPool:987", exc
                    .toString());
            }

            throw exc;
        }

        synchronized (fReaderPoolKey)
        {
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L, this, "setReaderPool:994", "Setting ReaderPool plugin={0}", readerpoolObj);
            }

            fReaderPool = readerpoolObj;
        }

    }

    /*
     * Set the Transport on the Transport Manager
     */
    protected void setTransport(Transport transport)
    {

        if (transport == null)
        {
            NullPointerException exc =
                new NullPointerException(com.ibm.rmi.ras.Utility
                    .getMessage("ORB.NullsetTransport"));
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger
                    .trace(4112L, this, "setTransport:1030",exc.toString());
            }

            throw exc;
        }

        synchronized (fTransportKey)
        {
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L, this, "setTransport:1038",
                                 "Setting Transport plugin", transport);
            }
            
            getTransportManager().setTransport(transport);
        }
    }

    /**
     * Returns the WLMPlugin.  This will return null if the WLMPlugin does not
     * currently exist.
     */
    public WLMPlugin getWLMPlugin()
    {
        if (checkedWLMPlugin) {             // If checked already,
            return fWLMPlugin;              // then return right away.
        }
        
        int initState = checkState(true);   // Check state, allowing shutdown.
        
        if (pluginRegistry != null) {
            fWLMPlugin = (WLMPlugin) pluginRegistry.getPlugin(
                "com.ibm.CORBA.iiop.WLMPlugin" );
        }

        // A miss is cached only after init has finished (state above ACTIVE). During init, later
        // calls check the registry again, because the plugin may not have loaded yet.
        if (fWLMPlugin != null || initState > ACTIVE) {
            checkedWLMPlugin = true;
        }
        
        return fWLMPlugin;
    }


    
    /**
     * Returns the delegate used by the ORB to resolve objects.
     *
     * @return ObjectResolver the objectResolver delegate
     */
    protected ObjectResolver getObjectResolver()
    {
        return objectResolver;
    }

    /**
     * Register a transient object
     *
     * @param theObject the object to be registered
     * @param theProfile profile of the transient object
     */
    public void register(org.omg.CORBA.Object theObject, Profile theProfile)
    {
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.entry(4100L, this, "register:1118", theObject == null ? null : theObject.getClass().getName());
        }

        if (objectResolver == null) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, this, "register:1124",
                                 com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
            }
            throw new OBJ_ADAPTER("error registering - objectResolver is null",
                                  1229126548,
                                  CompletionStatus.COMPLETED_NO);
        }

        try {
            getSubcontractRegistry().getServerSubcontract(1).createObjref(null, theObject, theProfile);
        } catch (Exception e) {
           ORBRas.orbTrcLogger.exception(4104L, this, "register:1140", e);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + e.toString(),
                                  1229126539,
                                  CompletionStatus.COMPLETED_NO);
        }
        
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.exit(4100L, this, "register:1150");
        }
    }

    /**
     * Register a transient object
     *
     * @param theObject the object to be registered
     * @param theKey key of the transient object
     * @param theProfile profile of the transient object
     */
    public void register(org.omg.CORBA.Object theObject, byte[] theKey, Profile theProfile)
    {
        register(theObject, new UserKeyImpl(theKey), theProfile);
    }

    public void register(org.omg.CORBA.Object theObject, UserKey theKey, Profile theProfile)
    {
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.entry(4100L, this, "register:1179", theObject == null ? null : theObject.getClass().getName());
        }

        if (objectResolver == null)
        {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, this, "register:1185",
                                 com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));            
            }                                                        
            throw new OBJ_ADAPTER("error registering - objectResolver is null",
                                  1229126549,
                                  CompletionStatus.COMPLETED_NO);
        }
       
        try {
            getSubcontractRegistry().getServerSubcontract(1).createObjref(theKey, theObject, theProfile);
        } catch (Exception e) {
           ORBRas.orbTrcLogger.exception(4104L, this, "register:1202", e);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:" + e.toString(),
                                  1229126540,
                                  CompletionStatus.COMPLETED_NO);
        }
        
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.exit(4100L, this, "register:1212");
        }
    }
    
    /**
     * Unregister a transient object
     * @param theObject the object to be unregistered
     */
    public void unregister(org.omg.CORBA.Object theObject)
    {
        try {
            disconnect(theObject);
        } catch (Exception e) {
           ORBRas.orbTrcLogger.exception(4104L, this, "unregister:1230", e);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:" + e.toString(),
                                  1229126541,
                                  CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Sets the applet parameters associated with this ORB.
     */
    protected void set_parameters(Applet app, Properties props)
    {
        isRunningInApplet = true;
        
        initApplet = app;
        initProps = props;
        
        if (app != null) {
            appletHost = app.getCodeBase().getHost();
            appletCodeBase = app.getCodeBase();
        }
        
        orbParameters(null, app, props);
    }

    /**
     * Sets the arguments associated with an application ORB.
     */
    protected void set_parameters(String[] args, Properties props)
    {
        isRunningInApplet = false;
        arguments = args;
        initProps = props;
        
        // The objectResolver is an object, so it is taken directly from the init properties.
        if (props != null)
            objectResolver = (ObjectResolver) props.get("com.ibm.CORBA.ObjectResolver");

        orbParameters(args, null, props);
        // Transports are started here only when a listener port was configured.
        if(propList.getProperty("com.ibm.CORBA.ListenerPort") != null)
        {
            getTransportManager().initTransports();
        }
    }

    /**
     * Reads the ORB parameters and properties and initializes the
     * plugins, initial references, POA, DynAnyFactory and interceptors.
     */
    protected void orbParameters(String[] args, Applet app, Properties props)
    {
        // The state is ACTIVE during init, so checkState calls made by plugins and initializers
        // pass. It becomes INITIALIZED only after every step has succeeded. If any step throws,
        // the state stays ACTIVE.
        setState(ACTIVE);
        
        // Initialize handlers.
        pluginRegistry = new PluginRegistry(this);
        interceptorManager = new InterceptorManager(this);
        interceptorList = new ArrayList();
        pluginList = new ArrayList();
        propManagers = new HashMap();
        orbPropMgr = new BuiltinPropertyManager((com.ibm.CORBA.iiop.ORB)this);
        propList  = orbPropMgr.getProperties();

        // Plugin and interceptor names are gathered from orb.properties files, system properties
        // and init props before properties are parsed. Later sources cannot add a name that is
        // already listed.
        extractPlugins(interceptorList, pluginList, getSystemPropertyList(), props);
        // Parse properties.
        parseProperties(propList);

        // Initialize buffer pools
        if (fragmentSize > 0 && fragmentSize != CDROutputStream.getDefaultBufferSize()) {
            // A separate pool is built only for a positive size that differs from the default.
            // Otherwise getBufferPool returns null, and callers must handle that.
            bufferPool = new BufferPool("fragBufferPool",
                               fragmentSize,
                               outputBufferListSize);
        }
        if (largeDataBufferSize > 0 && largeDataBufferSize != CDROutputStream.getDefaultBufferSize()) {
            if (ORBRas.isTrcLogging)
               ORBRas.orbTrcLogger.trace(4112L, this, "orbParameters:1365", "Creating a pool of " + largeDataBufferSize + "-bytes buffers. The capacity of the pool is " + outputLargeDataBufferListSize);
            // Same rule as the fragment pool: with the default size getLargeDataBufferPool returns
            // null.
            largeDataBufferPool = new BufferPool("LargeDataBufferPool",
                    largeDataBufferSize,
                    outputLargeDataBufferListSize);
        }
        
        // The order matters. Thread pool, reader pool and transport come from prerequisite
        // plugins, initial references need them, and interceptors run after the POA and
        // DynAnyFactory are registered so initializers can resolve them.
        initializePrereqPlugins( pluginList );
        initialReferenceClient.setDefaultRefs(args);
        initialReferenceClient.setDefaultRefsFromProperties(props);
        initializePOA();
        initializeDynAnyFactory();
        initializeInterceptors( interceptorList );
        initializePlugins( pluginList );
        
        setState(INITIALIZED);
    }

    /**
     * Returns a copy of the ORB property names.
     */
    protected String[] getPropertyNames()
    {
        String[] props = orbPropMgr.getPropertyNames();
        int nProps = props.length;
        String[] returnArray = new String[nProps];

        System.arraycopy(props, 0, returnArray, 0, nProps);

        return returnArray;
    }
    
    /**
     * Tells whether an argument is a property that takes no value.
     * @return false; no such properties are defined here.
     */
    protected boolean singleParam( String s )
    {
        return false;
    }
    

    /**
     * Find properties from a set of arguments.
     */
    protected void findPropertiesFromArgs(Properties props, String[] args, String[] filter)
    {
        if (args == null)
            return;

        Properties p = new Properties();
        int i = 0;

        while (i < args.length)
        {
            // Only arguments starting with -ORB are read. Each is stored under both prefixes. For
            // example "-ORBInitialPort 900" yields org.omg.CORBA.ORBInitialPort and
            // com.ibm.CORBA.InitialPort, both set to 900.
            if ( args[i] == null || !args[i].startsWith("-ORB") ) {
                // not an ORB argument
            }
            else if ( singleParam( args[i] ) ) {
                p.put( 
                    "org.omg.CORBA." + args[i].substring(1), args[i] );
                p.put( 
                    "com.ibm.CORBA." + args[i].substring(4), args[i] );
            }
            else if ( i+1 < args.length && args[i+1] != null ) {
                p.put( 
                    "org.omg.CORBA." + args[i].substring(1), args[i+1] );
                p.put( 
                    "com.ibm.CORBA." + args[i].substring(4), args[i+1] );
                i++;
            }
            
            i++;

        }
        findPropertiesFromProperties(props, p, filter);
    }

    /**
     * Find properties from applet parameters.
     */
    protected void findPropertiesFromApplet(Properties props, Applet app, String[] filter, String[] urlFilter)
    {
        if (app == null)
            return;

        Properties p = new Properties();

        for (int i = 0; i < filter.length; i++)
        {
            String value = app.getParameter(filter[i]);

            if (value != null)
                p.put(filter[i], value);
        }
        findPropertiesFromProperties(props, p, filter);

        // Resolve all URLs against document base
        for (int i = 0; i < urlFilter.length; i++)
        {
            String url = props.getProperty(urlFilter[i]);
            if (url != null)
            {
                try
                {
                    URL externalizedURL = new URL(app.getDocumentBase(), url);
                    props.put(urlFilter[i], externalizedURL.toExternalForm());
                }
                catch (MalformedURLException me)
                {
                   // malformed URLs are left unresolved
                }
            }
        }
    }

    /**
     * Reads a system property with privileges.
     */
    private static String getSystemProperty(final String property) {
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(property);
            }
        });
    }

    /**
     * Reads the system properties with privileges.
     */
    private static Properties getSystemPropertyList() {
        return (Properties) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperties();
            }
        });
    }

    /**
     * Returns properties for this vm, registering propMgr as the manager
     * of the filtered properties.
     */
    protected Properties readProperties(PropertyManager propMgr, String[] filter, String[] urlFilter) {
        if (ORBRas.isTrcLogging)
           ORBRas.orbTrcLogger.entry(4100L, this, "readProperties:1547", propMgr.getClass().getName());
        SourcedProperties props = new SourcedProperties();

        // With an empty filter, nothing is registered and an empty property set is returned,
        // before the null manager check.
        if (filter == null || filter.length == 0) {
            return props;
        }

        if (propMgr == null) {
            throw new BAD_PARAM("PropertyManager is null",
                                1229124129,
                                CompletionStatus.COMPLETED_NO);
        }

        // Override relevant property managers.
        int length = filter.length;
        
        for (int i=0; i < length; i++) {
            // Keys claimed by an earlier manager are handed over to the new one. The last caller
            // to register a key owns it.
            if (propManagers.containsKey(filter[i])) {
                ((PropertyManager)propManagers.get(filter[i])).override(filter[i], propMgr);
            }
            propManagers.put(filter[i],propMgr);
        }
        
        String orbPropFilename = System.getProperty("java.home") +
                    File.separator + "lib" + File.separator +
                    Constants.orb_properties;
        String userConfigFilename = System.getProperty("user.home") +
                    File.separator +
                    Constants.orb_properties;
                
        // Later sources override earlier ones. The order is the JVM orb.properties file, the user
        // orb.properties file, system properties, ORB.init properties, then command line
        // arguments. Applets skip system properties and use applet parameters last.
        if (!isRunningInApplet) {
            props.setDefaultSource("File: " + orbPropFilename);
            findPropertiesFromProperties(props, getPropertiesFromFile(orbPropFilename), filter);
            props.setDefaultSource("File: " + userConfigFilename);
            findPropertiesFromProperties(props, getPropertiesFromFile(userConfigFilename), filter);
            props.setDefaultSource("System properties");
            findORBPropertiesFromSystem(props, filter);
            props.setDefaultSource("ORB.init");
            findPropertiesFromProperties(props, initProps, filter);
            props.setDefaultSource("Command line args");
            findPropertiesFromArgs(props, arguments, filter);
        }
        else {
            props.setDefaultSource("File: " + orbPropFilename);
            findPropertiesFromProperties(props, getPropertiesFromFile(orbPropFilename), filter);
            props.setDefaultSource("File: " + userConfigFilename);
            findPropertiesFromProperties(props, getPropertiesFromFile(userConfigFilename), filter);
            props.setDefaultSource("ORB.init");
            findPropertiesFromProperties(props, initProps, filter);
            props.setDefaultSource("Applet parameter");
            findPropertiesFromApplet(props, initApplet, filter, urlFilter);
        }
        props.setDefaultSource( null );
        setHiddenProperties(props);
        StringBuffer trcValue = new StringBuffer();
        Iterator  it = props.entrySet().iterator();
        trcValue.append( "{" );
        // Emptiness is handled by the size: with no entries, size is -1 and the loop body never
        // runs, giving "{}".
        int size = props.size() -1;
        int index=0;
        // Build the trace listing with the source of each property.
        while( index <= size ) {
            Map.Entry me  = (Map.Entry)it.next();
            String keyVal = (String) me.getKey();
            trcValue.append( keyVal + "=" + traceValue( keyVal, me.getValue() ) );
            trcValue.append( " - Source: " + props.getSource( keyVal ) );
            if ( index < size )
                trcValue.append(",\n");
            index++;
        }
        trcValue.append( "}" );
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L, this, "readProperties:1625", trcValue.toString());
        }
        return props;
    }


    /**
     * Loads a properties file; returns empty properties if it is missing or unreadable.
     */
    private Properties getPropertiesFromFile(final String filename) {
        if (ORBRas.isTrcLogging)
           ORBRas.orbTrcLogger.entry(4100L, this, "getPropertiesFromFile:1638", "looking for file: " + filename);

        return (Properties) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {

                Properties props = new Properties();

                try {
                    File propFile = new File(filename);

                    if (!propFile.exists())
                    {
                        if (ORBRas.isTrcLogging)
                        {
                           ORBRas.orbTrcLogger.trace(4112L, this, "getPropertiesFromFile:1650",
                                            "File: " + propFile
                                            + " not found.");
                        }

                        return props;
                    }

                    try (FileInputStream in = new FileInputStream(propFile)) {
                        props.load(in);
                    }
                    
                    if (ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(4112L, this,
                                         "getPropertiesFromFile:1664",
                                         "File: " + propFile
                                         + " successfully read.");
                    }

                    return props;

                } catch (IOException exception) {
                    if (ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(4112L, this,
                                         "getPropertiesFromFile:1670",
                                         "File: " + filename
                                         + " could not be read.");
                    }
                    ORBRas.orbTrcLogger.exception(4104L, this,
                                        "getPropertiesFromFile:1673", exception);
                        
                }
                return props;
            }
        });
    }

    /**
     * Add valid ORB properties found in the system properties
     * to the supplied Properties instance.
     */
    private void findORBPropertiesFromSystem(Properties props, String[] filter)
    {
        Properties orbSysProps = new Properties();

        for (int i = 0; i < filter.length; i++)
        {
            String value = System.getProperty(filter[i]);
            if (value != null)
                orbSysProps.put(filter[i], value);
        }

        findPropertiesFromProperties(props, orbSysProps, filter);
    }

    /**
     * Add valid ORB properties found in the supplied Properties parm
     * to the supplied Properties props.
     */
    protected void findPropertiesFromProperties(Properties props, Properties p, String[] filter)
    {
        if (p == null)
            return;

        // Deprecated names are mapped before filtering, so an old name still fills the new one. A
        // non-empty new value always wins.
        checkForDeprecatedProperties(p);

        for (int i = 0; i < filter.length; i++) {
            String value = p.getProperty(filter[i]);
            
            if (value != null) {
                props.put(filter[i], value);
            }
        }
    }

    /**
     * Extract plugin class names (plugins/interceptors).  This looks in the orb.properties
     * files, as well as in the other property holders for names.
     */
    protected void extractPlugins(List interceptors, List plugins, Properties system, Properties args) {
        String orbPropFilename = getSystemProperty("java.home") +
                             File.separator + "lib" + File.separator +
                             Constants.orb_properties;
        String userConfigFilename = getSystemProperty("user.home") +
                                File.separator +
                                Constants.orb_properties;
        extractPlugins(interceptors, plugins, getPropertiesFromFile(orbPropFilename));
        extractPlugins(interceptors, plugins, getPropertiesFromFile(userConfigFilename));
        extractPlugins(interceptors, plugins, system);
        extractPlugins(interceptors, plugins, args);
    }
    
    protected void extractPlugins(List interceptors, List plugins, Properties props) {
        if (props == null) {
            return;
        }
        
        Enumeration propNames = props.propertyNames();
                
        while (propNames.hasMoreElements()) {
            String name = (String)propNames.nextElement();
            
            if (name.startsWith(INIT_CLASS)) {
                String newName = name.substring(INIT_CLASS.length());
                if (newName.length() > 0) {
                    if (interceptors.contains( newName )) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, this,
                                "extractPlugins:1764",
                                "Interceptor: " + newName + " skipped, already specified ");
                    }
                    else 
                        interceptors.add( newName );
                }
            }
            else if (name.startsWith(PLUG_CLASS)) {
                String newName = name.substring(PLUG_CLASS.length());
                if (newName.length() > 0) {
                    if (plugins.contains( newName )) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, this,
                                "extractPlugins:1776",
                                "Plugin: " + newName + " skipped, already specified ");
                    }
                    else
                        plugins.add(newName);
                }
            }
        }
    }
    
    /**
     * If the new property is unset, copy the deprecated property's value to it.
     */
    protected void checkForDeprecatedProperty( Properties p, String newProperty, String deprecatedProperty ) 
    {
        checkForDeprecatedProperty( p, newProperty, deprecatedProperty, null );
    }

    /**
     * If the new property is unset, copy the deprecated property's value to it.
     * An optional value map translates old values to new ones.
     */
    protected void checkForDeprecatedProperty( Properties p, String newProperty, String deprecatedProperty, HashMap valueMap)
    {
        String val = p.getProperty( newProperty );

        /* if newProperty isn't set in props, but deprecated is, set newProperty = deprecated */
        if ( val == null  ||  val.equals("") )
        {
            String oldVal = p.getProperty( deprecatedProperty );

            if( oldVal != null )
            {
                if( valueMap != null )
                {
                    String mappedVal = (String) valueMap.get( oldVal );

                    if( null == mappedVal && ORBRas.isTrcLogging )
                    {
                        ORBRas.orbTrcLogger.trace( 8208L, this, "checkForDeprecatedProperty:1812",
                                                   "Invalid value (" + oldVal + ") given for " +
                                                   "deprecated property " + deprecatedProperty +
                                                   ". The property will not be set." );

                    }
                    // When a value map is given, values missing from it drop the property
                    // entirely. For example sendCodeSetContext=maybe sets nothing.
                    oldVal = mappedVal;
                }

                /* Only set if the value was not removed by the map */
                if( oldVal != null )
                {
                    BuiltinPropertyManager.setSourcedProperty(p,newProperty, oldVal,
                            BuiltinPropertyManager.getLatestSource(p) +
                            " (" + deprecatedProperty + ": Deprecated)");
                }
            }
        }
    }

    /**
     * Map deprecated properties to their replacements.
     */
  protected void checkForDeprecatedProperties( Properties p ) {
    checkForDeprecatedProperty( p, "com.ibm.CORBA.BootstrapHost",
        "org.omg.CORBA.ORBInitialHost" );
    checkForDeprecatedProperty( p, "com.ibm.CORBA.BootstrapPort",
        "org.omg.CORBA.ORBInitialPort" );
    checkForDeprecatedProperty( p, "com.ibm.CORBA.InitialReferencesURL",
        "org.omg.CORBA.ORBInitialServices" );
    checkForDeprecatedProperty( p, "com.ibm.CORBA.ListenerPort",
        "com.sun.CORBA.ORBServerPort" );
    checkForDeprecatedProperty( p, "com.ibm.CORBA.LocalHost",
        "com.sun.CORBA.ORBServerHost" );
    checkForDeprecatedProperty(p, "com.ibm.CORBA.SendConnectionContexts",
        "com.ibm.CORBA.sendCodeSetContext", sendConnectionContextsMap);
  }
    
    /**
     * Check all property defaults for an applet environment.
     */
    protected void checkAppletPropertyDefaults(Properties props) {
        checkCommonPropertyDefaults(props, appletHost);
    }

    /**
     * Check all property defaults for an application environment.
     */
    protected void checkApplicationPropertyDefaults(Properties props) {        
          checkCommonPropertyDefaults(props, null);
    }

    /**
     * Check and set common defaults.
     */
    private void checkCommonPropertyDefaults(Properties props, String host) {
        
        // Defaults use the numeric IP address of the local host.
        
        String tmpHostName = null;
        String bhost = props.getProperty("com.ibm.CORBA.BootstrapHost");
        
        if (bhost == null || bhost.equals("")) {
            // An application supplies a null host, so the bootstrap host defaults to the local IP
            // address. An applet uses the code base host instead.
            if (host == null) {
            	host = tmpHostName = getLocalHost2();
            }
            BuiltinPropertyManager.setSourcedProperty(props,"com.ibm.CORBA.BootstrapHost", host, "Default (no value specified)");
        }
        
        String bport = props.getProperty("com.ibm.CORBA.BootstrapPort");
        
        if (bport == null || bport.equals("")) {
            BuiltinPropertyManager.setSourcedProperty(props,"com.ibm.CORBA.BootstrapPort", String.valueOf(defaultInitialServicesPort), "Default (no value specified)");
        }

        // Default the local host and remember that the default was used.
        String localHost = props.getProperty("com.ibm.CORBA.LocalHost");
        if (localHost == null || localHost.equals("")) {
            // The local address is looked up at most once and shared by both defaults, unless the
            // applet branch supplied the host.
            if (tmpHostName == null)
            	tmpHostName = getLocalHost2();
            
            props.setProperty("com.ibm.CORBA.LocalHost", tmpHostName);
            // Records that LocalHost was defaulted, so getUserSpecifiedLocalHost returns null.
            usingDefaultLocalHost = true;
        }
    }
    
    /**
     * Check for all property defaults.
     */
    protected void checkPropertyDefaults(Properties props) {
        if (isRunningInApplet) {
            checkAppletPropertyDefaults(props);
        }
        else {
            checkApplicationPropertyDefaults(props);
        }
    }

    /**
     * Fills the names of the properties whose values are hidden from trace output.
     */
    private void setHiddenProperties(Properties props)
    {
        // Property names whose values are hidden from trace output.
        hiddenProperties = new Vector();
        String propList = props.getProperty("com.ibm.CORBA.HidePropertyValues");
        
         if (propList != null)
         {
             // Comma-separated list
             StringTokenizer stk = new StringTokenizer(propList, ",");

             while (stk.hasMoreElements())
                 hiddenProperties.add(stk.nextElement());               
         }
    }

    /**
     * Returns the value to trace for a property: masked when its name is hidden.
     */
    private Object traceValue(String key, Object value)
    {
        return hiddenProperties != null && hiddenProperties.contains( key ) ? "************" : value;
    }

    /**
     * Parses the properties.
     */
    protected void parseProperties(Properties properties)
    {   
 
        SourcedProperties props = toSourcedProperties(properties);
        
        // First set up RAS manager and tracing
        String dbgOutput = props.getProperty("com.ibm.CORBA.Debug.Output");

        // RAS must be set up before any ORBRas logger is used below. setDebug and setDebugFile
        // depend on the loggers created here.
        ORB.initializeORBRas(props.getProperty("com.ibm.CORBA.RasManager"), isRunningInApplet);

        setDebug(props.getProperty("com.ibm.CORBA.Debug"));

        if (dbgOutput != null)
            setDebugFile(dbgOutput);

        // The hidden list is filled before traceDebugProperties runs, so the HidePropertyValues
        // value itself can be masked.
        setHiddenProperties(props);
        Version.logVersions();
        Version.checkVersions();

        // Trace buffered before the loggers existed is flushed only now that tracing is
        // configured.
        ORB.traceBufferedTrace();

        if (ORBRas.isTrcLogging) {
            StackTraceElement[] ste = new Throwable().getStackTrace();
            StringBuffer buf      = new StringBuffer("ORB.init call stack: ");
            int          i        = 0;
            //find the original call
            while ( i < ste.length ) {
                // The logged call stack starts at the first frame mentioning ORB.init. If none
                // matches, i ends at ste.length and nothing is appended.
                if ( ste[i].toString().indexOf( "ORB.init" ) != -1 ) 
                    break;
                i++;
            }
            int origInit = i;

            for ( ; i < ste.length; i++ ) {
                if ( i > origInit )
                    buf.append( ", from " );
                buf.append( ste[i].toString() );
            }                    

            ORBRas.orbTrcLogger.trace(4128L, this, "parseProperties:1976", buf.toString() );
        }
        traceDebugProperties(props);
        
        String codebaseURLEnabledValue = props.getProperty("com.ibm.CORBA.CodebaseURLEnabled");
        if (codebaseURLEnabledValue != null) {
            codebaseURLEnabled = (Boolean.valueOf( codebaseURLEnabledValue )).booleanValue();
            if ( ORBRas.isTrcLogging )
                   ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1990", "com.ibm.CORBA.CodebaseURLEnabled=" 
                            +codebaseURLEnabledValue);
        }

        String sinoClientValue = props.getProperty("com.ibm.CORBA.SINOClient");
        if (sinoClientValue != null) {
            isSINOClient =(Boolean.valueOf( sinoClientValue )).booleanValue();
        }

        if ( ORBRas.isTrcLogging ) {
           ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2003",
               "com.ibm.CORBA.SINOClient="  + isSINOClient       + 
                ((sinoClientValue != null ) ? ", Source: " + props.getSource( "com.ibm.CORBA.SINOClient" ) : "(Default value)" ) );
        }

    String maxGIOPMinorValue = props.getProperty("com.ibm.CORBA.MaxGIOPMinor");
    if (maxGIOPMinorValue != null) {
      byte minor = -1;
      try {
        minor = Byte.parseByte(maxGIOPMinorValue);
      } catch (NumberFormatException nfe) {
        ORBRas.orbTrcLogger.exception(4104L, this,
            "parseProperties:2018", nfe);
      }

      // An unparsable value leaves minor at -1, so it is treated as out of range and the default
      // of 2 stays. Only 1 or 2 are accepted.
      if (minor > maxGIOPMinor || minor < 1) {
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2026",
              "com.ibm.CORBA.MAXGIOPMinor="
                  + maxGIOPMinorValue
                  + ", Source: "
                  + props.getSource("com.ibm.CORBA.MaxGIOPMinor")
                  + " out of range, reset to " + maxGIOPMinor);
        }

      } else {

        maxGIOPMinor = minor;
        if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2035",
              "com.ibm.CORBA.MAXGIOPMinor=" + maxGIOPMinor
                  + ", Source: "
                  + props.getSource("com.ibm.CORBA.MaxGIOPMinor"));
      }
    } else {
      if (ORBRas.isTrcLogging)

        ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2043",
            "com.ibm.CORBA.MAXGIOPMinor=" + maxGIOPMinor
                + "(Default value)");
    }

    String bootHost = props.getProperty("com.ibm.CORBA.BootstrapHost");

        if (bootHost != null) {
            ORBInitialHost = bootHost;
            if (ORBRas.isTrcLogging)

                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2055",
                                 "com.ibm.CORBA.BootstrapHost="
                                 + traceValue("com.ibm.CORBA.BootstrapHost", ORBInitialHost)
                                 + ", Source: "
                                 + props.getSource( "com.ibm.CORBA.BootstrapHost" ) );
        }
        
        String bootPort = props.getProperty("com.ibm.CORBA.BootstrapPort");
        
        if(bootPort != null) {
            try
            {
                ORBInitialPort = Integer.parseInt(bootPort);
            } catch (NumberFormatException exc) {
               ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2068", exc);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2073",
                                 "com.ibm.CORBA.BootstrapPort="
                                 + traceValue("com.ibm.CORBA.BootstrapPort", ORBInitialPort)
                                 + ", Source: "
                                 + props.getSource( "com.ibm.CORBA.BootstrapPort" ) );
        }

        String localHost = props.getProperty("com.ibm.CORBA.LocalHost");
        if(localHost != null) {
            ORBServerHost = localHost;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2085",
                                 "com.ibm.CORBA.LocalHost="
                                 + traceValue("com.ibm.CORBA.LocalHost", ORBServerHost)
                                 + ", Source: "
                                 + props.getSource( "com.ibm.CORBA.LocalHost" ) );
        }

        String listenerPort = props.getProperty("com.ibm.CORBA.ListenerPort");
        if(listenerPort != null) {
            try
            {
                ORBServerPort = Integer.parseInt(listenerPort);
            } catch (NumberFormatException exc) {
               ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2097", exc);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this,
                                 "parseProperties:2103",
                                 "com.ibm.CORBA.ListenerPort="
                                    + traceValue("com.ibm.CORBA.ListenerPort", ORBServerPort)
                                    + ", Source: "
                                    + props.getSource( "com.ibm.CORBA.ListenerPort" ) );
        }

        String  servicesURL = props.getProperty("com.ibm.CORBA.InitialReferencesURL");
        if (servicesURL != null) {
            // An initial references URL is used only by a SINO client. Otherwise
            // it is only traced and ignored.
            if (!isSINOClient()) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this,
                                     "parseProperties:2114",
                                     "com.ibm.CORBA.InitialReferencesURL="
                                        + traceValue("com.ibm.CORBA.InitialReferencesURL", servicesURL)
                                        + ", Source: "
                                        + props.getSource( "com.ibm.CORBA.InitialReferencesURL" ) +
                                        " is not compatible with com.ibm.CORBA.SINOClient=false");
            }
            else {
                try {
                    URL url = new URL(servicesURL);
                    initialReferenceClient.setServicesURL(url);
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, this,
                                         "parseProperties:2126",
                                         "com.ibm.CORBA.InitialReferencesURL="
                                            + traceValue("com.ibm.CORBA.InitialReferencesURL", url)
                                            + ", Source: "
                                            + props.getSource( "com.ibm.CORBA.InitialReferencesURL" ) );
                } catch (IOException exc) {
                   ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2132", exc);
                }
            }
        }
        
        String charEncodingProp = props.getProperty("com.ibm.CORBA.ORBCharEncoding");
        if(charEncodingProp != null) {
            charEncoding = CodeSetMapping.mapFromJavaEncoding(charEncodingProp);
            // Unknown codesets and the wide-character codesets are rejected.
            if (charEncoding == 0
                || charEncoding == 65792
                || charEncoding == CDROutputStream.UTF_16) {
              if(ORBRas.isTrcLogging)
                  ORBRas.orbTrcLogger.trace(8208L,this,"parseProperties:2147","Unrecognized ORBCharEncoding specified: " + charEncodingProp);
                  // Unknown and wide-character codesets are replaced by this fixed fallback value,
                  // not by the 0x00010001 field default.
                  charEncoding = 83951617;
            }
        }
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L, this,
                             "parseProperties:2156",
                             "ORB Native Codeset (char) = " 
                                 + CodeSetMapping.mapToJavaEncoding(charEncoding)
                                 + " (" + Integer.toHexString(charEncoding) +  ")"
                                 + ((charEncodingProp != null ) ? ", Source: " + props.getSource( "com.ibm.CORBA.ORBCharEncoding" ) : "(Default value)" ) );
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2165",
             "ORB Native Codeset (wchar) = " 
                 + CodeSetMapping.mapToJavaEncoding(wcharEncoding)
                 + " (" + Integer.toHexString(wcharEncoding) +  ")"
                                 + ((charEncodingProp != null ) ? ", Source: " + props.getSource( "com.ibm.CORBA.ORBCharEncoding" ) : "(Default value)" ) );

        }
        String orbWCharDefaultProp = props.getProperty("com.ibm.CORBA.ORBWCharDefault");
        if (orbWCharDefaultProp != null) {
            if (orbWCharDefaultProp.equalsIgnoreCase("UCS2") || orbWCharDefaultProp.equalsIgnoreCase("UTF16"))
            {
                if (orbWCharDefaultProp.equalsIgnoreCase("UCS2"))
                   wcharDefault = 65792;
                else
                   wcharDefault = CDROutputStream.UTF_16;

                // Only UCS2 or UTF16, case-insensitive, change the wchar codeset. Any other value
                // leaves both wcharDefault and wcharEncoding unchanged.
                wcharEncoding = wcharDefault;        
            }
        }
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2187",
                             "com.ibm.CORBA.ORBWCharDefault=0x"
                                 + Integer.toHexString(wcharDefault)
                                 + ((orbWCharDefaultProp != null ) ?  ", Source: " + props.getSource( "com.ibm.CORBA.ORBWCharDefault" ) : "(Default value)" ) );

        }
        
        String callback = props.getProperty("com.ibm.CORBA.enableClientCallbacks");
        
        if(callback != null && callback.equals("true"))
            clientCallback = true;
        else
            clientCallback = false;
        if(callback != null && ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2204", "com.ibm.CORBA.enableClientCallbacks=" + clientCallback+ ((callback != null ) ? ", Source: " + props.getSource( "com.ibm.CORBA.enableClientCallbacks" ) : "(Default value)" ));

        }
        String locateValue = props.getProperty("com.ibm.CORBA.enableLocateRequest");
        
        if(locateValue != null && locateValue.equals("true"))
            useLocateRequest = true;
        if(locateValue != null && ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2218", "com.ibm.CORBA.enableLocateRequest=" + useLocateRequest+ ((locateValue != null ) ? ", Source: " + props.getSource( "com.ibm.CORBA.enableLocateRequest" ) : "(Default value)" ));

        }
        String value = props.getProperty("com.ibm.CORBA.NoLocalInterceptors");
        
        if(value != null && value.equals("true"))
            noLocalInterceptors = true;
        if(value != null && ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2232", "com.ibm.CORBA.NoLocalInterceptors=" + noLocalInterceptors+ ((value != null ) ? ", Source: " + props.getSource( "com.ibm.CORBA.NoLocalInterceptors" ) : "(Default value)" ));

        }
        value = props.getProperty("com.ibm.CORBA.BufferSize");
        
        if(value != null)
            try
            {
                bufferSize = Integer.parseInt(value);

                // take care of bad values
                if (bufferSize < 24)
                    bufferSize = 24;
            } catch (NumberFormatException exc) {
               ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2255", exc);
            }
        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2261",
                             "com.ibm.CORBA.BufferSize="
                             + bufferSize
                             + ((value != null ) ? ", Source: " + props.getSource( "com.ibm.CORBA.BufferSize" ) : "(Default value)" ));

        }
        value = props.getProperty("com.ibm.CORBA.FragmentSize");
    
        if(value != null)
            try
            {
                fragmentSize = Integer.parseInt(value);
            } catch (NumberFormatException exc) {
               ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2280", exc);
            }
        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2286",
                             "com.ibm.CORBA.FragmentSize="
                             + fragmentSize
                             + ((value != null ) ? ", Source: " + props.getSource( "com.ibm.CORBA.FragmentSize" ) : "(Default value)")
            );

        }
        
        // A non-zero fragment size is at least 64 and rounded down to a
        // multiple of 8 bytes.
        if (fragmentSize != 0) {
            if (fragmentSize < 64)
                fragmentSize = 64;
            // Rounds down to a multiple of 8 after the 64-byte floor. For example 100 becomes 96
            // and 30 becomes 64. A value of 0 skips both steps and stays 0, so no fragment buffer
            // pool is created later.
            fragmentSize = 8 * (fragmentSize / 8);
        }
        
        value = props.getProperty("com.ibm.CORBA.MaxBufferPoolSize");
        
        if(value != null)
            try
            {
                outputBufferListSize = Integer.parseInt(value);
            } catch (NumberFormatException exc) {
               ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2311", exc);
            }
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2317",
                             "com.ibm.CORBA.MaxBufferPoolSize="
                             + outputBufferListSize
                             + ((value != null ) ? ", Source: "
                             + props.getSource( "com.ibm.CORBA.MaxBufferPoolSize" ) : "(Default value)" ));
        }
        // Size of the buffers in the large data pool; the pool is only
        // created if this differs from the default buffer size.
        value = props.getProperty("com.ibm.CORBA.LargeDataBufferSize");
        if(value != null) {
            try {
                largeDataBufferSize = Integer.parseInt(value);
                // round the largeDataBufferSize so it's a multiple of eight bytes (64 bits).
                largeDataBufferSize = 8 * (largeDataBufferSize / 8);
                int defaultBufferSize = CDROutputStream.getDefaultBufferSize();
                if (largeDataBufferSize < defaultBufferSize)
                    // take care of bad values
                    largeDataBufferSize = defaultBufferSize;
                } catch (NumberFormatException exc) {
                   ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2342", exc);
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2348",
                    "LargeDataBufferSize set to " + largeDataBufferSize +
                     ((value != null ) ? ", Source: "
                                         + props.getSource( "com.ibm.CORBA.LargeDataBufferSize" ) : "(Default value)" ));
        // Number of buffers in the largeDataBuffer pool.
        value = props.getProperty("com.ibm.CORBA.MaxLargeDataBufferPoolSize");
        if(value != null)
            try {
                outputLargeDataBufferListSize = Integer.parseInt(value);
                // Zero or negative pool counts fall back to 20.
                if (outputLargeDataBufferListSize <= 0)
                    // take care of bad values
                    outputLargeDataBufferListSize = 20;
            } catch (NumberFormatException exc) {
               ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2364", exc);  
            }
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2370",
                    "MaxLargeDataBufferPoolSize set to " + outputLargeDataBufferListSize +
                    ((value != null ) ? ", Source: "
                                        + props.getSource( "com.ibm.CORBA.MaxLargeDataBufferPoolSize" ) : " (Default value)" ));
            
        
        String retries = props.getProperty("com.ibm.CORBA.requestRetriesCount");
        if (retries != null)
        {
            try
            {
                // The value is clamped to 1..MAX_RETRY_COUNT (10). For example 0 becomes 1 and 25
                // becomes 10.
                requestRetriesCount = Integer.parseInt(retries);
                
                // check range
                if (requestRetriesCount < 1)
                {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2389",
                                         "requestRetriesCount was "
                                         + requestRetriesCount
                                         + ", Source: "
                                         + props.getSource( "com.ibm.CORBA.requestRetriesCount" )
                                         + "; set to 1");
                     }
                     requestRetriesCount = 1;
                }
                if (requestRetriesCount > MAX_RETRY_COUNT)
                {
                    if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2399",
                                     "requestRetriesCount was "
                                     + requestRetriesCount
                                     + ", Source: "
                                     + props.getSource( "com.ibm.CORBA.requestRetriesCount" )
                                     + "; set to "
                                     + MAX_RETRY_COUNT);
                    }
                    requestRetriesCount = MAX_RETRY_COUNT;
                }
            }
            catch (NumberFormatException exc) {
               ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2408", exc);    
            }
            
        } else {
            
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2414",
                         "com.ibm.CORBA.requestRetriesCount="
                         + requestRetriesCount
                         + " (Default value)");
        }
        retries = props.getProperty("com.ibm.CORBA.requestRetriesDelay");
        if (retries != null)
        {
            try
            {
                // The delay is clamped to 0..MAX_RETRY_DELAY, which is one minute in milliseconds.
                requestRetriesDelay = Integer.parseInt(retries);

                // check range
                if (requestRetriesDelay < 0)
                {
                   if (ORBRas.isTrcLogging) {
                   ORBRas.orbTrcLogger.trace(8208L, this,
                                    "parseProperties:2429",
                                    "requestRetriesDelay was "
                                    + requestRetriesDelay
                                    + ", Source: "
                                    + props.getSource( "com.ibm.CORBA.requestRetriesDelay" )
                                    + "; set to 0");
                   }
                   requestRetriesDelay = 0;
                }
                if (requestRetriesDelay > MAX_RETRY_DELAY)
                {
                  if (ORBRas.isTrcLogging){
                     ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2439",
                                      "requestRetriesDelay was "
                                      + requestRetriesDelay
                                      + ", Source: "
                                      + props.getSource( "com.ibm.CORBA.requestRetriesDelay" )
                                      + "; set to "
                                      + MAX_RETRY_DELAY);
                  }
                  requestRetriesDelay = MAX_RETRY_DELAY;
                }
            }
            catch (NumberFormatException exc) {
               ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2448", exc);    

            }
            
        } else {
            
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2454",
                                 "com.ibm.CORBA.requestRetriesDelay="
                                 + requestRetriesDelay
                                 + " (Default value)");
        }
        requestTimeout = getTimeoutProperty(props,
                                            "com.ibm.CORBA.RequestTimeout",
                                            MAX_REQUEST_TIMEOUT, 0);
        locateRequestTimeout = getTimeoutProperty(props,
                                                  "com.ibm.CORBA.LocateRequestTimeout",
                                                  MAX_LOCATE_REQUEST_TIMEOUT, 0);
        fragmentTimeout = getTimeoutProperty(props,
                                            "com.ibm.CORBA.FragmentTimeout",
                                            MAX_FRAGMENT_TIMEOUT, DEFAULT_FRAGMENT_TIMEOUT);
        connectTimeout = getTimeoutProperty(props,
                                            "com.ibm.CORBA.ConnectTimeout",
                                            MAX_CONNECT_TIMEOUT, 0);
        
        
        String tmpServerId = props.getProperty("com.ibm.CORBA.ServerId");
        if (tmpServerId != null && !isRunningInApplet)
        {
            try
            {
                serverId = Integer.parseInt(tmpServerId);
            }
            catch (NumberFormatException exc)
            {
               ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2491", exc);
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2497",
                             "com.ibm.CORBA.ServerId=0x"
                             + Integer.toHexString(serverId)
                             + ((tmpServerId != null ) ? ", Source: " + props.getSource( "com.ibm.CORBA.ServerId" ) : " (Default value)" ));

        highWaterMark = DEFAULT_HIGH_WATER_MARK;                // set the default
        lowWaterMark  = DEFAULT_LOW_WATER_MARK;

        try
        {
            String   max = props.getProperty("com.ibm.CORBA.MaxOpenConnections");
            if( max != null && !max.equals("") ) {
                int count = Integer.parseInt( max );
                // MIN_HIGH_WATER_MARK is 0, so 0 is accepted here. Negative values keep the
                // default of 240.
                if( count >= MIN_HIGH_WATER_MARK ) {
                    highWaterMark = count;
                }
            }
        }
        catch (NumberFormatException exc)
        {
           ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2520", exc);
        }

        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2526",
                             "The value of the property "
                             + "com.ibm.CORBA.MaxOpenConnections\" is "
                             + props.getProperty("com.ibm.CORBA.MaxOpenConnections")
                             + " The highWaterMark has been set to "
                             + highWaterMark
                             + ((props.getProperty("com.ibm.CORBA.MaxOpenConnections") != null ) ? ", Source: " + props.getSource( "com.ibm.CORBA.MaxOpenConnections" ) : " (Default value)" )
            );

        try
        {
            String   min = props.getProperty("com.ibm.CORBA.MinOpenConnections");
            if( min != null && !min.equals("") ) {
                int count = Integer.parseInt( min );
                if( count > 0 ) {
                    lowWaterMark = count;
                }
            }

        }
        catch (NumberFormatException exc)
        {
           ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2551", exc);
        }
        // The low mark is always clamped to the high mark, including when only
        // MaxOpenConnections was lowered. For example Max=50 with the default low mark of 100
        // gives a low mark of 50.
        if( lowWaterMark > highWaterMark )
            lowWaterMark = highWaterMark;

        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2557",
                             "The value of the property "
                             + "\"com.ibm.CORBA.MinOpenConnections\" is "
                             + props.getProperty("com.ibm.CORBA.MinOpenConnections")
                             + " The lowWaterMark has been set to "
                             + lowWaterMark
                             + ((props.getProperty("com.ibm.CORBA.MinOpenConnections") != null ) ? ", Source: " + props.getSource( "com.ibm.CORBA.MinOpenConnections" ) : " (Default value)" ));

        String depthValue = props.getProperty("com.ibm.CORBA.ServerSocketQueueDepth");

        if (depthValue != null)
        {
            try
            {
                queueDepth = Integer.parseInt(depthValue);
            }
            catch (NumberFormatException exc) {
               ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2578", exc);
            }

            // values below the minimum are raised to the minimum
            if (queueDepth < MIN_SOCKET_QUEUE_DEPTH)
                queueDepth = MIN_SOCKET_QUEUE_DEPTH;

            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2585",
                                 "ServerSocketQueueDepth is "
                                 + depthValue
                                 + ". Value set to "
                                 + queueDepth
                                 + ", Source: "
                                 + props.getSource( "com.ibm.CORBA.ServerSocketQueueDepth" ));

            }
        } else {
            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2594",
                                 "ServerSocketQueueDepth is "
                                 + queueDepth
                                 + " (Default value)");
            }
        }

        String addressingDispositionValue = props.getProperty("com.ibm.CORBA.GIOPAddressingDisposition");
       
        if (addressingDispositionValue != null) {
            try {
              addressingDisposition=Short.parseShort(addressingDispositionValue);
              // Values outside 0..2 fall back to 0. An unparsable value keeps the previous value.
              if (addressingDisposition< 0 || addressingDisposition > 0x0002) {
                  addressingDisposition = 0;
              }
            } catch (NumberFormatException exc) {
               ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2611", exc);
            }
            if(ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2616", 
                                 "AddressingDisposition is " +
                                 addressingDispositionValue + "." +
                                 props.getSource( "com.ibm.CORBA.GIOPAddressingDisposition" ) +
                                 " Value set to " + addressingDisposition);
        
        } else {
            if(ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2625", 
                                 "AddressingDisposition is " + addressingDisposition + " (Default value)");
        }
        
        String scrtsValue = props.getProperty("com.ibm.CORBA.SendingContextRunTimeSupported");
        if( scrtsValue != null ) {
            cbSupported = (Boolean.valueOf( scrtsValue )).booleanValue();
        }
        if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.trace(8208L, this,
                     "parseProperties:2638",
                     "com.ibm.CORBA.SendingContextRunTimeSupported=" + cbSupported 
                     + (( scrtsValue != null) ? ", Source: " + props.getSource( "com.ibm.CORBA.SendingContextRunTimeSupported" )  : "(Default value)"));
         
         String stubsValue = props.getProperty("com.ibm.CORBA.DynamicStubs");
         if( stubsValue != null ) {
           if (stubsValue.equals("true")) proxyStubs = 1;
           else if (stubsValue.equals("always")) proxyStubs = 2;

          if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2655",
                  "Proxy stubs are enabled, value=" + stubsValue +
                  ", Source: " + props.getSource( "com.ibm.CORBA.DynamicStubs" ));

         } else {
          
          if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2662", 
                             "Proxy stubs are disabled(Default value)");
        }
        
        String tmpTpIsGrowable = props.getProperty("com.ibm.CORBA.ThreadPool.IsGrowable");
        if (tmpTpIsGrowable != null) {
            // An empty string counts as true for IsGrowable.
            if (tmpTpIsGrowable.equals("true") || tmpTpIsGrowable.equals("")) {
                tpIsGrowable = true;
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,
                                     this,
                                     "parseProperties:2677",
                                     "The value of the property "
                                     + "com.ibm.CORBA.ThreadPool.IsGrowable is "
                                     + tpIsGrowable
                                     + "." 
                                     + ", Source:" 
                                     + props.getSource( "com.ibm.CORBA.ThreadPool.IsGrowable" ) );
                }
            } else if (tmpTpIsGrowable.equals("false")) {
                  tpIsGrowable = false;
                  if (ORBRas.isTrcLogging) {
                      ORBRas.orbTrcLogger.trace(8208L, 
                                       this, 
                                       "parseProperties:2690", 
                                       "The value of the property " 
                                       + "com.ibm.CORBA.ThreadPool.IsGrowable is " 
                                       + tpIsGrowable
                                       + "."
                                       + ", Source:" 
                                       + props.getSource( "com.ibm.CORBA.ThreadPool.IsGrowable" ) );
                      }
            } else {
                  tpIsGrowable = false;
                  ORBRas.orbTrcLogger.trace(8208L,
                                   this,
                                   "parseProperties:2702",
                                   "Invalid value '" 
                                   + tmpTpIsGrowable 
                                   + "' specified for " 
                                   + "com.ibm.CORBA.ThreadPool.IsGrowable. Property " 
                                   + "has been set to false."
                                   + " (Default value)" );
            }
        }
        
        String tpMaximumSize = props.getProperty("com.ibm.CORBA.ThreadPool.MaximumSize");
        if ( tpMaximumSize != null) {
            try {
                int newMaxSize = Integer.parseInt(tpMaximumSize);
                
                // MaximumSize 0 is rejected only when the pool cannot grow. This depends on
                // IsGrowable having been parsed first, so the two blocks must stay in this order.
                if (newMaxSize == 0 && !tpIsGrowable) {
                    ORBRas.orbTrcLogger.trace(8208L,
                                     this,
                                     "parseProperties:2716", 
                                     "Property " +
                                     "com.ibm.CORBA.ThreadPool.MaximumSize cannot be set to " + 
                                     tpMaximumSize + "' " +
                                     "Source: " + 
                                     props.getSource( "com.ibm.CORBA.ThreadPool.MaximumSize" ) + 
                                     " when property " + 
                                     "com.ibm.CORBA.ThreadPool.IsGrowable is set to false. " + 
                                     "Property has been set to the default value (" + 
                                     tpMaxSize + 
                                     ")." );
                } else if (newMaxSize < 0) {
                    ORBRas.orbTrcLogger.trace(8208L,
                                     this,
                                     "parseProperties:2728",
                                     "Invalid value '" + 
                                     tpMaximumSize + 
                                     "' " +
                                     "Source: " + 
                                     props.getSource( "com.ibm.CORBA.ThreadPool.MaximumSize" ) + 
                                     " specified for " + 
                                     "com.ibm.CORBA.ThreadPool.MaximumSize. Property " + 
                                     "has been set to the default value (" + 
                                     tpMaxSize + 
                                     ")." );
                } else {
                    tpMaxSize = newMaxSize;
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L,
                                         this,
                                         "parseProperties:2742",
                                         "The value of the property " + 
                                         "com.ibm.CORBA.ThreadPool.MaximumSize is " + 
                                         tpMaximumSize + 
                                         "." + 
                                         " Source: " +
                                         props.getSource( "com.ibm.CORBA.ThreadPool.MaximumSize" ) );
                    }
                }
            } catch (NumberFormatException exc) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2753", exc);
            }
        } else {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L,
                                 this,
                                 "parseProperties:2589", 
                                 "The value of the property " + 
                                 "com.ibm.CORBA.ThreadPool.MaximumSize is " + 
                                 tpMaxSize + 
                                 " (Default value)" );
            }
        }
        
        String tpMinimumSize = 
            props.getProperty("com.ibm.CORBA.ThreadPool.MinimumSize");
        if (tpMinimumSize != null) {
            try {
                int newMinSize = Integer.parseInt(tpMinimumSize);
                
                // MinimumSize is compared with the already parsed MaximumSize. A larger minimum is
                // lowered to the maximum, so MaximumSize must be parsed first.
                if (newMinSize > tpMaxSize) {
                    tpMinSize = tpMaxSize;
                    ORBRas.orbTrcLogger.trace(8208L, 
                                     this, 
                                     "parseProperties:2773", 
                                     "Value of property com.ibm.CORBA.MinimumSize cannot be '"
                                     + tpMinimumSize + "' " +
                                     "Source: " +
                                     props.getSource( "com.ibm.CORBA.ThreadPool.MinimumSize" ) + 
                                     " as this is larger than property "
                                     + "com.ibm.CORBA.MaximumSize. "
                                     + "Property has been set to MaximumSize ("
                                     + tpMaxSize + ")." );
                } else if (newMinSize < 0) {
                    ORBRas.orbTrcLogger.trace(8208L, 
                                     this, 
                                     "parseProperties:2785",
                                     "Invalid value '" + tpMinimumSize + "' " +
                                     "Source: " + 
                                     props.getSource( "com.ibm.CORBA.ThreadPool.MinimumSize" ) + 
                                     " specified for " + 
                                     "com.ibm.CORBA.ThreadPool.MinimumSize. Property " +
                                     "has been set to the default value (" + tpMinSize + 
                                     ")." );
                } else {
                    tpMinSize = newMinSize;
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L,
                                         this,
                                         "parseProperties:2798", 
                                         "The value of the property " + 
                                         "com.ibm.CORBA.ThreadPool.MinimumSize is " + 
                                         tpMinimumSize + "'" +
                                         ", Source: " +
                                         props.getSource( "com.ibm.CORBA.ThreadPool.MinimumSize" ) );
                    }
                } 
            } catch (NumberFormatException exc) {
               ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2808", exc);
            }
        } else {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, 
                                 this, 
                                 "parseProperties:2630", 
                                 "The value of the property " +
                                 "com.ibm.CORBA.ThreadPool.MinimumSize is " + 
                                 tpMinSize +
                                 " (Default value)" );
            }
        }
                
        String tpInactivityTimeout = 
            props.getProperty("com.ibm.CORBA.ThreadPool.InactivityTimeout");
        if (tpInactivityTimeout != null) {
            try {
                long newTpTimeOut = Long.parseLong(tpInactivityTimeout);
                
                // -1 is allowed and is the default. Anything below -1 keeps the current value.
                if (newTpTimeOut < -1) {
                    ORBRas.orbTrcLogger.trace(8208L, 
                                     this, 
                                     "parseProperties:2828",
                                     "Invalid value '" + 
                                     tpInactivityTimeout + 
                                     "' " +
                                     "Source:" + 
                                     props.getSource( "com.ibm.CORBA.ThreadPool.InactivityTimeout" ) + 
                                     " specified for " + 
                                     "com.ibm.CORBA.ThreadPool.InactivityTimout. " +
                                     "Property has been set to the default value (" + 
                                     tpTimeOut + 
                                     ")." );
                } else {
                    tpTimeOut = newTpTimeOut;
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L,
                                         this,
                                         "parseProperties:2841", 
                                         "The value of the property " + 
                                         "com.ibm.CORBA.ThreadPool.InactivityTimeout is " + 
                                         tpInactivityTimeout + 
                                         "." +
                                         " Source:" + 
                                         props.getSource( "com.ibm.CORBA.ThreadPool.InactivityTimeout" ) );
                    }   
                }   
            } catch (NumberFormatException exc) {
               ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2852", exc);
            }
        }   else {
        if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, 
                                 this, 
                                 "parseProperties:2630", 
                                 "The value of the property " +
                                 "com.ibm.CORBA.ThreadPool.InactivityTimeout is " + 
                                 tpTimeOut +
                                 " (Default value)" );
            }
        }

        
        String tmpContextCacheValue = props.getProperty("com.ibm.CORBA.SendConnectionContexts");
        if (tmpContextCacheValue != null)
        {
            if (tmpContextCacheValue.equals("always"))
            {
                alwaysSendConnectionContexts = true;
            }
            else if (tmpContextCacheValue.equals("once"))
            {
                alwaysSendConnectionContexts = false;
            }
            else
            {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2875",
                                     "Invalid value (" + tmpContextCacheValue + ")" +
                                     " Source:" +
                                     props.getSource( "com.ibm.CORBA.SendConnectionContexts" ) +
                                     " given for com.ibm.CORBA.SendConnectionContexts property. Default value will be used.");
                 }
                     tmpContextCacheValue = "once";
                     alwaysSendConnectionContexts = false;
                 }

             if (ORBRas.isTrcLogging)
             {
               ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2886",
                   "com.ibm.CORBA.SendConnectionContexts=" + tmpContextCacheValue +
                   ", Source:" +
                   props.getSource( "com.ibm.CORBA.SendConnectionContexts" ));
             }

           } else {

             if (ORBRas.isTrcLogging) {
                 ORBRas.orbTrcLogger.trace(8208L, 
                                 this, 
                                 "parseProperties:2630", 
                                 "The value of the property " +
                                 "com.ibm.CORBA.ThreadPool.SendConnectionContexts is: once (Default value)");
             }
         }
           
           String tmpInterOpWAS5Value = props.getProperty("com.ibm.CORBA.AlwaysUseOMG4796");
           if (tmpInterOpWAS5Value != null)
           {
             if (tmpInterOpWAS5Value.equals("true"))
               alwaysUseOMG4796 = true;
           }
           if ( ORBRas.isTrcLogging )
             ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2909",
               "com.ibm.CORBA.AlwaysUseOMG4796 has been set to "+
               String.valueOf(alwaysUseOMG4796) + ((tmpInterOpWAS5Value != null) ?
               ", Source: " + props.getSource( "com.ibm.CORBA.AlwaysUseOMG4796" ) : "(Default value)"));
         
           String tmpAllowUserInterruptValue = props.getProperty("com.ibm.CORBA.AllowUserInterrupt");
           if (tmpAllowUserInterruptValue != null)
           {
             if (tmpAllowUserInterruptValue.equals("true"))
               allowUserInterrupt = true;
           }
           if ( ORBRas.isTrcLogging )
             ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2927",
               "com.ibm.CORBA.AllowUserInterrupt has been set to "+
               String.valueOf(allowUserInterrupt) + ((tmpAllowUserInterruptValue != null) ?
               ", Source: " + props.getSource( "com.ibm.CORBA.AllowUserInterrupt" ) : "(Default value)"));
         
           String serverKeepAliveValue = props.getProperty("com.ibm.CORBA.EnableServerKeepAlive");
           if (serverKeepAliveValue != null)
           {
             if (serverKeepAliveValue.equals("true"))
               serverKeepAlive = true;
           }

           if( ORBRas.isTrcLogging ) {
             ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2943",
             "The value of the property com.ibm.CORBA.EnableServerKeepAlive is " +
             serverKeepAlive +
             ((serverKeepAliveValue != null) ? ", Source: " + props.getSource( "com.ibm.CORBA.EnableServerKeepAlive" ) :
             "(Default value)" ));
           }

    }

    /**
     * Dump the trace that was buffered before tracing was set up
     */
    synchronized private static void traceBufferedTrace()
    {

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L, thisClassName, "traceBufferedTrace:2966");
            BufferedTrcLogger.instance().traceTo(ORBRas.orbTrcLogger);
            ORBRas.orbTrcLogger.exit(4100L, thisClassName, "traceBufferedTrace:2971");
        }
    }

  /**
   * Trace the values of the com.ibm.CORBA.Debug* properties
   */
  private void traceDebugProperties(SourcedProperties props) {
    String METHOD_ID = "traceDebugProperties";
    String debugProp = props.getProperty("com.ibm.CORBA.Debug");
    String source = null;
    if (debugProp == null || !("message".equals(debugProp) || "trace".equals(debugProp))) {
      debugProp = "enabled";
    }
    String rawDebugProp = props.getProperty("com.ibm.CORBA.Debug");
    source = props.getSource( "com.ibm.CORBA.Debug" );
    if( ORBRas.isTrcLogging ) {
      if( rawDebugProp != null ){
        ORBRas.orbTrcLogger.trace(4112L, this, METHOD_ID + ":2999",
                         "com.ibm.CORBA.Debug: "  + 
                         "Active value='"   + debugProp     + "'" +
                         ((source == null) ? "" : ", Source: " + source ) );
      }
      else {
        ORBRas.orbTrcLogger.trace(8208L, this, METHOD_ID + ":3008",
                         "com.ibm.CORBA.Debug: "  + 
                         "Active value='"   +
                         debugProp  + 
                         "'"                +
                         " ("               +
                         ("default value" )   +
                          ")" );

      }
    }

    debugProp   = 
            props.getProperty("com.ibm.CORBA.Debug.Output");
    source = props.getSource( "com.ibm.CORBA.Debug.Output" );
    if( debugProp != null && ORBRas.isTrcLogging ) {
      ORBRas.orbTrcLogger.trace(4112L, this, METHOD_ID + ":3021",
                       "com.ibm.CORBA.Debug.Output: "  + 
                       "Active value='"          + debugProp   + 
                       "'" +
                       ((source == null) ? "" : ", Source: "  + source ));
    }

    debugProp   = props.getProperty("com.ibm.CORBA.HidePropertyValues");
    source = props.getSource( "com.ibm.CORBA.HidePropertyValues" );
    if( ORBRas.isTrcLogging ) {
      // Hide the value itself if it is listed as hidden
      if (hiddenProperties != null &&
          hiddenProperties.contains("com.ibm.CORBA.HidePropertyValues") ) {
        debugProp = "******";
      }

      ORBRas.orbTrcLogger.trace(8208L, this, METHOD_ID + ":3046",
                       "com.ibm.CORBA.HidePropertyValues Active value='"   
                            + debugProp  + "'" +
                       ((source == null) ? "" : ", Source: " + source ));
    }
			
  }
    
    /**
     * Helper method. Converts a Properties object to SourcedProperties. If props
     * is already a SourcedProperties object, it is cast and returned.
     * 
     * @param props
     * @return SourcedProperties
     */
    private SourcedProperties toSourcedProperties(Properties props) {
        if (props instanceof SourcedProperties)
            return (SourcedProperties) props;

        // Plain properties are wrapped with the source "[unknown]".
        return new SourcedProperties(props, "[unknown]");

    }

    /**
     * Helper method.  Reads in a timeout property given in seconds and
     * returns it in milliseconds, limited to the range 0 to maxValue.
     *
     * @param      props       the properties containing the value
     * @param      name        the name of the timeout property
     * @param      maxValue    the maximum value allowed for this timeout
     * @param      defaultVal  the default value for this timeout
     */
    private static int getTimeoutProperty(SourcedProperties props,
                                          String name,
                                          int maxValue, int defaultVal)
    {
        int timeoutValue = defaultVal;
        String nameValue = props.getProperty(name);

        if ((nameValue != null) && (nameValue.length() > 0))
        {
            try {
                // The property is given in seconds and stored in milliseconds. For example 30
                // becomes 30000. A negative value falls back to defaultVal; a large one is
                // capped at maxValue.
                timeoutValue = (int) Math.max(-1L, Math.min(Integer.parseInt(nameValue) * 1000L, Integer.MAX_VALUE));
                if (timeoutValue < 0)
                {
                    if (ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(8208L, thisClassName, "getTimeoutProperty:3094",
                                         name
                                         + " was "
                                         + nameValue
                                         + "ms"
                                         + ", Source: "
                                         + props.getSource(name)
                                         + "; set to "
                                         + defaultVal
                                         + "ms");
                    }

                    // A negative result takes the default. The default is then also checked
                    // against maxValue below.
                    timeoutValue = defaultVal;
                }

                if (timeoutValue > maxValue)
                {
                    if (ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(8208L, 
                                         thisClassName, 
                                         "getTimeoutProperty:3104",
                                         name + " was " + nameValue + "ms" +
                                         ", Source: " + 
                                         props.getSource(name) +
                                         "; set to " + maxValue + "ms");
                    }

                    timeoutValue = maxValue;
                }
            }
            catch (NumberFormatException exc)
            {
                // An unparsable value keeps defaultVal. This is logged even when trace logging is
                // off.
                ORBRas.orbTrcLogger.trace(4104L, thisClassName, "getTimeoutProperty:3113",
                                 name + "=" + nameValue + ":" + exc.toString() );
            }
        }

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L, 
                             thisClassName, 
                             "getTimeoutProperty:3121",
                             name + "=" + timeoutValue + 
                             "ms" + ((nameValue != null) ? "." : " (Default value)"));
        }

        return timeoutValue;
    }

    /**
     * Returns the ORBInitialHost.
     */
    protected String getORBInitialHost()
    {
        return ORBInitialHost;
    }

    /**
     * Returns the ORBInitialPort
     */
    protected int getORBInitialPort()
    {
        return ORBInitialPort;
    }


    /**
     * Gets the appropriate character encoding for this ORB.  Used
     * during connection negotiation over CodeSetContext.
     *
     * @return an integer representing an OSF encoding.
     */
    public int getCharEncoding()
    {
        return charEncoding;
    }

    /**
     * Gets the appropriate wchar encoding for this ORB.  Used
     * during connection negotiation over CodeSetContext.
     *
     * @return an integer representing an OSF encoding for wchar.
     */
    public int getWCharEncoding()
    {
        return wcharEncoding;
    }

    /**
     * Gets the appropriate wchar default encoding for this ORB.
     *
     * @return an integer representing an OSF encoding for wchar.
     */
    public int getWCharDefault()
    {
        return wcharDefault;
    }

    /**
     * Get the ORBServerHost (defaulted or otherwise)
     * @return String describing the host to be used.
     */
   public String getORBServerHost()
   {
      return ORBServerHost;
   }
   
   /**
    * Returns the bufferSize for this ORB.
    *
    * @return int the buffer size
    */
    protected int getBufferSize()
    {
        return bufferSize;
    }

    public boolean getClientCallback()
    {
      return clientCallback;
    }

    /**
     * Returns the fragmentSize for this ORB.
     *
     * @return int the fragment size
     */
    protected int getFragmentSize()
    {
        return fragmentSize;
    }

    /**
     * Returns the fragment buffer pool.
     *
     * @return BufferPool pool used
     */
    public BufferPool getBufferPool()
    {
        return bufferPool;
    }

    /**
     * Returns the large data buffer pool.
     *
     * @return BufferPool pool used
     */
    public BufferPool getLargeDataBufferPool()
    {
        return largeDataBufferPool;
    }


    /**
     * Returns the size of the large data buffers.
     *
     * @return int buffer size
     */
    public int getLargeDataBufferSize()
    {
        return largeDataBufferSize;
    }

    /**
     * Returns the queue depth for this ORB.
     *
     * @return int the queue depth
     */
    protected int getSocketQueueDepth()
    {
        return queueDepth;
    }

    /**
     * Returns whether dynamic stubs may be used
     */
    public boolean useProxyStubs() {
        return proxyStubs > 0;  // if the value is 0 we use static stubs
    }
    
    public boolean forceProxyStubs() {
        return proxyStubs > 1;  // only when the value is "always"
    }

    /**
     * Returns the AlwaysUseOMG4796 property.
     *
     * @return boolean the property value
     */
    protected boolean getAlwaysUseOMG4796() {
        return alwaysUseOMG4796;
    }

    /**
     * Returns the AllowUserInterrupt property.
     *
     * @return boolean the property value
     */
    protected boolean getAllowUserInterrupt() {
        return allowUserInterrupt;
    }

    /**
     * Returns the appletHost for this ORB.
     *
     * @return String the appletHost
     */
    protected String getAppletHost()
    {
        return appletHost;
    }

    /**
     * Returns the applet code base URL for this ORB.
     * <p>
     * @return the applet code base URL
     */
    protected URL getAppletCodeBase() {
        return appletCodeBase;
    }

    /**
     * Returns an outputStream
     */
    public OutputStream create_output_stream()
    {
        checkState() ;
        return newOutputStream();
    }

    /**
     * Returns the partnerVersion for this ORB packed into an
     * int.
     *
     * @return int the partnerVersion
     */
    public int getPartnerVersion()
    {
        return PartnerVersionUtil.pack(PartnerVersionUtil.getORB_MAJOR(), 
                                       PartnerVersionUtil.getORB_MINOR());
    }

    /**
     * Returns the partnerExtended for this ORB.
     *
     * @return short the partnerExtended
     */
    public short getPartnerExtended()
    {
        // Computed once and cached. Bit 1 is set when request contexts are cached, bit 4 when
        // client callbacks are on. clientCallback must therefore be final before the first call.
        if(extendedVersionId == -1)
        {
            extendedVersionId = 0;
            if(requestContextsAreCached())
            {
                extendedVersionId |= 1;
            }
            if(clientCallback)
            {
                extendedVersionId |= 4;
            }
        }
        return extendedVersionId;
    }

    /**
     * Gets an indication of whether the ORB caches request contexts.
     * @return boolean Returns <code>false</code> if the ORB is an instance of the CICS ORB;
     * otherwise, <code>true</code> is returned.
     */ 
    protected boolean requestContextsAreCached() {
        // The check is by class name prefix only.
        if (getClass().getName().startsWith("com.ibm.cics")) {
            return false;
        }
        return true;
    }

    /**
     * Returns the partnerVersionCtx for this ORB.
     *
     * @return ServiceContext this ORB's partnerVersion info
     */
    protected ServiceContext getPartnerServiceCtx()
    {
        if (partnerVersionCtx == null)
        {
            // Built once and cached. It holds an endian marker, the ushort extended id, then the
            // ulong packed version, in that order.
            com.ibm.CORBA.iiop.CDROutputStream vOut = newOutputStream();
            vOut.putEndian();

            vOut.write_ushort(getPartnerExtended());
            vOut.write_ulong(getPartnerVersion());

            partnerVersionCtx = new com.ibm.rmi.ServiceContext(com.ibm.rmi.iiop.GIOP.PARTNER_VERSION,
                                         vOut.toByteArray());

            // The buffer can be released because the bytes have already been copied out by
            // toByteArray.
            vOut.releaseBuffer();
        }

        return partnerVersionCtx;
    }

    /**
     * Get an object containing the native char and wchar encodings
     * for this ORB.
     *
     * @return CodeSetComponentInfo object representing this ORB's native codesets
     */
    protected CodeSetComponentInfo getCodeSetComponentInfo()
    {
        if (nativeCodeset == null)
        {
            // Built once from the encodings as they are at that moment. Later changes to the
            // encodings are not reflected.
            nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(getCharEncoding(),
                                                          getWCharEncoding());
        }

        return nativeCodeset;
    }

    /**
     * Returns the command line arguments, if an application ORB.
     *
     * @return String [] the arguments passed to the ORB in an application **/
    protected String[] getArguments()
    {                    
        return arguments;
    }

    /**
     * Not implemented.
     */
    public Current get_current()
    {
        throw new NO_IMPLEMENT("get_current() not implemented",
                               1229125922, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Returns the RequestRetriesCount.
     *
     * @return int request retries count
     */
    public int getRequestRetriesCount()
    {
        return requestRetriesCount;
    }

    /**
     * Returns the RequestRetriesDelay.
     *
     * @return int request retries delay
     */
    public int getRequestRetriesDelay()
    {
        return requestRetriesDelay;
    }

    /**
     * Returns the RequestTimeout
     *
     * @return int request timeout
     */
    public int getRequestTimeout()
    {
        return requestTimeout;
    }

    /**
     * Returns the LocateTimeout
     *
     * @return int locate req timeout
     */
    public int getLocateRequestTimeout()
    {
        return locateRequestTimeout;
    }

    /**
     * Returns the fragment Timeout
     *
     * @return int fragment timeout
     */
    public int getFragmentTimeout()
    {
        return fragmentTimeout;
    }

    /**
     * Returns an int representing the connect timeout period in milliseconds.
     *
     * @return int connect timeout
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Returns the useLocateRequest
     *
     * @return boolean should we use locate request message or not
     */
    public boolean getLocateRequest()
    {
        return useLocateRequest;
    }

    /**
     * Returns whether or not client interceptors are disabled for local
     * requests.
     *
     * @return true if local client interceptor are inhibited, false otherwise.
     */
    public boolean noLocalInterceptors()
    {
        return noLocalInterceptors;
    }
    
    /**
     * Returns whether or not SendingContext RunTime is supported by this ORB.
     *
     * @return true if SendingContext RunTime Is supported by this ORB,
     *         false otherwise.
     */
    public boolean getCbSupported()
    {
        return cbSupported;
    }
    
    /**
     * Returns whether or not the codebase is externalized as a URL. 
     * 
     *  @return true if the codebase is externalized as a URL.  False indicates 
     *  that the value from the configuration is used.
     */
    public boolean getCodebaseURLEnabled() {
        return codebaseURLEnabled;       
    }
    
    /**
     * Returns whether com.ibm.CORBA.SendConnectionContexts is "always"
     * rather than "once".
     *
     * @return true if connection contexts are always sent, false otherwise.
     */
    public boolean alwaysSendConnectionContexts()
    {
        return alwaysSendConnectionContexts;
    }

    /**
     * Return the maximum number of open connections.
     *
     * @return int
     */
    public int getHighWaterMark()
    {
        return highWaterMark;
    }

    /**
     * Return the minimum number of open connections.
     *
     * @return int
     */
    public int getLowWaterMark()
    {
        return lowWaterMark;
    }
	
    
    /**
     * Sets the GIOP addressing disposition.
     */
    public void setAddressingDisposition(short disposition) {
        addressingDisposition = disposition;
    }
        
    /**
    * Gets the GIOP addressing disposition.
    */
    public short getAddressingDisposition() {
        return addressingDisposition;
    }
    
    /*
    * Returns whether or not this ORB is a "SINO client" = Standalone ORB
    * Serving No Objects.
    */
    public boolean isSINOClient(){
        return isSINOClient;
    }
    
    /**
     * The maximum GIOP minor version number used by this ORB.
    */
    public byte getMaxGIOPMinor(){
        return maxGIOPMinor ;
    }
    
    /**
     * Returns the maximum size of the threadpool.
     * This is setup in parseProperties.
     *
     * @return int the maximum size of the threadpool
     */
    public int getThreadPoolMaxSize()
    {
        return tpMaxSize;
    }
    
    /**
     * Returns the minimum size of the threadpool.
     * This is setup in parseProperties.
     *
     * @return int the minimum size of the threadpool
     */
    public int getThreadPoolMinSize()
    {
        return tpMinSize;
    }
    
    /**
     * Returns the timeout (inactivity) of the threadpool.
     * This is setup in parseProperties.
     *
     * @return long the timeout (inactivity) value of the threadpool
     */
    public long getThreadPoolTimeOut()
    {
        return tpTimeOut;
    }

    /**
     * Returns whether or not the threadpool is capable of "growing".
     * This is setup in parseProperties.
     *
     * @return boolean whether or not the threadpool is capable of "growing"
     */
    public boolean getThreadPoolIsGrowable()
    {
        return tpIsGrowable;
    }

    /**
     * Returns whether the server keepalive header should be sent.
     * The call stack is traced when tracing is on.
     *
     * @return boolean the server keepalive property
     */
    public boolean getServerKeepAlive( ) {
        if ( ORBRas.isTrcLogging ) {
            StackTraceElement [] ste = new Throwable().getStackTrace();
            StringBuffer buf      = new StringBuffer("ORB.getServerKeepAlive call stack: ");
            int          i        = 0;
            //find the original call
            while ( i < ste.length ) {
                if ( ste[i].toString().indexOf( "ORB.getServerKeepAlive" ) != -1 ) 
                    break;
                i++;
            }
            int origInit = i;

            for ( ; i < ste.length; i++ ) {
                if ( i > origInit )
                    buf.append( ", from " );
                buf.append( ste[i].toString() );
            } 
            
            ORBRas.orbTrcLogger.trace(4128L, this, "getServerKeepAlive:3511",
                "returns=" + serverKeepAlive + " : " + buf.toString() );

        }
        return serverKeepAlive;
    }

    /**
     * Create an empty NVList.
     *
     * @param  count  probable number of arguments in the NVList
     *
     * @return NVList the empty list
     */
    public NVList create_list(int count)
    {
        checkState() ;
        return new NVListImpl(this, count);
    }

    /**
     * Not implemented.
     *
     * @param  oper  an operation definition
     *
     * @return not supported
     */
    public NVList create_operation_list(org.omg.CORBA.Object oper)
    {
        throw new NO_IMPLEMENT("create_operation_list() not implemented",
                      1229125924, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Returns a NamedValue.
     *
     * @return NamedValue with the argument
     */
    public NamedValue create_named_value(String s, Any any, int flags)
    {
        checkState() ;
        return new NamedValueImpl(this, s, any, flags);
    }

    /**
     * Returns an empty ExceptionList.
     *
     * @return ExceptionList
     */
    public ExceptionList create_exception_list()
    {
        checkState() ;
        return new ExceptionListImpl();
    }

    /**
     * Creates a ContextList object. The initial contents are empty.
     *
     * @return ContextList object
     */
    public ContextList create_context_list()
    {
        checkState() ;
        return new ContextListImpl(this);
    }

    /**
     * Not implemented.
     */
    public Context get_default_context()
    {
        throw new NO_IMPLEMENT("get_default_context() not implemented",
                      1229125926, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Create an Environment object.
     *
     * @return Environment
     */
    public Environment create_environment()
    {
        checkState() ;
        return new EnvironmentImpl();
    }

    /**
     * Send multiple Request objects oneway, one after another on the
     * calling thread.
     *
     * @param  reqs  an array of requests
     */
    public void send_multiple_requests_oneway(Request[] reqs)
    {
        checkState() ;
        for (int i = 0; i < reqs.length; i++)
            reqs[i].send_oneway();
    }

    /**
     * Send multiple Request objects deferred, each on its own thread.
     *
     * @param  reqs  an array of requests
     */
    public void send_multiple_requests_deferred(Request[] reqs)
    {
        checkState() ;

        // Keep track of these requests
        for (int i = 0; i < reqs.length; i++)
            _dynamicRequests.addElement(reqs[i]);

        // Multi-thread these requests
        for (int i = 0; i < reqs.length; i++)
        {
            AsynchInvoke deferredOperation =
                new AsynchInvoke(this, (RequestImpl) reqs[i], true); // deferred

            // One new thread per request, with no pooling.
            new Thread(deferredOperation).start();

        }
    }

    /**
     * Do we have a new response
     *
     * @return boolean true if a response is available
     */
    public boolean poll_next_response()
    {
        checkState() ;
        Enumeration e = _dynamicRequests.elements();

        while (e.hasMoreElements())
        {
            if (((Request)e.nextElement()).poll_response())
                return true;
        }

        return false;
    }

    /**
     * Returns the next completed deferred request, waiting until one
     * is available.
     */
    public Request get_next_response() throws WrongTransaction
    {
        checkState() ;
        while (true)
        {
            // The flag is reset before the scan, so a response signalled after it is not missed.
            synchronized (_svResponseReceived)
            {
                _svResponseReceived.reset() ;
            }
            // The scan holds the list lock, so removing the request is consistent with the check.
            synchronized( _dynamicRequests )
            {
                Enumeration e = _dynamicRequests.elements();

                while (e.hasMoreElements())
                {
                    Request request = (Request)e.nextElement();

                    if (request.poll_response())
                    {
                        request.get_response(); // will not block

                        _dynamicRequests.removeElement(request);

                        return request;
                    }
                }
            }
            // No response yet, so wait for notifyResponse.

            synchronized (_svResponseReceived)
            {
                while ( !_svResponseReceived.value() )
                    try { 
						// Interrupts are swallowed. The loop waits until notifyResponse sets the
						// flag.
						_svResponseReceived.wait(); 
					}
		    		catch (InterruptedException e) { }

				_svResponseReceived.reset();
            }
        }
    }

	synchronized void notifyResponse() {
		synchronized (_svResponseReceived) {
			_svResponseReceived.set() ;
			_svResponseReceived.notify() ;
		}
	}

    /**
     * Converts given object into an ior
     *
     * @param theObject an object to convert into ior
     * @return IOR representation of the given <code>theObject</code>.
     */
    public IOR objectToIOR(org.omg.CORBA.Object theObject) {
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.entry(4100L, this, "objectToIOR:3735", theObject == null ? null : theObject.getClass().getName());
        }

        if (theObject == null) {
            throw new BAD_PARAM("Cannot create IOR for null object reference",
                                1229124117,
                                CompletionStatus.COMPLETED_NO);
        }

        IOR _ior;
        com.ibm.CORBA.iiop.ClientSubcontract _delegate = null;
        ObjectImpl stub;

        if (theObject instanceof DynamicStub) {
            stub = ((DynamicStub) theObject).getStub();
        }
        else {
            stub = (ObjectImpl) theObject;
        }

        try {
            Delegate d = stub._get_delegate();

            // A disconnected stub is treated as never exported, so it is connected again below.
            if (!(d instanceof DisconnectedDelegate)) {
                _delegate = (com.ibm.CORBA.iiop.ClientSubcontract) d;
            }
        } catch (BAD_OPERATION e) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, this, "objectToIOR:3763", e.toString()); 
            }
        }

        /*
         * Without a delegate the object was never exported, so
         * export it now.
         */
        if (_delegate == null) {
            // Stubs are connected through their own connect. Other objects are exported through
            // server subcontract 0.
            if (!(stub instanceof Stub)) {
                connect(theObject);
            } else {
                try {
                    ((Stub) stub).connect(this);
                } catch (RemoteException ex) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace( 8208L, this, "objectToIOR:3778", ex.toString() );
                    }
                }
            }
            // If Stub.connect failed, the RemoteException was only traced, and this delegate may
            // not be usable.
            _delegate = (com.ibm.CORBA.iiop.ClientSubcontract)stub._get_delegate();
        }

        _ior = _delegate.marshal();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "objectToIOR:3792");
        }

        return _ior;
    }


    /**
     * Converts given ior to an object
     *
     * @param ior an IOR to convert into an object
     * @return returns the object this ior represents
     */
    public org.omg.CORBA.Object IORToObject(IOR ior)
    {
        if (ior == null) {
            throw new BAD_PARAM("Cannot create object from null IOR",
                                1229124139,
                                CompletionStatus.COMPLETED_NO);
        }
      
        return new IorURL(ior, this).resolve(this);
    }

    /**
     * Converts a CORBA reference to a string
     *
     * @param theObject object to convert into a string
     * @return string representation of this object
     */
    public String object_to_string(org.omg.CORBA.Object theObject)
    {
        checkState() ;
        // LocalObjects cannot be stringified. A null reference yields the stringified null IOR.
        if( theObject instanceof LocalObject )
        {
            throw new MARSHAL( "LocalObjects cannot be externalized with object_to_string", 1330446340,
                               CompletionStatus.COMPLETED_NO );
        }
      
        if (theObject == null) 
            return com.ibm.rmi.IOR.NULL.stringify(this);

        return objectToIOR(theObject).stringify();
    }

    /**
     * Converts a string to a CORBA reference
     *
     * @param url the object reference in a string form
     * @return object which is represented by this string
     */
    public org.omg.CORBA.Object string_to_object(String url)
    {
        checkState() ;
        return objectURLToObject(createObjectURL(url));
    }
    
    /**
     * Creates an ObjectURL from a string.  The supported formats are:
     *
     * IOR:
     * corbaloc:
     * corbaname:
     * any other URL whose content is one of these forms
     */
    public static ObjectURL createObjectURL (String url) {
        return createObjectURL(url, 0);
    }

    private static ObjectURL createObjectURL (String url, int iter) {
        if ( ORBRas.isTrcLogging ) {
          ORBRas.orbTrcLogger.trace( 4100L, "com.ibm.rmi.corba.ORB", "createObjectURL:3861", url, Integer.toString(iter) );
        }

      // iter counts URL indirections. The top-level call is 0, so at most 2 fetched URLs are
      // followed before BAD_PARAM.
      if ( iter > maxObjectURLIterations ) 
          throw new BAD_PARAM( "Too many ObjectURL indirections",
                                1330446343,
                                CompletionStatus.COMPLETED_NO );
	if(url == null )
            throw new BAD_PARAM( "String is null",
                                 1330446343,
                                 CompletionStatus.COMPLETED_NO);

	String s = url.trim();

        // The IOR, corbaloc and corbaname prefixes are matched case-insensitively.
        if ( s.length() >= "corbaloc:".length() &&
             "corbaloc:".equalsIgnoreCase(
                                             s.substring(0, "corbaloc:".length()) 
                                                               ) ) {
            return new Corbaloc(s);
        }

        if ( s.length() >= "corbaname:".length() &&
             "corbaname:".equalsIgnoreCase(
                                             s.substring(0, "corbaname:".length()) 
                                                                 ) ) {
            return new Corbaname(s);
        }

	if (s.regionMatches(true, 0, "IOR:", 0, 4))
            return new IorURL(s);

	URL     theurl;
	try {
		theurl = new URL(s);
	} catch (MalformedURLException ex) {
                ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.corba.ORB", "createObjectURL:3916", ex);
                throw new BAD_PARAM(s + ":" + ex.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
	}
	
	
	try (BufferedReader br = new BufferedReader(new InputStreamReader(theurl.openStream()))) {
		// Only the first line of the fetched content is used. It is parsed again as another object
		// URL.
		s = br.readLine();
	} catch (IOException iex) {
            
                ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.corba.ORB", "createObjectURL:3933", iex);
                throw new BAD_PARAM(s + ":" + iex.toString(), 1330446346, CompletionStatus.COMPLETED_NO);

	}

	return createObjectURL(s, iter + 1);
    }

    public org.omg.CORBA.Object objectURLToObject(ObjectURL url) {
        checkState() ;

        if( url == null )
            throw new BAD_PARAM("Cannot create object from null ObjectURL",
                                1229124142,
				CompletionStatus.COMPLETED_NO);

        if (url.isIOR())
            return ((IorURL) url).resolve(this);

        // Anything not flagged as an IOR is assumed to be a Corbaloc, including Corbaname.
        return ((Corbaloc) url).resolve(this);
    }

    /**
     * Exports an object so that it is ready for processing
     */

    public void connect(org.omg.CORBA.Object theObject)
    {
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.entry(4100L, this, "connect:3976", theObject == null ? null : theObject.getClass().getName());
        }

        checkState();
        try 
            {
                getSubcontractRegistry().getServerSubcontract(0).createObjref(null, theObject, getTransportManager().getServerIIOPProfile());
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "connect:3989", e);
                throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:" + e.toString(),
                                      1229126543,
                                      CompletionStatus.COMPLETED_NO);
            }

        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.exit(4100L, this, "connect:4001");
        }
    }
    
    public void internalConnect(org.omg.CORBA.Object theObject)
    {
        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.entry(4100L, this, "internalConnect:4011", theObject == null ? null : theObject.getClass().getName() );
        }

        // Without client callbacks the object is exported normally. With them it is created
        // without a server profile.
        if(!clientCallback)
        {
            connect(theObject);

            if (ORBRas.isTrcLogging) {
              ORBRas.orbTrcLogger.exit(4100L, this, "internalConnect:4019");
            }

            return;
        }
            
        try {
            getSubcontractRegistry().getServerSubcontract(0).createObjref(null, theObject, null);
        } catch (Exception e) {
    
            ORBRas.orbTrcLogger.exception(4104L, this, "internalConnect:4034", e);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:" + e.toString(),
                                  1229126544,
                                  CompletionStatus.COMPLETED_NO);
        }

        if (ORBRas.isTrcLogging) {
           ORBRas.orbTrcLogger.exit(4100L, this, "internalConnect:4045");
        }
    }
    
    /** 
     * Removes an object from the ORB by destroying its object
     * reference in the matching server subcontract.
     */
    public void disconnect(org.omg.CORBA.Object theObject)
    {
        checkState() ;
        
        // Purge the tie from the stub cache
        Utility.purgeStubForTie(theObject);
        
        try{
            ObjectImpl stub;
            if (theObject instanceof DynamicStub) {
                stub = ((DynamicStub) theObject).getStub();
            }
            else {
                stub = (ObjectImpl) theObject;
            }

           
            Delegate d = stub._get_delegate();
            if (!(d instanceof DisconnectedDelegate)) {
                com.ibm.CORBA.iiop.ClientSubcontract _delegate = (com.ibm.CORBA.iiop.ClientSubcontract) d;
                IOR _ior = _delegate.marshal();
                ObjectKey okey = _ior.getProfile().getObjectKeyObject();
                ServerSubcontract ssub =
                    getSubcontractRegistry().getServerSubcontract(okey);

                if( ssub != null ) {
                    ssub.destroyObjref( theObject );
                }
                else {
                    throw new OBJ_ADAPTER(
                                   "Couldn't get subcontract for key " + okey,
                                   1229126534,
                                   CompletionStatus.COMPLETED_MAYBE);
                }
            }
        } catch (BAD_OPERATION e) {
            // The object has no delegate; nothing to disconnect

        } catch ( OBJ_ADAPTER e ) {
            // Rethrown as is, so it is not wrapped by the generic handler below.
            throw e;

        } catch (Exception e) {

            ORBRas.orbTrcLogger.exception(4104L, this, "disconnect:4093", e);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + e.toString(),
                                  1229126545,
                                  CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Returns the typecode for a primitive kind
     *
     * @param  type  type kind
     *
     * @return TypeCode the primitive type code
     */
    public TypeCode get_primitive_tc(TCKind type)
    {
        checkState() ;
        return TypeCodeImpl.get_primitive_tc(type);
    }

    /**
     * Returns a struct type code
     *
     * @param  id  repository id
     * @param  name  simple name
     * @param  members  the member list
     *
     * @return TypeCode the type code representation of struct
     */
    public TypeCode create_struct_tc(String id,
                                     String name,
                                     StructMember[] members)
    {
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_struct, id, name, members);
    }

    /**
     * Returns a union type code
     *
     * @param  id  repository id
     * @param  name  simple name
     * @param  discriminator_type  the discriminator type
     * @param  members  the member list
     *
     * @return TypeCode the type code representation of union
     */
    public TypeCode create_union_tc(String id,
                                    String name,
                                    TypeCode discriminator_type,
                                    UnionMember[] members)
    {
        checkState() ;
        return new TypeCodeImpl(this,
                                TCKind._tk_union,
                                id,
                                name,
                                discriminator_type,
                                members);
    }


    /**
     * Returns an enum type code
     *
     * @param  id  repository id
     * @param  name  simple name
     * @param  members  the member list
     *
     * @return TypeCode the type code representation of enum
     */
    public TypeCode create_enum_tc(String id, String name, String[] members)
    {
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_enum, id, name, members);
    }


    /**
     * Returns an alias type code
     *
     * @param  id  repository id
     * @param  name  simple name
     * @param  original_type  the original type code
     *
     * @return TypeCode the type code representation of alias
     */
    public TypeCode create_alias_tc(String id, String name, TypeCode original_type)
    {
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_alias, id, name, original_type);
    }

    /**
     * Returns an exception type code
     *
     * @param  id  repository id
     * @param  name  simple name
     * @param  members  the member list
     *
     * @return TypeCode the type code representation of exception
     */
    public TypeCode create_exception_tc(String id,
                                        String name,
                                        StructMember[] members)
    {
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_except, id, name, members);
    }

    /**
     * Returns an interface type code
     *
     * @param  id  repository id
     * @param  name  simple name
     *
     * @return TypeCode the type code representation of interface
     */
    public TypeCode create_interface_tc(String id, String name)
    {
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_objref, id, name);
    }

    /**
     * Returns a string type code
     *
     * @param  length  the bound
     *
     * @return TypeCode the type code representation of string
     */
    public TypeCode create_string_tc(int length)
    {
        checkState() ;

        return new TypeCodeImpl(this, TCKind._tk_string, length);
    }

    /**
     * Returns a wstring type code.
     *
     * @param  length  the bound
     *
     * @return TypeCode the type code representation of wstring
     */
    public TypeCode create_wstring_tc(int length)
    {
        checkState() ;

        return new TypeCodeImpl(this, TCKind._tk_wstring, length);
    }

    /**
     * Returns a sequence type code
     *
     * @param  length  the bound
     * @param  contents  the element type code
     *
     * @return TypeCode the type code representation of sequence
     */
    public TypeCode create_sequence_tc(int length, TypeCode contents)
    {
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_sequence, length, contents);
    }


    /**
     * Returns a recursive sequence type code, whose element type is an
     * enclosing type identified by its offset.
     *
     * @param  bound   the total number of elements with a sequence
     * @param  offset  the offset of the enclosing type
     *
     * @return TypeCode the type code representation of recursive
     * sequence
     */
    public TypeCode create_recursive_sequence_tc(int bound, int offset)
    {
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, offset);
    }


    /**
     * Returns an array type code
     *
     * @param  length  the array length
     * @param  contents  the element type code
     *
     * @return TypeCode the type code representation of array
     */
    public TypeCode create_array_tc(int length, TypeCode contents)
    {
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_array, length, contents);
    }

    /**
     * Returns a typecode representing a native type
     *
     * @param id the repository id
     * @param name the simple name
     * @return a TypeCode representation of a native type
     */
    public TypeCode create_native_tc(String id, String name)
    {
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_native, id, name);
    }     

    /**
     * Returns a typecode representing an abstract interface data type.
     *
     * @param id the interface id
     * @param name the interface name
     * @return a TypeCode representation of an abstract interface
     * data type.
     */
    public TypeCode create_abstract_interface_tc(String id,String name)
    {
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_abstract_interface, id, name);
    }

    /**
     * Returns a typecode representing a fixed data type.
     *
     * @param digits the number of digits
     * @param scale the scale of the fixed
     * @return a TypeCode representation of a fixed type.
     */

    public TypeCode create_fixed_tc(short digits, short scale)
    {
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
    }

    /**
     * Returns a typecode representing a valuetype data type.
     *
     * @param id the id of the data type
     * @param name the name of the data type
     * @param type_modifier specifies whether the value type is
     * abstract, custom marshaled, or neither
     * @param concrete_base specifies the base valuetype if it exists
     * @param members specifies the members of the valuetype
     * @return a TypeCode representation of a valuetype
     */
    public TypeCode create_value_tc(String id, String name,
                                    short type_modifier,
                                    TypeCode concrete_base,
                                    ValueMember[] members)
    {
        checkState() ;
        if (concrete_base == null) concrete_base = new TypeCodeImpl(TCKind._tk_null);

        return new TypeCodeImpl(this, TCKind._tk_value, id, name,
                                type_modifier, concrete_base, members);
    }

    /**
     * Returns a recursive typecode.
     *
     * @param id the id of the data type
     * @return a recursive TypeCode.
     */
    public TypeCode create_recursive_tc(String id)
    {
        checkState() ;
        return new TypeCodeImpl( this, id );
    }

    /**
     * Returns a typecode representing a boxed valuetype.
     *
     * @param id the id of the data type
     * @param name the name of the data type
     * @param boxed_type the boxed type
     * @return a TypeCode representation of a valuetype
     */
    public TypeCode create_value_box_tc(String id, String name,
                                        TypeCode boxed_type)
    {
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_value_box, id, name,
                                boxed_type);
    }
    

    /**
     * Returns an empty any
     *
     * @return an empty any
     */
    public Any create_any()
    {
        checkState() ;
        return new AnyImpl(this);
    }

    /**
     * Registers a typecode under its id.
     *
     * @param id the repository id
     * @param typecode the typecode to register
     */
    public static synchronized void setTypeCode( String id, TypeCodeImpl typecode ) {
        // The first typecode is kept in static fields. The static map is created only when a
        // second id arrives, and the saved entry is moved into it.
        if( typeCodeMap == null ) {
            if( savedId == null ) {
                savedId   = id;
                savedCode = typecode;
                return;
            }
            typeCodeMap = new Hashtable( 64 );
            typeCodeMap.put( savedId, savedCode );
            savedId   = null;
            savedCode = null;
        }
        typeCodeMap.put(id, typecode);
    }


    /**
     * Returns the typecode registered under this id, otherwise
     * null.
     *
     * @param id the repository id
     *
     * @return the typecode registered by this id
     */
    public static synchronized TypeCodeImpl getTypeCode( String id )
    {
        // It reads the static map, or the single saved pair if the map does not exist yet; the
        // class lock is shared with setTypeCode.
        if( typeCodeMap == null ) {
            if( savedId == null )
                return null;
            else
                return id.equals( savedId ) ?
                    savedCode :
                    null;
        }
        return (TypeCodeImpl)typeCodeMap.get(id);
    }

    /**
     * Lists the names of the initial services
     *
     * @return Array of service names
     */
    public String[] list_initial_services()
    {
        checkState() ;
        return initialReferenceClient.list_initial_services();
    }

    /**
     * Resolves an initial service such as NameService
     *
     * @param  name  name of the service
     *
     * @return Object the service object
     */
    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName
    {
        checkState() ;
        return initialReferenceClient.resolve_initial_references(name);
    }
    
    protected org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] remoteServices) throws InvalidName
    {
    	return initialReferenceClient.resolve_initial_references_remote(name, remoteServices);
    }
    
    protected String[] list_initial_services_remote(String[] remoteServices)
    {
    	return initialReferenceClient.list_initial_services_remote(remoteServices);
    }

    /**
     * Waits on shutdownObj until it is notified.
     */
    public void run()
    {
        checkState() ;
        synchronized (shutdownObj) {
            try {
                 // Blocks until shutdownObj is notified. An interrupt also ends the wait and
                 // returns.
                 shutdownObj.wait();
            } catch (InterruptedException ie) {
                 // Nothing we can do
            }
        }
    }


    /**
     * Not implemented.
     */
    public boolean work_pending()
    {
        throw new NO_IMPLEMENT("work_pending() not implemented",
                      1229125929, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Not implemented.
     */
    public void perform_work()
    {
        throw new NO_IMPLEMENT("perform_work() not implemented",
                      1229125930, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Register a ValueFactory
     */
    public ValueFactory register_value_factory(String id, ValueFactory factory)
    {
        if (id == null || factory == null) {
            throw new BAD_PARAM(((id == null) ? "repositoryID" : id + ":" + "valueFactory") +
                                " is null",
                                1330446337,
                                CompletionStatus.COMPLETED_NO);
        }

        J2EEContainerPlugin plugin = getJ2EEContainerPlugin();
        try {
            if (plugin != null)
              plugin.checkRegister_value_factory(id);
          }
          catch (NO_PERMISSION e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "register_value_factory:4538", e);
            throw e;
          }

        // Returns the factory previously registered under the id, or null. The J2EE plugin may
        // veto the registration with NO_PERMISSION.
        return (ValueFactory)valueFactoryCache.put(id, factory);
    }

    /**
     * Unregister a ValueFactory
     */
    public void unregister_value_factory(String id)
    {
        if (id == null) {
            throw new BAD_PARAM("repositoryID is null", 
                                1330446337,
                                CompletionStatus.COMPLETED_NO);
        }
	
	J2EEContainerPlugin plugin = getJ2EEContainerPlugin();
	try {
	    if (plugin != null)
		plugin.checkUnregister_value_factory(id);
	}
        catch (NO_PERMISSION e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "unregister_value_factory:4572", e);
            throw e;
        }

        // Removing an id that was never registered is an error.
        if (valueFactoryCache.remove(id) == null) {
            throw new BAD_PARAM(id + " not in value factory cache",
                                1330446337, 
                                CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Lookup a ValueFactory
     */
    public ValueFactory lookup_value_factory(String id)
    {
        // Lookup in the cache first
        ValueFactory factory = (ValueFactory)valueFactoryCache.get(id);
        if (factory != null) {
            return factory;
        }

        // Otherwise try to load a factory class
        try {
            // A cache miss tries to load a factory class. The result is not cached.
            return Utility.getFactory(null, null, null, id);   
        } catch (MARSHAL mi) { 
           ORBRas.orbTrcLogger.exception(4104L, this, "lookup_value_factory:4606", mi);
            throw new BAD_PARAM(id + ":" + mi.toString(),
                                1330446337, 
                                CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Returns the IOR of the cached CodeBase servant for this partner version.
     */
    protected IOR getServantIOR(PartnerVersion version) {
        return ((com.ibm.CORBA.iiop.ClientSubcontract) getCodeBaseServant(version)._get_delegate()).marshal();
    }

    /**
     * Returns the CodeBase servant for this partner version, creating and
     * caching it on first use. Partners that use wchar and those that
     * don't get separate servants.
     */
    protected ObjectImpl getCodeBaseServant(PartnerVersion version){

        // Partners are split by wchar use into two cached servants, each created and exported on
        // first use.
        if (PartnerVersionUtil.useWChar(version.getPartnerMajor(), version.getPartnerMinor()) ) {
            if (servantNew == null) {
                servantNew = createCodeBaseServant(version);
            }
            return servantNew;

        } else {
  
            if (servantOld == null){
                servantOld = createCodeBaseServant(version);
            }
            return servantOld;
        }
    }

    /**
      * Creates and connects a CodeBase servant for the given partner version.
      */
    private ObjectImpl createCodeBaseServant(PartnerVersion version){
        FVDCodeBaseImpl codeBaseImpl = new FVDCodeBaseImpl();

        codeBaseImpl.setPartnerVersion(version.getPartnerMajor(), version.getPartnerMinor(), version.getPartnerExtended());	

        CodeBase_Tie codeBaseServant = new CodeBase_Tie(codeBaseImpl);

        internalConnect(codeBaseServant);

        return codeBaseServant;
    }

    /**
     * Registers an initial reference.
     *
     * @param corbaName the service name
     * @param obj the service object
     * @exception InvalidName
     */

    protected void register_initial_reference( String corbaName , org.omg.CORBA.Object obj) throws InvalidName {
       initialReferenceClient.register_initial_reference (corbaName, obj);
    }

    /**
     * Method to register policy factory for a given policy type.
     *
     * @param policyType the policy type
     * @param factory the factory
     */

    public void register_policy_factory( int policyType, PolicyFactory factory ) {
      Integer policyTypeObj = new Integer( policyType );
      synchronized( policyFactories ) {
          // Each policy type can have only one factory. A second registration fails, and no
          // replacement is possible.
          if( policyFactories.containsKey( policyTypeObj ) ) {
              throw new BAD_INV_ORDER( "A PolicyFactory already exists for PolicyType " +
                                       policyType, 1330446352,
                                       CompletionStatus.COMPLETED_NO);
          }

        // put the factory into the map
        policyFactories.put( policyTypeObj, factory );
      }
    }

    public PolicyFactory get_policy_factory( int policyType ) {
        return (PolicyFactory)policyFactories.get( new Integer( policyType ) );
    }

    /**
     * Method to create a policy for a given type and Any.
     *
     * @param type the policy type
     * @param val the policy value
     * @return the policy
     */

    public Policy create_policy( int type, Any  val) 
        throws PolicyError
    {
        checkState() ;
        Integer policyTypeObj = new Integer( type );
        if( !policyFactories.containsKey( policyTypeObj ) ) {
            throw new PolicyError( "A PolicyFactory does not exist for PolicyType "
                                                 + type, org.omg.CORBA.BAD_POLICY.value );
        }

        return ((PolicyFactory)policyFactories.get( policyTypeObj )).
                  create_policy( type, val );
    }

    /** add a new service to the INS registry; local objects are skipped
      */
    protected void publishINSService(String publishName, org.omg.CORBA.Object service)
    {

        // Local objects are never published, because they have no remote reference.
        if (service instanceof LocalObject )
        {   
           return;
        }    

        // The registry is created lazily and attached to the subcontract registry on the first
        // publish.
        if (insRegistry == null) {
            insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB)this);
            ((com.ibm.rmi.SubcontractRegistry)this.getSubcontractRegistry()).
                setINSRegistry(insRegistry);
        }

        insRegistry.registerService( publishName, service );
    }

    /**
     * Returns a PMIPlugin.  This will return null if the PMIPlugin
     * does not currently exist.
     */
    public PMIPlugin getPMIServer() {
      if (checkedPMIPlugin) return pmiServer;
           
      int initState = checkState(true);   // Check state, allowing shutdown.
                   

      if (pluginRegistry != null)
          pmiServer = (PMIPlugin) pluginRegistry.getPlugin( "com.ibm.CORBA.iiop.PMIPlugin" );

      // Same caching rule as getWLMPlugin: a null result is final only after init.
      if (pmiServer != null || initState > ACTIVE) 
               checkedPMIPlugin = true;
            
      return pmiServer;
            
    }
    
    /**
     * Returns a LSDPlugin.  This will return null if the LSDPlugin
     * does not currently exist.
     */
    public LSDPlugin getLSDPlugin() {
      if (checkedLSDPlugin) return lsdPlugin;
           
      int initState = checkState(true);   // Check state, allowing shutdown.
                   

      if (pluginRegistry != null)
          lsdPlugin = (LSDPlugin) pluginRegistry.getPlugin( "com.ibm.CORBA.iiop.LSDPlugin" );

      // Same caching rule: a null result during init is not cached.
      if (lsdPlugin != null || initState > ACTIVE) 
          checkedLSDPlugin = true;
            
      return lsdPlugin;
            
    }
    
    /**
     * Returns a J2EEContainerPlugin.  This will return null if the J2EEContainerPlugin
     * does not currently exist.
     */
    public J2EEContainerPlugin getJ2EEContainerPlugin() {
      if (checkedJ2EEPlugin) return j2EEPlugin;
           
      int initState = checkState(true);   // Check state, allowing shutdown.
                   

      if (pluginRegistry != null)
          j2EEPlugin = (J2EEContainerPlugin) pluginRegistry.getPlugin( "com.ibm.CORBA.iiop.J2EEContainerPlugin" );

      // Same caching rule: a null result during init is not cached.
      if (j2EEPlugin != null || initState > ACTIVE) 
        checkedJ2EEPlugin = true;
            
      return j2EEPlugin;
            
    }
    
    /**
     * Returns an arbitrary plugin from the ORB's plugin registry.
     * @param key the registered identifier of the plugin
     * @return the plugin identified by <code>key</code>, or null if there is no plugin registry
     */
    public Plugin getPlugin( String key ) {checkState();return pluginRegistry==null?null:pluginRegistry.getPlugin(key);}

    /**
     * Returns an array of plugins from the ORB's plugin registry matching <code>key</code>.
     * @param key the registered identifier prefix of the plugin
     * @return An array of the plugins matching <code>key</code>, or null if there is no plugin registry
     */
    public Plugin[] getPlugins(String key) {checkState();return pluginRegistry==null?null:pluginRegistry.getPlugins(key);}

    /**
     * Returns all the plugins currently registered with this ORB.
     * @return all the plugins registered with this ORB, or null if there is no plugin registry
     */
    public Plugin[] getPlugins() {checkState();return pluginRegistry==null?null:pluginRegistry.getPlugins();}
    
    /**
     * Stores the servant object of a proxied invocation for the current thread.
     */
    public void setProxyServantInvoke(ServantObject servantInvoke) {
        proxyInvoke.set(servantInvoke);
    }
    
    /**
     * Returns the servant object stored for the current thread.
     */
    public ServantObject getProxyServantInvoke() {
        return (ServantObject)proxyInvoke.get();
    }
    
    /**
     * Clears the servant object stored for the current thread.
     */
    public void clearProxyServantInvoke() {
        proxyInvoke.set(null);
    }

    /**
     * Gets the ORB life cycle state.
     *
     * @return The integer state, one of NOTREADY, ACTIVE, INITIALIZED,
     *         SHUTDOWN, INACTIVE or DESTROYED.
     */
   public int getState(){
        return orbState;
    }

    /**
     * Sets the ORB life cycle state.
     *
     * @param state an <code>int</code> that is
     * equivalent to one of the life cycle state constants.
     */
    protected void setState(int state){
        this.orbState = state;
    }

    /**
     * Tests the life cycle state of the ORB, throwing an exception if
     * the ORB is not usable.
     */
    protected void checkState() {
        checkState(false);
    }
  
    /**
     * Tests the life cycle state of the ORB. Throws BAD_INV_ORDER if the
     * ORB is not initialized or (unless allowed) inactive, and
     * OBJECT_NOT_EXIST if it has been destroyed.
     *
     * @param okayToBeShutdown true if an inactive ORB is acceptable
     * @return the current state
     */
    protected int checkState(boolean okayToBeShutdown) {
        int savedState = getState();
    
        switch (savedState) {
          case NOTREADY:
            throw new BAD_INV_ORDER("ORB has not been initialized",
                                    1229123845,
                                    CompletionStatus.COMPLETED_NO);
          // INACTIVE is allowed only when the caller asks for it. SHUTDOWN and ACTIVE states
          // always pass.
          case INACTIVE:{
              if (!okayToBeShutdown){
                  throw new BAD_INV_ORDER("ORB has been shut down",
                                          1330446340,
                                          CompletionStatus.COMPLETED_NO);
              }
              break;
          }
          case DESTROYED: {
              throw new OBJECT_NOT_EXIST("ORB has been destroyed",
                                         1229126692,
                                         CompletionStatus.COMPLETED_NO);
          }
          default:
              break;
        } // switch
    
        return savedState;
    }

    /**
     * Gets the SubcontractRegistry.
     *
     * @return an instance of <code>SubcontractRegistry</code>
     */
     public SubcontractRegistry getSubcontractRegistry()
    {
        return subcontractRegistry;
    }

   
    /*****************************************
     * Abstract Methods                      *
     *****************************************/
    
    protected abstract ClientGIOP getClientGIOP();

    protected abstract CDRInputStream newInputStream(byte[] buf, int size);

    protected abstract CDRInputStream newInputStream(byte[] buf, int start, int size, int headerPadding);

    protected abstract CDRInputStream newInputStream(byte[] buf, int start, boolean copy);

    protected abstract CDRInputStream newInputStream(byte[] buf, int start, boolean copy, int index, int limit);

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int size, int headerPadding);

    protected abstract IIOPOutputStream newOutputStream(Connection conn);

} // End of ORB class
