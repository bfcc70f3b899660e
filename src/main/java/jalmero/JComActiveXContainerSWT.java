/*
 * Hosts a native ActiveX control in an SWT Canvas. setActiveX attaches the control to this
 * widget's handle and sizes it at once. After that, move and resize events go to checkResize,
 * which pushes the size when it changed or was never pushed. The first call to ezjOnUIActivate
 * queues checkSize on the display thread. The static block loads the native library.
 */
package jalmero;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class JComActiveXContainerSWT extends Canvas
{
   public JComActiveXContainerSWT(Composite parent, int axstyle) throws JComException 
   {
      // axstyle is passed straight through as the SWT style bits.
      super (parent, axstyle);
      this.addControlListener(new Listener());
   }
   
   
   void checkResize()
   {
      // Events that arrive before setActiveX are ignored.
      if (activeX == null) 
         return;
      
      // With tracking off, only the first size gets through; with it on, every change does.
      if (trackContainerSize() || !initialSized )
      {
         int currentWidth = this.getSize().x;
         int currentHeight = this.getSize().y;
            
         if ( (lastHeight != currentHeight)  
               || (lastWidth != currentWidth) 
               || !initialSized )
         {
            try 
            {
               this.resizeActiveX(activeX, currentWidth, currentHeight);
               // The size is recorded only after success, so a failed resize is retried on the
               // next event.
               lastHeight = currentHeight;
               lastWidth = currentWidth;
               initialSized = true;
            }
            catch (JComException e)
            {
               throw new RuntimeException(e.toString());
            }
         }
      }
   }
   
   private class Listener implements ControlListener
   {
      public void controlMoved(ControlEvent e)
      {
         checkResize();
      }

      public void controlResized(ControlEvent e)
      {
         checkResize();
      }
   }
   
   JComActiveXObject activeX = null;

   boolean initialSized = false;
   int lastHeight = -1;
   int lastWidth = -1;
   
   public void setActiveX(JComActiveXObject activeX) throws JComException
   {
      if (this.activeX != null)
         throw new JComException("ActiveX object already attached");
      
      if (activeX == null)
         throw new NullPointerException("ActiveX object is null");

      // The attach uses the widget handle and runs before the field is stored, so a failed attach
      // leaves activeX null. The checkResize that follows pushes the size immediately, because
      // initialSized is still false.
      jalmeRoAttachActiveXObject( this.handle, activeX );
      this.activeX = activeX;
      this.checkResize();
   }
   
   protected boolean onResizeRequest(int width, int height)
   {
      return false;
   }
   
   protected boolean trackContainerSize()
   {
      return true;
   }
   
   public JComActiveXObject getActiveX()
   {
      return activeX;
   }
   
   Runnable checkSize = new Runnable() { public void run()
     {
         if (trackContainerSize())
         {
            // This runs through asyncExec, so failures are printed instead of being thrown.
            try { resizeActiveX(activeX, getSize().x, getSize().y ); } 
            catch ( Exception e) 
            {
               e.printStackTrace();
            }
         }
     } };

   protected void resizeActiveX(int width, int height) throws JComException
   {
      resizeActiveX(activeX, width, height);
   }
        
   protected void finalize() throws Throwable
   {
      activeX.jalmeRoCloseActiveX();
   }
   
   native void resizeActiveX(JComActiveXObject activeX, int width, int height) throws JComException;
   native void jalmeRoAttachActiveXObject(long controlHandle, JComActiveXObject activeX) throws JComException;

   /**
    * Makes ezjOnUIActivate queue checkSize only once per container.
    */
   private boolean uiActivated = false;
   private void ezjOnUIActivate() 
   {
      if (uiActivated)
         return;
      
      uiActivated = true;
      // asyncExec runs checkSize later on the display thread, not inside this call.
      Display.getDefault().asyncExec(checkSize);
   }
   
   static 
   {
      System.loadLibrary("JalmeRoLib18"); 
   }
}
