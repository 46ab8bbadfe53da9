package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.CacheFactory;
import com.ibm.jtc.orb.map.CachingFactory;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.jtc.orb.map.MapFactory;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Comparator;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ValueMember;

/**
 * An ObjectStreamClass describes a class that is serialized or
 * externalized in the RMI-IIOP stream protocol.
 */

public class ObjectStreamClass
    implements ClassDescription, Serializable
{
    /**
     * kDefaultUID marks UIDs and hashes not yet computed. It is also the result when digest
     * writing fails with an IOException.
     */
    public final static long kDefaultUID = -1;

    /**
     * Shared empty arrays avoid allocating on every call. noFields is returned directly by
     * getFields() and getLocalFields().
     */
    private static final Object [] noArgsList = new Object[0];
    private static final Class[] noTypesList = new Class[0];
    private static final ObjectStreamField[] noFields = new ObjectStreamField[0];

   /**
    * Cache of the abstract interface checks, one bit per style:
    * 0x01 = old definition of abstract
    * 0x02 = refined definition of abstract (no non-Remote methods)
    * 0x04 = correct definition of abstract (no non-Remote methods, inherited ones included)
    *
    * The low bits hold the cached results; the same bits shifted left by
    * CACHE_SHIFT mark whether a result has been cached.
    */
    private byte isAbstractInterface = 0;         // cache by default not abstract

    private final static byte OLD_ABSTRACT = 1;
    private final static byte CURRENT_ABSTRACT = 1 << 1;
    private final static byte CORRECT_ABSTRACT = 1 << 2;

    private final static byte CACHE_SHIFT = 1 << 2;
    
   /**
    * Description of whether the Class of this OSC is remote
    */
    private int isRemoteInterface = -1;

   /**
    * Description of whether the Class of this OSC is any
    */
    private int isAny = -1; // cache by default not any


    /**
     * serialVersionUID is fetched from the class if and only if
     * it is explicitely declared in the class. If it is not,
     * the computed hash is returned instead.
     */

    private boolean hasSerialVersionUIDField = false;

    /**
     * Flag to indicate whether the old SUID would be required
     */

    private boolean mayNeedOldSUID = false;

    private static Method methodHasStaticInitializer = null; 
 
    private static final String thisClassName = "com.ibm.rmi.io.ObjectStreamClass";

    private boolean notInitialized = true;

    private static final ObjectStreamClassCachingFactory OSC_CACHING_FACTORY =
            ObjectStreamClassCachingFactory.INSTANCE;

    static {
        try {
            // The reflective hasStaticInitializer lookup happens once, at class load. If the
            // method is missing, class initialization fails.
            methodHasStaticInitializer = getDeclaredMethod(java.io.ObjectStreamClass.class,
                                                           "hasStaticInitializer",
                                                           new Class[]{Class.class});
        } catch (NoSuchMethodException e) {
            ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.io.ObjectStreamClass",
                                          "<clinit>:266", e);
            final RuntimeException wrapper = new RuntimeException("java.io.ObjectStreamClass." +
                                                                  "hasStaticInitializer");
            wrapper.initCause(e);
            throw wrapper;
        }
        setAccessible(methodHasStaticInitializer);
    }

    /**
     * Returns true if the described class is treated as an abstract
     * interface when talking to the given partner ORB.
     */
    public final boolean isAbstractInterface(PartnerVersion partnerVer)
    {
        boolean isRMIIIOPORB = false;
        // With no partner version, or a partner that is not an IBM ORB, the strictest definition,
        // CORRECT_ABSTRACT, is used.
        byte styleCode = CORRECT_ABSTRACT;
        if ( partnerVer != null ){
            short partnerVersion = partnerVer.getPartnerMajor();
            isRMIIIOPORB =  PartnerVersionUtil.isIBMORB( partnerVersion );

            if (isRMIIIOPORB) {
                isRMIIIOPORB = PartnerVersionUtil.useSmartMarshaling( partnerVersion,
                    partnerVer.getPartnerMinor()  );
                
                // IBM partners get CURRENT_ABSTRACT when smart marshaling applies to their
                // version, and OLD_ABSTRACT otherwise.
                styleCode = isRMIIIOPORB ? CURRENT_ABSTRACT : OLD_ABSTRACT;
            }
        }

        //any type is semantically equivalent to an interface with
        //no methods
 
        if (isRMIIIOPORB || !isAny()) {
            return isAbstractInterface(styleCode);
        } else {
            return false;
        }
    }

   /**
    * Determine, using the cache, if the class is an abstract interface
    * according to the given style.
    * @param style the definition of abstract to check
    */
   private final synchronized boolean isAbstractInterface(byte style) {
       if(ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.trace(4112L, this, 
                                    "isAbstractInterface: style="+Integer.toBinaryString(style)+"b"+
                                    " cacheStatus="+Integer.toBinaryString(isAbstractInterface)+"b"+
                                    " ofClass="+ofClass, name);
       boolean result = false;
       // The "cached" mark for a style is the style bit shifted left by CACHE_SHIFT (4). For
       // example, CURRENT_ABSTRACT 0x02 is marked cached by 0x20, and its result lives in bit
       // 0x02. Each style is computed at most once per descriptor.
       byte cacheCheckStyle = (byte)(style << CACHE_SHIFT);
       if ((cacheCheckStyle & isAbstractInterface) == 0) {
           // A class also counts as abstract if RepositoryId.isAbstractBase says so, whatever the
           // style check returns.
           result = isRMIAbstractInterface(style) || RepositoryId.isAbstractBase(ofClass);

           // Mark the style as cached before storing the result, then set or clear only that
           // style's result bit. Results for the other styles are left as they were.
           isAbstractInterface |= cacheCheckStyle;
           if (result) {
               isAbstractInterface |= style;
           } else {
               isAbstractInterface &= ~style;
           }
       } else {
           result = (isAbstractInterface & style) != 0;
       }
       
       return result;
    }

    /**
     * Determine if the Class is a remote interface.
     * @return true if it is a remote interface false otherwise.
    */

    public boolean isRemoteInterface() {
	// -1 means not yet computed; 0 and 1 are the cached false and true.
	if (isRemoteInterface == -1) {
	    // Only interfaces can be remote. An interface is remote if it extends java.rmi.Remote or
	    // org.omg.CORBA.Object.
	    if (!ofClass.isInterface()) {
		isRemoteInterface = 0;
	    } else if (java.rmi.Remote.class.isAssignableFrom(ofClass)) {
                isRemoteInterface = 1;
            } else if (org.omg.CORBA.Object.class.isAssignableFrom(ofClass) ) {
                isRemoteInterface = 1;
            } else {
		isRemoteInterface = 0;
            }
	}
	return isRemoteInterface == 1;
    }



    /**
     * Determine if the Class is an valuetype
     * @return true if it is a valuetype false otherwise.
    */

    public boolean isValueType(PartnerVersion partnerVer) {
        // A value type is anything that is not one of the "any" types, not a remote interface and
        // not abstract for this partner.
        return !isAny() && !isRemoteInterface() && !isAbstractInterface(partnerVer);
    }

    /**
     * Determine if the Class represents java.lang.Object, java.io.Serializable
     * or java.io.Externalizable
     * @return true if it represents one of them, false otherwise.
    */

    public boolean isAny() {
	if (isAny == -1) {
	    if (ofClass == Object.class
                 || ofClass == Serializable.class
                 || ofClass == java.io.Externalizable.class) {
                isAny = 1;
            } else {
		isAny = 0;
            }
	}
	return isAny == 1;
    }

    /**
     * Lookup a Class's Serial Stream Descriptor, creating and
     * initializing it if it is not cached yet.
     */
    public static ObjectStreamClass lookup(java.lang.Class cls)
    {
	return OSC_CACHING_FACTORY.get(cls);
    }
    
    /**
     * This is called to construct a new ObjectStreamClass instance for
     * lookup.
     */
    private static ObjectStreamClass newInstance(java.lang.Class cls) {
	// Externalizable takes precedence over Serializable: an Externalizable class is recorded with
	// serializable false.
	boolean externalizable = java.io.Externalizable.class.isAssignableFrom( cls );
	boolean serializable = externalizable ? false : Serializable.class.isAssignableFrom( cls );
	ObjectStreamClass superDesc = null;
	Class superClass = cls.getSuperclass();
    	if (superClass != null && superClass != Class.class) {
	    // The superclass descriptor is looked up, and so built, first. The whole chain of
	    // superclass descriptors therefore exists before this one is constructed.
	    superDesc = OSC_CACHING_FACTORY.get( superClass );
	}
        return new ObjectStreamClass(cls, superDesc, serializable, externalizable);
    }

    /**
     * Return the qualified Java class name of the described class.
     */
    public final String getName()
    {
	return name;
    }

     /**
     * Return the serialVersionUID used to describe the Serializable class.
     */
    private final long getSerialVersionUID()
    {
        // An explicit static final serialVersionUID wins; otherwise the SHA-based value computed
        // in init0() is used.
        return hasSerialVersionUIDField ? suid : computedSuid;
    }

    /**
     * Return the appropriate serialVersionUID. If we are
     * required to use the old serialVersionUID and we need it,
     * we return it else - we use the general mechanism of returning
     * the SUID.
     */
    public final long getSerialVersionUID(boolean oldVer)
    {
        // The computed value is returned instead of the declared one only when the caller asks for
        // the old form and the declared field is not private.
        return (oldVer && mayNeedOldSUID) ? computedSuid :
                                            getSerialVersionUID();
    }

    /**
     * Return the appropriate RMI hash value hash. If we are
     * required to use the old RMI hash value we do so else - we use the
     * general mechanism of returning the RMI hash value.
     */
    public final long getRMIHashCode(boolean oldVer)
    {
        // Both hashes are always computed in init0(); oldVer only picks which one is returned.
        return oldVer ? oldComputedHashCode : computedHashCode;
    }

    /**
     * Return the Class originally associated with the described Class
     */
    public final Class forClass()
    {
	return ofClass;
    }

    /**
     * Return the Class originally associated with the described Class
     */
    public Class getType() {
	return ofClass;
    }

    /**
     * Return the fields of the Class described by the ObjectStreamClass,
     * i.e., the ObjectStreamFields of the Serializable fields of the
     * described class.
     */
    public ObjectStreamField[] getFields() {
	// Callers get a copy, so they cannot reorder or replace the shared array. The empty array is
	// immutable, so it is returned as is.
	if (fields.length > 0) {
            ObjectStreamField[] ret = new ObjectStreamField[fields.length];
            System.arraycopy(fields, 0, ret, 0, fields.length);
            return ret;
        } else {
            return fields;
        }
    }

    /**
     * Return the fields of the Class in it's local definition
     */
    public ObjectStreamField[] getLocalFields()
    {
	if (localFields.length > 0) {
	    ObjectStreamField [] localCopy = new ObjectStreamField[localFields.length];
	    System.arraycopy(localFields, 0, localCopy, 0, localFields.length);
	    return localCopy;
	} else {
	    return localFields;
	}
    }
    
    /**
     * Return the ObjectStreamField of the Class which matches the ValueMember.
     *
     * This is used by Streams to find the local ObjectStreamField which will
     * be used during reflection when reading or writing a field.
     *
     * If the field type is not compatible, throw InvalidClassException
     *
     *@returns null if the field can not be found
     */
    ObjectStreamField getField(ValueMember member)
        throws InvalidClassException
    {
	// Fields match by name. Primitive types must be identical; two object types are accepted
	// without checking that they are compatible.
	for (int i = 0; i < fields.length; i++) {
	    if (fields[i].getName().equals(member.name)) {
		Class fieldClass = fields[i].getType();
		Class valuemClass = ValueUtility.getType(member);
		if (fieldClass.isPrimitive() || valuemClass.isPrimitive()) {
		    if (fieldClass == valuemClass) {
		    	return fields[i];	// primitives match exactly
		    } else {
			throw new InvalidClassException(getName(),
				"The type of field " + member.name + " is incompatible");
                    }
		} else {
		    return fields[i];	// we only know they are both object types
                }
	    }
	}
	return null;
    }
    
    final ObjectStreamField[] getFieldsNoCopy()
    {
	return fields;
    }

    /**
     * Get the field of a class based on it's name.
     */
    public final ObjectStreamField getField(String name)
    {
	//
	// Search from the last field backwards.

	for (int i = fields.length-1; i >= 0; i--) {
	    if (name.equals(fields[i].getName())) {
		return fields[i];
	    }
	}

	return null;
    }

    /***********************************************************
     * Externalization methods
     ***********************************************************/


    /*
     * Call the Class's writeReplace method
     */
    public Serializable writeReplace(Serializable obj)
    {

	if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, 
				      "writeReplace:578", name);
	if (writeReplaceObjectMethod != null) {
            try {
                return (Serializable)writeReplaceObjectMethod.invoke(obj, noArgsList);
            } catch (java.lang.ThreadDeath death) {
                throw death;
            } catch (java.lang.Throwable t) {
                ORBRas.orbTrcLogger.trace(4104L, this,
                                          "writeReplace:589", t.toString(), t);
                final RuntimeException wrapper = new RuntimeException(name + "." + "writeReplace");
                wrapper.initCause(t);
                throw wrapper;
	    }
	} else {
	    return obj;
	}
    }

    /*
     * Call the Class's readResolve method
     */
    public Object readResolve(Object obj)
    {
				    
	if(ORBRas.isTrcLogging) 
            ORBRas.orbTrcLogger.trace(4112L, this,
				      "readResolve:604", name);
	if (readResolveObjectMethod == null) {
            return obj;
        }
        try {

            // The result may be null or an object of an unrelated type; it is returned unchanged.
            Object result = readResolveObjectMethod.invoke(obj, noArgsList); 
    
            if(ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this,
                                          "readResolve:616", (result == null ? "null" : result.getClass().getName()));
            return result;
        } catch (java.lang.ThreadDeath t) {
            throw t;
        } catch (java.lang.Throwable t) {
            ORBRas.orbTrcLogger.trace(4104L, this,
                                      "readResolve:624", t.toString(), t);
            final RuntimeException wrapper = new RuntimeException(name + "." + "readResolve");
            wrapper.initCause(t);
            throw wrapper;
        }
    }

    public final String toString()
    {
	// add the serial version UID
	return name + ": " + "static final long serialVersionUID =" + " " + suid + "L;";
    }

   /**
    * ObjectStreamClass constructor.
    */
    private ObjectStreamClass(java.lang.Class cl, ObjectStreamClass superdesc, boolean serializable, 
    		                      boolean externalizable) {
	ofClass = cl;
	name = cl.getName();

	superclass = superdesc;
	this.serializable = serializable;
	this.externalizable = externalizable;
    }

    private synchronized void init() {
	if (notInitialized) {
	    // The superclass is initialized before this class. init0() reads
	    // superclass.writeReplaceObjectMethod and readResolveObjectMethod, so those must already
	    // be set.
	    if (superclass != null) {
		superclass.init();
	    }
	    notInitialized = false; // beware of recursion; don't move this
				    // assignment above the if immediately above
				    // or the recursion will never end.
	    init0();
	}
    }
    
    private void init0() {
	if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, 
                                      "init:687", name);
        }

	//
	// Scan the Class's fields for serialPersistentField
	// and then serialVersionUID.

	if (serializable && !externalizable && !(name.equals("java.lang.String")))
	{

	    //
	    // Find out if the writeObject method is present
	    //

	    if (serializable) {

		try {
	            Class[] outStreamArg = { java.io.ObjectOutputStream.class };
	    	    writeObjectMethod = getDeclaredMethod(ofClass, "writeObject", outStreamArg);
		    hasWriteObjectMethod = true;

		    int mods = writeObjectMethod.getModifiers();
		    // writeObject is honoured only if it is private and non-static. Any other declaration
		    // is ignored, as if absent.
		    if (!Modifier.isPrivate(mods) || Modifier.isStatic(mods))
	    	    {
	    		writeObjectMethod = null;
			hasWriteObjectMethod = false;
	    	    }
		    else
		    {
			setAccessible(writeObjectMethod);
		    }
		} catch (NoSuchMethodException e) {
		    // not present
		}


		//
		// Scan out the serial persistent fields.
		//
		try {
		    Field oclPersistentFields =
			getDeclaredField(ofClass, "serialPersistentFields");
		    int mod = oclPersistentFields.getModifiers();
		    // serialPersistentFields is used only if it is private static final and typed as
		    // ObjectStreamField[]. Otherwise fields stays at its previous value.
		    if (Modifier.isPrivate(mod) && Modifier.isStatic(mod) &&
			Modifier.isFinal(mod) &&
			oclPersistentFields.getType().isAssignableFrom
			    (java.io.ObjectStreamField[].class)) {
			setAccessible(oclPersistentFields);
			hasSerialPersistentFields = true;
			
			// translate the declared serialPersistentFields
			fields = (ObjectStreamField[])
			    InputStreamHook.translateFields(
				(Object[])oclPersistentFields.get(ofClass));

		    }
		}
		catch (NoSuchFieldException e) {
                    // handled by the next if() check
		    fields = null;
		} catch (java.lang.IllegalAccessException e) {
                    if(ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, 
                                                  this, "init:750", name 
                                                  + ".serialPersistentFields:"
                                                  + e.toString());
		    fields = null;
		} catch (java.lang.IllegalArgumentException e) {
		    if(ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(4112L, 
						  this, "init:757", name 
						  + ".serialPersistentFields:"
						  + e.toString());
	            fields = null;
		} catch (java.lang.SecurityException e) {
		    if(ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(4112L, 
						  this, "init:764", name 
						  + ".serialPersistentFields:"
						  + e.toString());
		    fields = null;
		}

		// A null here means serialPersistentFields was absent or unreadable; the non-static,
		// non-transient declared fields are used instead.
		if (fields == null) {
		    // the class did not define serialPersistentFields.
		    fields = getSerialFields();
		    if (localFields == null) {
			localFields = fields;
                    }
		} else {
		    //
		    // Bind the persistent fields to the declared fields.
		    //

		    for (int i = fields.length - 1; i >= 0; --i)
		    {
			try {
			    Field actualfield = getDeclaredField(ofClass, fields[i].getName());
			    // When the declared type differs, the persistent field is left unbound and only a
			    // trace is written; no exception is raised.
			    if (fields[i].getType() == actualfield.getType()) {
			    	fields[i].setField(actualfield);
			    } else {
                		if(ORBRas.isTrcLogging)
		                    ORBRas.orbTrcLogger.trace(4112L, 
                                                              this, "init:793",ofClass.getName()
                        		                      + "."
                                        		      + fields[i].getName()
                        		                      + " type inconsistency");
			    }
			} catch (NoSuchFieldException e) {
			    // the persistent field has no declared field;
			    // only allowed when writeObject() is defined.
			    if (!hasWriteObjectMethod) {
                                ORBRas.orbTrcLogger.exception(4104L, this, 
							      "init:810", e);
				throw new MARSHAL(name + ":"
						+ "serialPersistentFields member"
						+" " + fields[i].getName()
						+ " has superset of fields in "
						+ "local version of class and "
                        			+ "no writeObject() "
						+ "method defined.", 1229125822, CompletionStatus.COMPLETED_NO);
			    }
			}
		    }
		    // Persistent fields are sorted so their order matches the order getSerialFields()
		    // produces.
		    if (fields.length > 1) {
	    	        Arrays.sort(fields);
		    }
		    // localFields always reflects the declared fields, even when serialPersistentFields
		    // overrides fields.
		    if (localFields == null) {
			localFields = getSerialFields();
                    }
		}
	    }
	} else {
	    // according to serialization spec, fields of
	    // class that do not implement Serializable is empty
            fields = noFields;
	    localFields = noFields;
	}
    
	//    
	// Is there a serialVersionUID in the class or not?
	//

	try {
	    Field oclForISUID = getDeclaredField(ofClass, "serialVersionUID");
	    int mod = oclForISUID.getModifiers();
	    // A serialVersionUID that is not both static and final is ignored, and the hash-based UID
	    // is used.
	    if (!Modifier.isStatic(mod) || !Modifier.isFinal(mod))
	    {
		// serialVersionUID not declared static final: ignore it
		hasSerialVersionUIDField	= false;
		suid                  		= 0;
		computedHashCode      		= computeHashCode(false);
		oldComputedHashCode      	= computeHashCode(true);

	    } else {
		hasSerialVersionUIDField = true;
		setAccessible(oclForISUID);
		try {			
		    // A null receiver is valid because the field is static.
		    suid = oclForISUID.getLong(null);
		} catch (IllegalAccessException e) {
                    ORBRas.orbTrcLogger.exception(4104L, this, 
						  "init:850", e);
                    final NoSuchFieldException wrapper = new NoSuchFieldException(name + "." + "serialVersionUID");
                    wrapper.initCause(e);
                    throw wrapper;
		}
		computedHashCode = computeHashCode(false);
		oldComputedHashCode = computeHashCode(true);

		// A non-private serialVersionUID sets mayNeedOldSUID, so getSerialVersionUID(true) returns
		// the computed value instead.
		if (!Modifier.isPrivate(mod))
		    mayNeedOldSUID = true;	// may need to compute both values
	    }
	} catch (NoSuchFieldException e) {
	    suid = 0;
	    hasSerialVersionUIDField = false;
	    computedHashCode = computeHashCode(false);
	    oldComputedHashCode = computeHashCode(true);
	}

	//
	// Always compute and cache our own serialVersionUID.
	//
	computedSuid = _computeSerialVersionUID(ofClass);


	//
	// Set up the readResolve, writeReplace methods.
	//
	try {
	    writeReplaceObjectMethod = getDeclaredMethod(ofClass, "writeReplace", noTypesList);
	    if(Modifier.isStatic(writeReplaceObjectMethod.getModifiers()))
		writeReplaceObjectMethod = null;
	    else
		setAccessible(writeReplaceObjectMethod);
	} catch (NoSuchMethodException e) {
	    // An inherited writeReplace is used only if checkSuperMethodAccess allows calling it from
	    // this class.
	    if (superclass != null && checkSuperMethodAccess(superclass.writeReplaceObjectMethod))
		writeReplaceObjectMethod = superclass.writeReplaceObjectMethod;
	}

	try {
	    readResolveObjectMethod = getDeclaredMethod(ofClass, "readResolve", noTypesList);
	    if(Modifier.isStatic(readResolveObjectMethod.getModifiers()))
		readResolveObjectMethod = null;
	    else {
		setAccessible(readResolveObjectMethod);
		hasReadResolveMethod = true;
	    }
	} catch (NoSuchMethodException e) {
	    // readResolve is inherited under the same access rules as writeReplace, and
	    // hasReadResolveMethod follows whichever method is used.
	    if (superclass != null && checkSuperMethodAccess(superclass.readResolveObjectMethod)) {
		readResolveObjectMethod = superclass.readResolveObjectMethod;
		hasReadResolveMethod = true;
	    }
	}

        // Get the readObject method
	try {
            Class[] inStreamArg = { java.io.ObjectInputStream.class};
	    readObjectMethod = getDeclaredMethod(ofClass, "readObject", inStreamArg);

	    int mods = readObjectMethod.getModifiers();
	    // readObject must be private and non-static, matching the rule for writeObject.
	    if (!Modifier.isPrivate(mods) || Modifier.isStatic(mods))
	    {
		readObjectMethod = null;
	    }
	    else
	    {
		setAccessible(readObjectMethod);
	    }
	} catch (NoSuchMethodException e) {
	    // not present
	}

	if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, 
                                     "init:930", name);
        }
    } // init0()

    /*
     * Return the non-static, non-transient declared fields of the class,
     * sorted.
     */
    private ObjectStreamField[] getSerialFields() {
	Field fields_[];
	fields_ = getDeclaredFields( ofClass, true );
	ObjectStreamField[] ret = new ObjectStreamField[fields_.length];
                                                                                
	int i, n;
	for (i=0, n=0 ; i<fields_.length ; i++) {
	    int modifier = fields_[i].getModifiers();
	    if (! Modifier.isStatic( modifier ) && !Modifier.isTransient( modifier ) ) {
		ret[n++] = new ObjectStreamField( fields_[i] );
	    }
	}
	if (n==0) {
	    return noFields;
	} else if (n==ret.length) {
	    // all fields make the cut
	    if (ret.length > 1) {
		Arrays.sort (ret);
	    }
	    return ret;
	} else {
	    // create a new array with only serializeable fields
	    ObjectStreamField[] serializeFields = new ObjectStreamField[n];
	    System.arraycopy(ret, 0, serializeFields, 0, n);
	    if (serializeFields.length > 1) {
		Arrays.sort (serializeFields);
	    }
	    return serializeFields;
	}
    }

    /*
     * Compare two class names, ignoring the package
     */
    static boolean compareClassNames(String a, String b, char filter)
    {
        // Compare class names ignoring the package names on them.

	int  ai = a.lastIndexOf(filter);
	// ai points at the separator itself, so the compared region includes it. For example, "a.b.C"
	// and "x.C" both compare ".C" and match. A name with no separator is compared from index 0.
	if (ai < 0) { ai = 0; }                                                                               
	int  bi = b.lastIndexOf(filter);
	if (bi < 0) { bi = 0; }                                                                               
	int  alen = a.length() - ai;
	return a.regionMatches(false, ai, b, bi, alen);
    }
                                                                                

    /*
     * Return true if both describe the same suid and the same class name,
     * ignoring the package
     */
    final boolean typeEquals(ObjectStreamClass thatone)
    {
        // This compares the declared suid only, not computedSuid.
        return suid == thatone.suid
		&& compareClassNames(name, thatone.name, '.');
    }
    
    /*
     * Returns the ObjectStreamClass for the Superclass of this
     * class or null if there is no superclass.
     */
    final ObjectStreamClass getSuperclass()
    {
	return superclass;
    }

    /*
     * Returns true if the class has the writeObject hook, otherwise false
     */
    final boolean hasWriteObject() {
	return hasWriteObjectMethod;
    }

    /*
     * Returns true if the class has the readResolve method, otherwise false
     */
    public final boolean hasReadResolve() {
	return hasReadResolveMethod;
    }

    /*
     * Returns true if the class has custom marshaled instances, otherwise false
     */
    final boolean isCustomMarshaled() {
	return hasWriteObject() || isExternalizable();
    }

    /**
     * Does this class or a super class have a custom writeObject or
     * Externalizable class.
     */
    public final boolean isCustomIDL() {
	return isCustomMarshaled()
	    || (superclass != null && superclass.isCustomIDL());
    }

    /*
     * Returns true if the class can be serialized, otherwise false
     */
    boolean isSerializable() {
	return serializable;
    }

    /*
     * Returns true if the class can be externalized, otherwise false
     */
    boolean isExternalizable() {
	return externalizable;
    }

   /**
     * determine if an interface is an RMIIIOP abstract interface:
     * 1. it does not extend java.rmi.Remote
     * 2. its methods all declare RemoteException, as the style demands
     * @param style the definition of abstract to check
     */
    private boolean isRMIAbstractInterface(byte style)  {
        // If the class is not an interface, then it cannot be abstract
        if (!ofClass.isInterface()) {
            return false;
        }
        
        // If the class extends remote, then we're not abstract
        if (java.rmi.Remote.class.isAssignableFrom(ofClass)) {
            return false;
        }

        switch(style) {
            case OLD_ABSTRACT:
                // The interface must declare methods, all of which throw RemoteException.
                Method methods[] = getDeclaredMethods(ofClass);
                // The old definition also requires at least one declared method. An empty
                // interface is never abstract under OLD_ABSTRACT.
                if ((methods.length == 0) || arrayHasNonRemoteMethod(methods)) {
                    return false;
                }
                // For an interface, getSuperclass() is null, so superclass is null here and the
                // check ends with this interface's own declared methods.
                return superclass == null || superclass.isAbstractInterface(style);
            case CURRENT_ABSTRACT:
                if (arrayHasNonRemoteMethod(getDeclaredMethods(ofClass))) {
                    return false;
                }
                return superclass == null || superclass.isAbstractInterface(style);
            case CORRECT_ABSTRACT:
                // getMethods() includes inherited public methods. Methods from superinterfaces
                // must also declare RemoteException, which the OLD and CURRENT styles do not
                // check.
                return !arrayHasNonRemoteMethod(getMethods(ofClass));
            default:
                // we should never get here
                throw new INTERNAL("Error in fiding out out the abstractness of: " + ofClass);
        }
    }
    
    /**
     * private method which will verify if any of the methods in the array
     * does not declare RemoteException
     */
    private boolean arrayHasNonRemoteMethod(Method[] methods) {
        boolean foundMethod;
        for(int i=methods.length-1; i > -1; i--) {
            foundMethod = false;
            
            Class[] exceptionTypes = methods[i].getExceptionTypes();
            for ( int j=exceptionTypes.length-1; j > -1; j--) {
                // A method passes if any declared exception type is RemoteException or one of its
                // supertypes. Declaring IOException, Exception or Throwable therefore also counts.
                if (exceptionTypes[j].isAssignableFrom(java.rmi.RemoteException.class)) {
                    foundMethod = true;
                    break;
                }
            }
            
            /*
             * This method does not declare RemoteException, so we can't be
             * abstract
             */
            if (!foundMethod) {
                return true;
            }
        }
        
        return false;
    }

    private static long _computeSerialVersionUID(java.lang.Class forClass) {

	ByteArrayOutputStream devnull     = new ByteArrayOutputStream(512);
    	long                  h 	  = 0;

    	try {
            MessageDigest     md          = MessageDigest.getInstance("SHA");
            DigestOutputStream mdo        = new DigestOutputStream(devnull, md);
            DataOutputStream   data       = new DataOutputStream(mdo);

            // Write out the name

            data.writeUTF(forClass.getName());

            int modifiers = forClass.getModifiers();

            //
            // Only public, final, interface and abstract are kept:
            //
            // final 0x0010
            // public 0x0001
            // abstract 0x0400
            // interface 0x0200
            //

            int mask =  0x0611;
            // The mask 0x0611 keeps only PUBLIC (0x0001), FINAL (0x0010), INTERFACE (0x0200) and
            // ABSTRACT (0x0400).
            int jdkModifiers = modifiers & mask;

            Method methods[] = getDeclaredMethods(forClass);

            // an interface is abstract only if it declares methods
            if((modifiers & Modifier.INTERFACE) != 0) {
                // An interface keeps ABSTRACT only when it declares methods. For example, an empty
                // public interface writes 0x0201 and one with methods writes 0x0601.
                jdkModifiers &= ~Modifier.ABSTRACT;
                if (methods.length > 0) {
                    jdkModifiers |= Modifier.ABSTRACT;
                }
            }
            data.writeInt(jdkModifiers);
        
            //
            // interfaces are written out sorted by name.
            //

            Class interfaces[] = forClass.isArray() ? noTypesList : forClass.getInterfaces(); // arrays: none

                if (ExtendedSystem.isResettableJVM()) {
                    // Both branches sort by class name; the ExtendedSystem path is used only when
                    // the JVM is resettable.
                    ExtendedSystem.sortArray(interfaces, compareClassByName);
                } else {
                    java.util.Arrays.sort(interfaces, compareClassByName);
                }

                // Write out the interface classes 

                for(int i = 0; i < interfaces.length; i++){
                    data.writeUTF(interfaces[i].getName());
                }

            //
            // Fields are sorted by name before private ones are
            // filtered out.
            //

            Field[] fields      = getDeclaredFields(forClass);

                if (ExtendedSystem.isResettableJVM()) {
                    ExtendedSystem.sortArray(fields, compareMemberByName);
                } else {
                    java.util.Arrays.sort(fields, compareMemberByName);
                }

                // Write out the class fields

                for(int i = 0; i < fields.length; i++){
                    Field   field     = fields[i];
                    modifiers = field.getModifiers();

                    //
                    // Private fields are included only if they are
                    // neither transient nor static.
                    //

                    if ( (!Modifier.isPrivate(modifiers) ||
                            (!Modifier.isTransient(modifiers) &&
                             !Modifier.isStatic(modifiers))) ) {
                        data.writeUTF(field.getName());
                        data.writeInt(modifiers & 0x00DF); // no synthetic/enum flag, as java.io
                        data.writeUTF(getSignature(field.getType()));
                }
            }

            //
            // Save class initializer 

            if(hasStaticInitializer(forClass)) {
                // A static initializer contributes a fixed "<clinit>", STATIC, "()V" entry, so
                // adding or removing one changes the UID.
                data.writeUTF("<clinit>");
                data.writeInt(Modifier.STATIC);
                data.writeUTF("()V");
            }
        
            //
            // Save contructors 

            MethodSignature constructors[] =
                    MethodSignature.removePrivateAndSort
                                ( getDeclaredConstructors(forClass));

                    for (int i = 0; i < constructors.length; i++) {
                            MethodSignature ctor = constructors[i];
    
                        // The '/' separators of the signature are written as '.', so
                        // "(Ljava/lang/String;)V" is hashed as "(Ljava.lang.String;)V".
                        String constructorSignature = ctor.signature.replace( '/', '.' );

                        data.writeUTF("<init>");
                        data.writeInt(ctor.member.getModifiers() & 0x0D3F); // as java.io
                        data.writeUTF(constructorSignature);

                        // Each Member reference is dropped once written, so the signature array
                        // does not keep reflective objects alive.
                        ctor.clearMember();
            }

            //
            // Save method names 

            MethodSignature methods2[] = MethodSignature.removePrivateAndSort(methods);

             for (int i = 0; i < methods2.length; i++) {
                MethodSignature method = methods2[i];
    
                // Replace the "/" in the method signature with "."
                // then update the hashcode computation.

                String utfString = method.signature.replace( '/', '.' );
                data.writeUTF(method.member.getName());
                data.writeInt(method.member.getModifiers() & 0x0D3F); // no bridge/varargs/synthetic
                data.writeUTF(utfString);
        
                method.clearMember();
            }

            data.flush();

            byte[] bytes = md.digest();
        
            //
            // We take the first 64 bits.
            //

            for (int i = 0; i < Math.min(8, bytes.length); i++) {
                // The digest's first eight bytes are packed little-endian: bytes[0] becomes the
                // least significant byte and bytes[7] the most significant. For example, leading
                // digest bytes 0x01 0x02 and then zeros give h = 0x0201.
                h += (long)(bytes[i] & 0xFF) << i*8;
            }
	} catch (IOException ignore) {
	    h = kDefaultUID;
	} catch (NoSuchAlgorithmException e) {
            ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.io.ObjectStreamClass",
                                          "_computeSerialVersionUID:1273", e);
            final SecurityException wrapper = new SecurityException(forClass.getName() + ":" + e.toString());
            wrapper.initCause(e);
            throw wrapper;
	}
        return h;
    }

    private long computeHashCode(boolean old)
    {
	ByteArrayOutputStream devnull = new ByteArrayOutputStream(512);
	long h = 0;

	//
	// This hash is used by rmi stubs and skeletons.

	try {

	    // no rmi hash is defined for classes that do not implement
	    // serializable.
	    if (!Serializable.class.isAssignableFrom(ofClass) || ofClass.isInterface()) {
		// Non-serializable classes and interfaces hash to 0.
		return h; // 0
	    }

	    // no rmi hash is defined for classes that implement
	    // externalizable
	    if (java.io.Externalizable.class.isAssignableFrom( ofClass ) ){
    		// Externalizable classes all share the fixed hash 1.
    		return 1; 
	    }

            MessageDigest     md    = MessageDigest.getInstance("SHA");
            DigestOutputStream mdo   = new DigestOutputStream(devnull, md);
            DataOutputStream   data  = new DataOutputStream(mdo);

            //
            // Include the superclass hash (the old hash skips java.lang.Object)
            //

    		java.lang.Class    supercls = ofClass.getSuperclass();
            // The superclass hash is chained in recursively. The old form stops before
            // java.lang.Object; the new form includes it.
            if ((supercls != null) &&
   			!(old && supercls == Object.class)) {
 			ObjectStreamClass superDesc = lookup(supercls);
                        data.writeLong(superDesc.computeHashCode(old));
            }

            //
            // Write 2 if the class has a writeObject method (new hash only),
            // otherwise 1.
            //
            
            if (hasWriteObject() && !old) {
                // Only the new hash distinguishes classes that have writeObject (2) from those
                // that do not (1).
                data.writeInt(2);
            } else {
                data.writeInt(1);
            }

            //
            // The old hash uses the local reflected fields sorted by name,
            // the new one the persistent fields sorted by name.

            
            if (old) {
                // The old hash uses the declared fields, even when serialPersistentFields
                // overrides them.
                ObjectStreamField localFields[] = getLocalFields();
            
                Field                 field;
                Field fields[] = new Field[localFields.length];
                
                for (int i=0; i<localFields.length; i++) {
                    fields[i] = localFields[i].getField();
                }
    
                if (ExtendedSystem.isResettableJVM()) {
                    ExtendedSystem.sortArray(fields, compareMemberByName);
                } else {
                    java.util.Arrays.sort(fields, compareMemberByName);
                }
                
                // Write out the class fields 
    
                for(int i = 0; i < fields.length; i++) {
                    field = fields[i];
                    int modifiers = field.getModifiers();
    
                    if(!Modifier.isTransient(modifiers) &&
                       !Modifier.isStatic(modifiers)){
                        data.writeUTF(field.getName());
                        data.writeUTF(getSignature(field.getType()));
                    }
                }
            } else {
                // The new hash uses the persistent fields, so serialPersistentFields changes it.
                ObjectStreamField localFields[] = getFields();
                PersistentField pField[] = new PersistentField[localFields.length];
                for (int i=0; i<localFields.length; i++) {
                    pField[i] = new PersistentField(localFields[i].getName(),
                                                    localFields[i].getSignature());
                }
                
                // Sorted by name only; PersistentField.compareTo ignores the signature.
                Arrays.sort(pField);

                for (int i=0; i<pField.length; i++) {
                    data.writeUTF(pField[i].getName());
                    data.writeUTF(pField[i].getSignature());
                }                            
            }

            data.flush();

            byte[] bytes = md.digest();

            //
            // The old hash walks the digest bytes backwards from index 8.
            //

            if (old) {
    			for (int i = Math.min(8, bytes.length); i > 0; --i) {
                    h += (long)(bytes[i] & 0xFF) << i*8;
                }
            } else {
                for (int i = 0; i < Math.min(8, bytes.length); i++) {
                        h += (long)(bytes[i] & 0xFF) << i*8;
                }
            }
        } catch (IOException ignore) {
	    h = kDefaultUID;
        } catch (NoSuchAlgorithmException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, 
                                          "computeHashCode:1418", e);
            final SecurityException wrapper = new SecurityException(name + ":" + e.toString());
            wrapper.initCause(e);
            throw wrapper;
        }
        return h;
    }

    static String getSignature(Class clazz)
    {
	String type = null;
	if (clazz.isArray()) {
	    Class cl = clazz;
	    int dimensions = 0;
	    while (cl.isArray()) {
		dimensions++;
		cl = cl.getComponentType();
	    }
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < dimensions; i++) {
		sb.append("[");
            }
	    // Leading '[' characters are added per dimension before the component signature. For
	    // example, int[][] gives "[[I".
	    sb.append(getSignature(cl));
	    type = sb.toString();
	    }    
	else if (clazz.isPrimitive())  {
	    if (clazz == Integer.TYPE) {
		type = "I";
	    } else if (clazz == Byte.TYPE) {
		type = "B";
	    } else if (clazz == Long.TYPE) {
		type = "J";
	    } else if (clazz == Float.TYPE) {
		type = "F";
	    } else if (clazz == Double.TYPE) {
		type = "D";
	    } else if (clazz == Short.TYPE) {
		type = "S";
	    } else if (clazz == Character.TYPE) {
		type = "C";
	    } else if (clazz == Boolean.TYPE) {
		type = "Z";
	    } else if (clazz == Void.TYPE) {
		type = "V";
	    }
	} else {
	    // Object types use slash form, for example "Ljava/lang/String;".
	    type = "L" + clazz.getName().replace('.', '/') + ";";
	}
	return type;
    }

    static String getSignature(Method meth)
    {
	StringBuffer sb = new StringBuffer();
	    
	sb.append("(");

	Class[] params = meth.getParameterTypes();
	for (int j = 0; j < params.length; j++) {
	    sb.append(getSignature(params[j]));
        }
	sb.append(")");
	sb.append(getSignature(meth.getReturnType()));

	return sb.toString();
    }

    static String getSignature(Constructor cons)
    {
	StringBuffer sb = new StringBuffer();
	    
	sb.append("(");

	Class[] params = cons.getParameterTypes();
	for (int j = 0; j < params.length; j++) {
	    sb.append(getSignature(params[j]));
	}
	sb.append(")");
	// Constructor signatures always end in "V".
	sb.append(getSignature(void.class));

	return sb.toString();
    }

    /**
     * A persistent field name and signature, ordered by name.
     */
    private static class PersistentField implements Comparable {
	String name;
	String signature;

	public PersistentField(String name, String signature) {
	    this.name = name;
	    this.signature = signature;

	    //
	    // skip over any '[' prefixing the signature and make sure
	    // an object signature ends with ';'
	    //
	    int i;
	    for (i = 0; i < signature.length() && signature.charAt(i) == '['; i++);

	    // The loop skips any array prefix. Object signatures are then given a trailing ';' if it
	    // is missing, so "Ljava/lang/String" and "Ljava/lang/String;" hash the same.
	    if (signature.charAt(i) == 'L' && !signature.endsWith(";")) {
		this.signature = signature + ';';
	    }            
	}

	public String getName() {
	    return name;
	}

	public String getSignature() {
	    return signature;
	}

	public int compareTo(Object obj) {
	    return name.compareTo(((PersistentField)obj).getName());
	}
    }

       /**
     * Compare the two method names, or the two signatures.
     * method names first, then signature, if the method names are same.
     */

	private  static class  MethodSignature implements Comparator  {
	static MethodSignature [] removePrivateAndSort(Member [] members) {
	     // For the computation of the stream unique identifier only non
	     // private members are used. First we filter out all the private
	     // members and then we sort them.
	     //

	     int count = 0;
	     int i;
	     for (i=0; i<members.length; i++) {
		 if (!Modifier.isPrivate( members[i].getModifiers()) ) {
		     count++;
		 }
	     }
	     MethodSignature [] array = new MethodSignature[count];
	     count = 0;
             for (i=0; i<members.length; i++) {
		 if (!Modifier.isPrivate( members[i].getModifiers()) ) {
		    array[count] = new MethodSignature(members[i]);
		    count++;
		 }
	     }
	     if (count > 0) {
                 // array[0] serves as the comparator. Its isConstructor() applies to every
                 // element, because each call passes either all constructors or all methods.
                 // Constructors are ordered by signature alone; methods by name, then signature.
                 Arrays.sort( array, array[0] );
	     }

	     return array;
        }
            
            public int compare(Object obj1, Object obj2) {
                if (obj1 == obj2) {
                    return 0;
		}
	    MethodSignature sig1 = (MethodSignature)obj1;
	    MethodSignature sig2 = (MethodSignature)obj2;
	    
            int diffs;
            if (isConstructor()) {
                diffs = sig1.signature.compareTo(sig2.signature);
            } else {
		diffs = sig1.member.getName().compareTo(sig2.member.getName());
		if (diffs == 0) {
		    diffs = sig1.signature.compareTo(sig2.signature);
		}
	    }
	    return diffs;
	        }

            /**
             * This tests the comparator's own member. It is valid because every element passed to
             * one sort is of the same kind.
             */
            private final boolean isConstructor() {
                return member instanceof Constructor;
            }
            
            private MethodSignature(Member m) {
		member = m;
		signature = isConstructor()
                                ? getSignature((Constructor) m)
                                : getSignature((Method) m);
	    }

	    void clearMember() {
		member = null;
	    }

	    Member member;
	    String signature;
    }
    
        /**
     * Compare the two member names; for methods and constructors
     * the signatures are appended to the names.
     */

    private static class CompareMemberByName implements Comparator {
        public int compare(Object obj1, Object obj2) {
	    String string1 = ((Member)obj1).getName();
	    String string2 = ((Member)obj2).getName();

	    // Methods and constructors are compared with their signatures.
            if (obj1 instanceof Method) {
                string1 += getSignature((Method)obj1);
                string2 += getSignature((Method)obj2);
            } else if (obj1 instanceof Constructor) {
                string1 += getSignature((Constructor)obj1);
                string2 += getSignature((Constructor)obj2);
	    }
            // For methods and constructors, overloads with the same name are ordered by signature,
            // giving a deterministic order.
            return string1.compareTo(string2);
	}
    }

        /**
     * Compare the two class names.
     * Both arguments are Class.
     */

    private static class CompareClassByName implements Comparator {
	public int compare(Object obj1, Object obj2) {
	    Class class1 = (Class)obj1;
	    Class class2 = (Class)obj2;
	    return class1.getName().compareTo(class2.getName());
	}
    }

    /**
     * CachingFactory of ObjectStreamClass objects
     */
    private static final class ObjectStreamClassCachingFactory implements CachingFactory {
        
        static final ObjectStreamClassCachingFactory INSTANCE = new ObjectStreamClassCachingFactory();
        private final ClassLoaderToCacheCache clToCacheCache = ClassLoaderToCacheCache.INSTANCE;
        
        private ObjectStreamClassCachingFactory() {
        }
                
        public Object get(Object key) {
            return get((Class) key);
        }

        /**
     	 * Lookup an ObjectStreamClass in the caches, creating it if absent,
     	 * and initialize it.
     	 * <p/>
     	 * This is done by looking in a global cache for the
     	 * ClassLoader and a per ClassLoader cache of class to OSC
     	 * mappings.
    	 */
    	ObjectStreamClass get(Class cls) {
        	// Descriptors are cached per defining ClassLoader, so classes with the same name from
        	// different loaders get separate descriptors. A null (bootstrap) loader uses a cache
        	// of its own.
        	Cache clCache = clToCacheCache.get(cls.getClassLoader());
        	ObjectStreamClass ret = (ObjectStreamClass) clCache.get(cls);
        	if (ret == null) {
        	    // A freshly built descriptor is offered to the cache, and whatever instance the
        	    // cache returns is used.
        	    ret = (ObjectStreamClass) clCache.get(cls, ObjectStreamClass.newInstance(cls));
        	}
        	// init() runs on every lookup, whether or not the descriptor was cached. It is
        	// synchronized and guarded by notInitialized, so the reflective scan happens once and
        	// later calls return immediately.
        	ret.init();
        	return ret;
    	}
        
        private static final class ClassLoaderToCacheCache implements CachingFactory {
            
            private static final MapFactory ENTRY_MAP_FACTORY = MapFactories.HASH;
            private static final CacheFactory ENTRY_FACTORY = CacheFactories.PLAIN;
            static final ClassLoaderToCacheCache INSTANCE = new ClassLoaderToCacheCache();
            private final Cache nullClassLoaderCache = ENTRY_FACTORY.create(ENTRY_MAP_FACTORY);
            private final Cache classLoaderToCacheCache = CacheFactories.SOFT.create(MapFactories.WEAK);
            
            private ClassLoaderToCacheCache() {
            }
            
            public Object get(Object key) {
                return get((ClassLoader) key);
            }
        
            /**
             * We have to support a null key ClassLoader.
            */
            Cache get(ClassLoader cl) {
                Cache clCache;
                // The bootstrap loader is null and cannot serve as a map key, so it has a
                // dedicated cache.
                if (cl == null) {
                    clCache = nullClassLoaderCache;
                } else {
                    clCache = (Cache) classLoaderToCacheCache.get(cl);
		    if (clCache == null) {
                        clCache = (Cache) classLoaderToCacheCache.get(cl,
                                        ENTRY_FACTORY.create(ENTRY_MAP_FACTORY));
		    }
                }
                return clCache;
            }
        }
    }
    
    /**
     * Utility methods
     */
    
    private static Field getDeclaredField(final Class clz, final String name) throws NoSuchFieldException {
        try {
            return (Field) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NoSuchFieldException {
                    return clz.getDeclaredField(name);
                }
            });
        } catch (PrivilegedActionException e) {
            final Exception cause = e.getException();
            // NoSuchFieldException keeps its checked type for callers. Any other cause is rethrown
            // as unchecked.
            if (cause instanceof NoSuchFieldException) {
                throw (NoSuchFieldException)cause;
            } else {
                ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getDeclaredField:1520", cause);
                throw (RuntimeException)cause;
            }
        }
    }
    
    private static Field[] getDeclaredFields(final Class c) {
        return getDeclaredFields(c, false);
    }
    
    private static Field[] getDeclaredFields(final Class clz, final boolean doSetAccessible) {
        return (Field[]) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                final Field[] retFields = clz.getDeclaredFields();
                if (doSetAccessible) {
                    AccessibleObject.setAccessible(retFields, true);
                }
                return retFields;
            }
        });
    }
    
    private static Method getDeclaredMethod(final Class clz, final String name, final Class[] parameterTypes)
                                                         throws NoSuchMethodException {
        try {
            return (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NoSuchMethodException {
                    return clz.getDeclaredMethod(name, parameterTypes);
                }
            });
        } catch (PrivilegedActionException e) {
            final Exception cause = e.getException();
            // NoSuchMethodException is rethrown as is, so callers can treat a missing method as
            // "not present".
            if (cause instanceof NoSuchMethodException) {
                throw (NoSuchMethodException) cause;
            } else {
                ORBRas.orbTrcLogger.exception(4104L, 
                                              thisClassName, 
                                              "getDeclaredMethod:1566", 
                                              cause);
                throw (RuntimeException) cause;
            }
        }
    }
    
    private static Method[] getDeclaredMethods(final Class clz) {
        return (Method[]) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return clz.getDeclaredMethods();
            }
        });
    }
    
    private static Method[] getMethods(final Class clz) {
        return (Method[]) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return clz.getMethods();
            }
        });
    }

    private static Constructor[] getDeclaredConstructors(final Class clz) {
        return (Constructor[]) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return clz.getDeclaredConstructors();
            }
        });
    }
    
    private static void setAccessible(final AccessibleObject o)
                                                         throws SecurityException {
        // setAccessible is skipped when the object is already accessible, and a null argument is
        // ignored.
        if (o != null && !o.isAccessible()) {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    o.setAccessible(true);
                    return null;
                }
            });
        }
    }
    
    private static boolean hasStaticInitializer(Class c) {
        try {
            return ((Boolean) methodHasStaticInitializer.invoke(null, c)).booleanValue();
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "hasStaticInitializer:1691", e);
            final RuntimeException wrapper = new RuntimeException(c.getName());
            wrapper.initCause(e);
            throw wrapper;
        }
    }


    /**
     * Check whether the methods in the super class of the class can be accessed.
     * The rules are:
     * 1. Super's method is private then no access
     * 2. Super's method is public/protected then yes
     * 3. Super's method has default access then Super's safe to call if
     *    the Super and the current class belong to the same class loader
     *    and are in the same package.
     */
    private boolean checkSuperMethodAccess(Method superMethod) {
	if (superMethod == null)
	    return false;
	
	int modifiers = superMethod.getModifiers();

	// Public and protected methods are always inherited. Package-private methods are inherited
	// only within the same package and loader.
	if (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers))
	    return true;
	else if (Modifier.isPrivate(modifiers))
	    return false;
	else
	    return isSameClassPackage(superMethod.getDeclaringClass(), ofClass);

    }

    /**
     * Are both classes loaded by the same class loader and in the
     * same package.
     */
    private static boolean isSameClassPackage(Class cls1, Class cls2) {
	// Different loaders mean different runtime packages, even when the package names match.
	if (cls1.getClassLoader() != cls2.getClassLoader())
	    return false;

	String name1 = cls1.getName();
	String name2 = cls2.getName();

	int index1 = name1.lastIndexOf('.');
	int index2 = name2.lastIndexOf('.');

	// Two classes with no '.' are both in the default package. A class in the default package
	// never matches one that is in a named package.
	if (index1 == -1 || index2 == -1)
	    return index1 == index2;
	else
	    return index1 == index2 && name1.regionMatches(false, 0, name2, 0, index1);
    }

    private ObjectStreamField [] fields;

    private ObjectStreamField [] localFields;

    private final Class ofClass;

    private final String name;

    private ObjectStreamClass superclass;	/* The superclass */

    private boolean serializable;		// true if persistable

    private boolean externalizable;		// true if externalizable

    /**
     * The -1 defaults stay only until init0() replaces them.
     */
    private long suid = kDefaultUID;
    private long computedSuid = kDefaultUID;

    private long computedHashCode = kDefaultUID;
    private long oldComputedHashCode = kDefaultUID;

    private boolean hasWriteObjectMethod;

    private boolean hasReadResolveMethod;

    private boolean hasSerialPersistentFields = false;

    Method writeObjectMethod;
    Method readObjectMethod;
    Method writeReplaceObjectMethod;
    Method readResolveObjectMethod;

    private static final long serialVersionUID = -6120832682080437368L;

    private static Comparator compareClassByName = new CompareClassByName();

    private static Comparator compareMemberByName = new CompareMemberByName();

}; // class ObjectStreamClass
