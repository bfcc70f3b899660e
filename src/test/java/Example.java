/*
 * Runs the library end to end on a stub.Control. It creates the object, calls a method with mixed
 * numeric arguments, and registers a listener that the control then calls back through an event.
 * Finally it embeds the control in an AWT container inside a Frame and reads the control's size.
 * System.exit ends the JVM even while AWT threads are still alive.
 */
import java.awt.EventQueue;
import java.awt.Frame;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jalmero.*;
import stub.Control;

/**
 * Creates a stub.Control, calls it, hears one of its events and shows it in an AWT Frame.
 */
public class Example
{
   public static class Listener implements JComEventListener
   {
      /**
       * Counts one event, so main can wait for the callback instead of assuming Fire already
       * delivered it.
       */
      final CountDownLatch heard = new CountDownLatch(1);

      /**
       * Fire's first argument names the event, and this public method of the same name receives
       * the remaining arguments.
       */
      public void Greeted(String who, int times)
      {
         System.out.println("event Greeted(" + who + ", " + times + ")");
         heard.countDown();
      }
   }

   public static void main(String[] args) throws Exception
   {
      Control control = (Control) JComObject.JComCreateLicensedObject(Control.class);
      System.out.println("Sum(1, 2.5, 4.25) = " + control.JComCallMethod("Sum", new JComVariant[] {
         new JComVariant(1), new JComVariant(2.5), new JComVariant(4.25f) }));

      Listener listener = new Listener();
      control._JComAddEventListener(listener);
      control.JComCallMethod("Fire", new JComVariant[] {
         new JComVariant("Greeted"), new JComVariant("world"), new JComVariant(3) });
      listener.heard.await(5, TimeUnit.SECONDS);

      JComActiveXContainer box = new JComActiveXContainer();
      box.setActiveX(control);
      Frame frame = new Frame("Example");
      frame.add(box);
      frame.setSize(320, 240);
      frame.setVisible(true);
      // Returns only after the frame's earlier queued events have run, so the size is read after
      // layout.
      EventQueue.invokeAndWait(() -> {});
      System.out.println("control shown at " + control.JComGetProperty("Width", null) + "x"
                         + control.JComGetProperty("Height", null));
      frame.dispose();
      JComObject.JComShutdown();
      System.exit(0);
   }
}
