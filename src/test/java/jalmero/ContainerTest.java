/*
 * Exercises the AWT JComActiveXContainer with stub.Control. A control attached before the frame is
 * shown must get a native parent once the container initializes and must follow the container's
 * size. It must also take focus with the container, refuse a second control, and be detached when
 * the container is removed. A control created through an already visible container is placed at
 * once, and its own size requests succeed only when onResizeRequest grants them. Checks wait on
 * the AWT event queue, where layout happens.
 */
package jalmero;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import stub.Control;
import stub.IControl;

public class ContainerTest
{
   public static class Granting extends JComActiveXContainer
   {
      public Granting() throws JComException {}
      /**
       * Grants every resize request from the hosted control; the plain container refuses them, as
       * the failed Width set in the second test shows.
       */
      protected boolean onResizeRequest(int width, int height) { return true; }
   }

   static Object get(JComObject o, String name) { return o.JComGetProperty(name, null).getObject(); }

   static void until(String what, BooleanSupplier condition) throws Exception
   {
      for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; )
      {
         // An empty invokeAndWait returns only after all earlier queued AWT events, including
         // layout and resize handling, have run.
         EventQueue.invokeAndWait(() -> {});
         if (condition.getAsBoolean())
            return;
         Thread.sleep(20);
      }
      fail(what);
   }

   static boolean followsSize(Control c, JComActiveXContainer box)
   {
      // The positive-width condition stops the check from passing while the container is still
      // unlaid out and both sizes could be 0.
      return box.getWidth() > 0 && get(c, "Width").equals(box.getWidth())
         && get(c, "Height").equals(box.getHeight());
   }

   @Test
   public void controlSetBeforeShowingIsPlacedSizedFocusedAndRemoved() throws Exception
   {
      Control c = (Control) JComObject.JComCreateLicensedObject(Control.class);
      JComActiveXContainer box = new JComActiveXContainer();
      box.setActiveX(c);
      Frame frame = new Frame();
      frame.add(box);
      frame.setSize(300, 200);
      frame.setVisible(true);
      until("placed", () -> box.isInitialized() && (Long) get(c, "Parent") != 0 && followsSize(c, box));
      EventQueue.invokeAndWait(() -> frame.setSize(420, 330));
      // Frame width 420 puts the box above 400, so this cannot pass on the old 300-wide layout.
      until("resized", () -> box.getWidth() > 400 && followsSize(c, box));

      assertEquals(false, get(c, "Focused"));
      // dispatchEvent runs synchronously on this thread, so Focused can be asserted right after
      // without waiting.
      box.dispatchEvent(new FocusEvent(box, FocusEvent.FOCUS_GAINED));
      assertEquals(true, get(c, "Focused"));
      ObjectTest.fails("ActiveX object already attached", () -> box.setActiveX(
         (Control) JComObject.JComCreateLicensedObject(Control.class)));

      // Removing the container from the frame must detach the control, setting Parent back to 0,
      // and must clear isInitialized.
      EventQueue.invokeAndWait(() -> frame.remove(box));
      assertEquals(0L, get(c, "Parent"));
      assertFalse(box.isInitialized());
      frame.dispose();
   }

   @Test
   public void createdAfterShowingIsPlacedAndResizeRequestsAskTheContainer() throws Exception
   {
      JComActiveXContainer plain = new JComActiveXContainer();
      Granting granting = new Granting();
      Frame frame = new Frame();
      frame.setLayout(new java.awt.GridLayout(1, 2));
      frame.add(plain);
      frame.add(granting);
      frame.setSize(300, 200);
      frame.setVisible(true);
      Control kept = (Control) plain.createActiveX(Control.class);
      Control granted = (Control) granting.createActiveX(Control.class, "any key");
      // Checked without waiting: with the frame already visible, createActiveX places the control
      // at once.
      assertNotEquals(0L, get(granted, "Parent"));
      until("sized", () -> followsSize(kept, plain) && followsSize(granted, granting));

      JComVariant[] width = { new JComVariant(123) };
      granted.JComSetProperty("Width", width);
      assertEquals(123, get(granted, "Width"));
      // The plain container refuses the resize, which surfaces as an exception naming the
      // property, and the control keeps the container's width.
      ObjectTest.fails("Unspecified error: Width", () -> kept.JComSetProperty("Width", width));
      assertEquals(plain.getWidth(), get(kept, "Width"));

      // IControl extends JComObject, not JComActiveXObject, so createActiveX rejects it.
      ObjectTest.fails("Not an ActiveX object class",
                       () -> new JComActiveXContainer().createActiveX(IControl.class));
      frame.dispose();
   }
}
