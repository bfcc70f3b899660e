/*
 * Java handle for a native object. Method calls, property access, coercion, state save and
 * restore, equality and hashing are native; listener bookkeeping and a registry of class loaders
 * are kept in Java. The static block first forces JComVariant to initialize, then loads the native
 * library and runs __initialize. Each added listener gets an advise value from __JComAdvise, which
 * is stored so that removal can pass it back to __JComUnadvise.
 */
package jalmero;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class JComObject 
{
   public synchronized native void __release();

   long comId = 0;
   /**
    * When nonzero, finalize closes the ActiveX side before releasing the object.
    */
   long __activexWindow = 0;

   /**
    * Maps each listener to its Integer advise value; created on the first add.
    */
   private HashMap jalmeroEventListeners = null;
   
   static native void __initialize();
   
   public native byte[] JComSaveObjectState() throws JComException;
   public native void JComRestoreObjectState(byte[] data) throws JComException;
   

   /**
    * The ActiveX close must come before the release below.
    */
   protected void finalize() throws Throwable
   {
      if (__activexWindow != 0)
      {
         jalmeRoCloseActiveX();
      }

      // release the underlying com object
      __release();
   }



   public native boolean equals(Object o);
   public native int hashCode();

   
   /**
    * Adding an equal listener again changes nothing: its first native advise is kept.
    */
   public synchronized void _JComAddEventListener(JComEventListener listener) throws JComException
   {
      if (listener == null)
         throw new NullPointerException();
      
      // For example, a package-private listener class is refused here, before any native call.
      if ((listener.getClass().getModifiers() & Modifier.PUBLIC ) != Modifier.PUBLIC )
         throw new JComException("Listener class must be declared as public");

      // Keys are compared with the listener's own equals and hashCode.
      if (jalmeroEventListeners == null)
         jalmeroEventListeners = new HashMap(1);
      else if (jalmeroEventListeners.containsKey(listener))
         return;
      
      // The advise runs before the put, so a failing advise stores nothing.
      jalmeroEventListeners.put(listener, new Integer(__JComAdvise(listener)));
   }

   public synchronized boolean _JComRemoveEventListener(JComEventListener listener) throws JComException
   {
      if (listener == null)
         throw new NullPointerException();
      
      if (jalmeroEventListeners == null)
         return false;
      
      Integer advise = (Integer) jalmeroEventListeners.get(listener);
      if (advise == null)
         return false;

      // The unadvise runs before the removal, so if it throws, the entry stays and removal can be
      // retried.
      __JComUnadvise(listener, advise.intValue());
      jalmeroEventListeners.remove(listener);
      return true;
   }

   public native JComVariant JComCallMethod(String method, JComVariant[] args);
   public native JComVariant JComGetProperty(String property, JComVariant[] args);
   public native JComVariant JComSetProperty(String property, JComVariant[] args);

   public native JComObject JComCoerceObjectToAnotherType(Class type) throws JComException;

   public static native void JComStopWindowsMessageLoop() throws JComException;

   // ctor
   public JComObject() { Class t = getClass(); if (classLoaders.get(t) == null) classLoaders.put(t, t.getClassLoader()); }

   // tries each known class loader in turn
   private static Class JComLoadJavaClass(String name)
   {
      Class current = null;
      // Turns slash-separated names into dotted ones, e.g. "java/lang/String" becomes
      // "java.lang.String".
      name = name.replace('/', '.');

      // The first loader that finds the class wins. Hashtable order is unspecified, and failures
      // are ignored, so null means no loader found it.
      Enumeration loaders = classLoaders.elements();
      while (loaders.hasMoreElements())
      {
		 try 
         {
      		 current = ((ClassLoader) loaders.nextElement()).loadClass(name);
			 if (current != null) return current;
		 }
		 catch (Exception dontCare) {}
      }

      return null;
   }
   
   /**
    * Keyed by each constructed concrete class, with its class loader as the value.
    */
   private static Hashtable classLoaders = new Hashtable(); 
   
   private native int __JComAdvise(JComEventListener listener) throws JComException;
   private native void __JComUnadvise(JComEventListener listener, int advise) throws JComException;

   public static native JComObject JComCreateLicensedObject(Class type, String licenseKey);
   public static native JComObject JComCreateLicensedObject(Class type);
   public static native JComObject JComCreateObjectFromString(Class type, String filename);

   public static native void JComShutdown();

   public static native boolean JComModeMTA();

   public static boolean __JComWarnMTA = true;
   

   static  
   {
      // Forces JComVariant's static initializer, with its library load and initialize call, to run
      // before __initialize.
      new JComVariant();
      System.loadLibrary("JalmeRoLib18"); 
      __initialize();
   }

   public native void jalmeRoCloseActiveX();
   public native void jalmeRoInitActiveX();
}
