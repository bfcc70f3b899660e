/*
 * Checks that JComActiveXContainerSWT hosts a control inside an SWT Shell. After setActiveX the
 * control's Parent must equal the widget's native handle, and its Width and Height must track the
 * widget's size at first layout and again after the shell is resized. The display is disposed in
 * finally, so a failed assertion does not leave it open.
 */
package jalmero;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import stub.Control;

public class ContainerSWTTest
{
   /**
    * Polls for up to five seconds, draining every pending SWT event before each check so layout
    * and resize notifications reach the container; on timeout it fails with the given text.
    */
   static void until(Display display, String what, BooleanSupplier condition) throws Exception
   {
      for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; )
      {
         while (display.readAndDispatch()) {}
         if (condition.getAsBoolean())
            return;
         Thread.sleep(20);
      }
      fail(what);
   }

   @Test
   public void controlIsPlacedInTheShellAndFollowsItsSize() throws Exception
   {
      Display display = new Display();
      try
      {
         Shell shell = new Shell(display);
         shell.setLayout(new FillLayout());
         JComActiveXContainerSWT box = new JComActiveXContainerSWT(shell, SWT.NONE);
         shell.setSize(300, 200);
         shell.open();
         Control c = (Control) JComObject.JComCreateLicensedObject(Control.class);
         box.setActiveX(c);
         assertEquals(box.handle, ContainerTest.get(c, "Parent"));
         // A positive width is required so the check cannot pass on an unlaid-out widget.
         until(display, "sized", () -> box.getSize().x > 0 && ContainerTest.get(c, "Width").equals(box.getSize().x));
         Point before = box.getSize();
         shell.setSize(420, 330);
         // Requiring a size different from before keeps the check from passing on the old layout.
         until(display, "resized", () -> !box.getSize().equals(before)
               && ContainerTest.get(c, "Width").equals(box.getSize().x) && ContainerTest.get(c, "Height").equals(box.getSize().y));
      }
      finally
      {
         display.dispose();
      }
   }
}
