/*
 * Hosts a native ActiveX control inside an AWT Canvas. The static block checks the Java version,
 * loads the native library and initializes it, keeping any failure text in jalmeroError, which
 * every constructor then throws. The control is attached to the native peer in addNotify when
 * setActiveX came first, or in setActiveX when the peer already exists, and detached in
 * removeNotify; attached and addNotifyCalled track which of these has happened. One shared
 * listener sends component and hierarchy events to checkResize, which pushes the canvas size to
 * the native control when it changed or was never pushed, and forwards focus gains to the native
 * side.
 */
package jalmero;

import java.awt.Canvas;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JPopupMenu;

public class JComActiveXContainer extends Canvas 
{
   /**
    * True while the native control is attached to this canvas's peer; set by addNotify or
    * setActiveX and cleared by removeNotify.
    */
   boolean attached = false; 
   /**
    * Stops a repeated addNotify from attaching twice; removeNotify resets it so that re-adding the
    * canvas attaches again.
    */
   boolean addNotifyCalled = false; 
   /**
    * initialSized, lastWidth and lastHeight remember the last size pushed to the control; -1 means
    * nothing has been pushed yet.
    */
   boolean initialSized = false;
   int lastWidth = -1;
   int lastHeight = -1;
   
   /**
    * Called right after a successful attach, from either addNotify or setActiveX; empty by
    * default.
    */
   protected void onInitialize() {};
   public boolean isInitialized() { return attached; };
   
   public void addNotify()
   {
      // The peer is created before any attach below.
      super.addNotify();
      
      if (addNotifyCalled)
         return;
         
      addNotifyCalled = true;
      
      // With no control set yet, attaching waits for setActiveX, which checks addNotifyCalled and
      // attaches at that point.
      if ((activeX != null)&&(!attached))
      {
         try
         {
            jalmeRoAttachActiveXObject( activeX );
            attached = true;
            onInitialize();
         }
         catch (JComException e)
         {
            // addNotify cannot declare the checked JComException, so the failure is rethrown
            // unchecked.
            throw new RuntimeException(e.toString());
         }
      }
   }   
   
   public void removeNotify()
   {
      // The flags are cleared before the detach, so even when the detach throws, the next
      // addNotify attaches again.
      attached = false;
      addNotifyCalled = false;
      try
      {
         jalmeRoDetachActiveXObject( activeX );
      }
      catch (JComException e)
      {
         // The peer is still torn down on the failure path before the exception leaves.
         super.removeNotify();
         throw new RuntimeException(e.toString());      
      }
      
      super.removeNotify();
   }
   
   /**
    * Pushes the current size to the control. With trackContainerSize true: the first call after
    * attach at 200x100 resizes; another call at 200x100 returns; a resize to 300x100 pushes again.
    * With trackContainerSize false, only the first size is ever pushed.
    */
   void checkResize()
   {
      if (!attached)
         return;

      if (!isDisplayable())
         return;
      
      if (!trackContainerSize() && initialSized )
         return;
      
      int currentWidth = this.getWidth();
      int currentHeight = this.getHeight();
         
      if ( (lastHeight == currentHeight)
           && (lastWidth == currentWidth)
           && initialSized )
         return;

      try 
      {
         this.resizeActiveX(activeX, currentWidth, currentHeight);
         // The size is recorded only after the native resize succeeds, so a failed resize is tried
         // again on the next event.
         lastHeight = currentHeight;
         lastWidth = currentWidth;
         initialSized = true;
      }
      catch (JComException e)
      {
         throw new RuntimeException(e.toString());
      }         
   }
   
   /**
    * A single instance is registered for all three event kinds; hiding and focus loss do nothing.
    */
   private class Listener implements ComponentListener, HierarchyListener, FocusListener
   {
      public void componentResized(ComponentEvent e)
      {
         checkResize();
      }
      public void componentMoved(ComponentEvent e)
      {
         checkResize();
      }
      public void componentShown(ComponentEvent e)
      {
         checkResize();
      }
      public void componentHidden(ComponentEvent e)
      {
      }
      public void hierarchyChanged(HierarchyEvent e)
      {
         checkResize();
      }
      
      public void focusGained(FocusEvent e)
      {
         jalmeRoOnSetFocus(activeX);
      }
      public void focusLost(FocusEvent e)
      {

      }
   }
   
   
   /**
    * Set once by setActiveX; a second call is refused.
    */
   JComActiveXObject activeX = null;
   /**
    * Null means startup succeeded; otherwise it holds the message every constructor throws.
    */
   static String jalmeroError = null;
   
   public JComActiveXContainer() throws JComException
   {
      // just to cause the JComObject static initializer to run
      new JComObject(); 

      // jalmeroError is set once by the static initializer, so after a failed start every
      // construction throws the same message.
      if (jalmeroError != null)
         throw new JComException(jalmeroError);
         
      // Listeners are added only after the startup check, so a failed construction leaves none
      // behind.
      Listener listener = new Listener(); 
      addComponentListener( listener );
      addHierarchyListener( listener );
      addFocusListener( listener );
   }

   static 
   {
      // For example, "1.2.2" is refused here and the native library is never loaded, while "1.4.2"
      // passes.
      String version = System.getProperty("java.version");

      if ( version.startsWith("0.")
            || version.startsWith("1.0") 
            || version.startsWith("1.1")
            || version.startsWith("1.2")
         )
      {
         jalmeroError = "Java version " + version + "; EZ JCom ActiveX needs at least 1.3";
      }

      if ( jalmeroError == null )
      {
         // The native library is loaded only when the version check passed. jalmeRoInitialize
         // returns null on success, otherwise the error text.
         System.loadLibrary("JalmeRoLib18");
         String home = System.getProperty("java.home");
         jalmeroError = jalmeRoInitialize(home);
      }
      
      // Popup menus become heavyweight windows, so they can show above a heavyweight canvas like
      // this one.
      if (jalmeroError == null)
         JPopupMenu.setDefaultLightWeightPopupEnabled(false);
   }

   /**
    * Refuses a second control or null. The native init runs before the field is stored, so a
    * failing init leaves activeX null and the call can be retried. If addNotify already ran, the
    * control is attached at once, and an attach failure here comes back as a JComException instead
    * of a RuntimeException.
    */
   public void setActiveX(JComActiveXObject activeX) throws JComException
   {
      if (this.activeX != null)
         throw new JComException("ActiveX object already attached");
      
      if (activeX == null)
         throw new NullPointerException("ActiveX object is null");
      
      activeX.jalmeRoInitActiveX();

      this.activeX = activeX;
      
      if (addNotifyCalled)
      {
         jalmeRoAttachActiveXObject( this.activeX );
         attached = true;
         onInitialize();
      }      
         
   }
   
   protected boolean onResizeRequest(int width, int height)
   {
      return false;
   }
   
   /**
    * Returning false makes checkResize push only the first size and makes checkSize do nothing.
    */
   protected boolean trackContainerSize()
   {
      return true;
   }
   
   public JComActiveXObject getActiveX()
   {
      return activeX;
   }
   
   /**
    * Pushes the current size whenever tracking is on, ignoring the recorded last size, and
    * discards any failure.
    */
   Runnable checkSize = new Runnable() { public void run()
     {
         if (trackContainerSize())
         {
            try { resizeActiveX(activeX, getWidth(), getHeight() ); } 
            catch (Exception e) {}
         }
     } };

   static String title = "EZ-JCom ActiveX Container";   
   /**
    * Resizes the stored control to the given size.
    */
   protected void resizeActiveX(int width, int height) throws JComException
   {
      resizeActiveX(activeX, width, height);
   }
        
   /**
    * Closes the native control when the canvas is collected.
    */
   protected void finalize() throws Throwable
   {
      activeX.jalmeRoCloseActiveX();
   }
   
   native void resizeActiveX(JComActiveXObject activeX, int width, int height) throws JComException;
   native void jalmeRoAttachActiveXObject(JComActiveXObject activeX) throws JComException;
   native void jalmeRoDetachActiveXObject(JComActiveXObject activeX) throws JComException;
   static native String jalmeRoInitialize(String javaHome);
   native void jalmeRoOnSetFocus(JComActiveXObject activeX);

   /**
    * Same as the two-argument form with a null license key.
    */
   public JComObject createActiveX(Class type) throws JComException
   {
      return createActiveX(type, null);
   }
   
   public native JComObject createActiveX(Class type, String licenseKey) throws JComException;
}
