/*
 * Drives JComObject through stub.Control: property access, method calls with by-reference
 * arguments, object identity and equality, and error messages. It also covers coercion to another
 * interface, saved and file-loaded state, event delivery to listeners, and the threading mode.
 * Failures are checked by exact message text, which pairs the host's error text with the name
 * concerned. Events are read from blocking queues with timeouts because they arrive
 * asynchronously.
 */
package jalmero;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stub.Control;
import stub.IControl;

public class ObjectTest
{
   /**
    * Queues each Changed event as "name=value"; Fail throws so the test can show that later events
    * still arrive.
    */
   public static class Heard implements JComEventListener
   {
      final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
      public void Changed(String name, int value) { got.add(name + "=" + value); }
      public void Fail() { throw new IllegalStateException("listener fault"); }
   }

   /**
    * Package-private, so _JComAddEventListener must reject it.
    */
   static class Hidden implements JComEventListener {}

   static JComVariant[] args(JComVariant... a) { return a; }

   static Control create() { return (Control) JComObject.JComCreateLicensedObject(Control.class); }

   interface Call { void run() throws Exception; }

   /**
    * Passes only if the call throws an Exception with exactly this message; a call that returns
    * normally reaches fail with the expected message as its text.
    */
   static void fails(String message, Call call)
   {
      try
      {
         call.run();
      }
      catch (Exception e)
      {
         assertEquals(message, e.getMessage());
         return;
      }
      fail(message);
   }

   /**
    * The first variant names the event and the rest become that listener method's arguments.
    */
   static void fire(JComObject o, JComVariant... a) { o.JComCallMethod("Fire", a); }

   @Test
   public void createAndCall()
   {
      Control c = (Control) JComObject.JComCreateLicensedObject(Control.class, "any key");
      c.JComSetProperty("Caption", args(new JComVariant("hello")));
      assertEquals("hello", c.JComGetProperty("Caption", null).getObject());
      // The int, float and double arguments are summed as 1 + 2.5 + 4.0 = 7.5 and come back as a
      // Double.
      assertEquals(7.5, c.JComCallMethod("Sum", args(new JComVariant(1), new JComVariant(2.5f),
                                                     new JComVariant(4.0))).getObject());
      // Join concatenates the text forms of its arguments: "a" + "1" + "true".
      assertEquals("a1true", c.JComCallMethod("Join", args(new JComVariant("a"),
                                 new JComVariant(1), new JComVariant(true))).getObject());

      JComVariant x = new JComVariant("left"), y = new JComVariant(9);
      // Swap writes through its arguments, so the Java variants x and y hold each other's values
      // afterwards.
      c.JComCallMethod("Swap", args(x, y));
      assertEquals(9, x.getObject());
      assertEquals("left", y.getObject());

      // Self yields a new Java wrapper for the same object: not the same reference, yet equal with
      // the same hash code.
      Object self = c.JComCallMethod("Self", null).getObject();
      assertTrue(self instanceof Control);
      assertNotSame(c, self);
      assertEquals(c, self);
      assertEquals(c.hashCode(), self.hashCode());
      // An object array survives a round trip through a variant with equality intact.
      assertEquals(c, ((JComObject[]) new JComVariant(new JComObject[] { c }).getObject())[0]);
      assertNotEquals(c, create());
   }

   @Test
   public void failuresNameWhatFailed() throws Exception
   {
      Control c = create();
      fails("Class not registered: stub.IControl",
            () -> JComObject.JComCreateLicensedObject(IControl.class));
      fails("Unknown name: Foo", () -> c.JComCallMethod("Foo", null));
      fails("Unknown name: Missing", () -> c.JComGetProperty("Missing", null));
      fails("Invalid number of parameters: Caption",
            () -> c.JComSetProperty("Caption", args(new JComVariant(1), new JComVariant(2))));
      fails("Type mismatch: Sum",
            () -> c.JComCallMethod("Sum", args(new JComVariant(1), new JComVariant("two"))));
      fails("No such interface supported: jalmero.JComActiveXObject",
            () -> c.JComCoerceObjectToAnotherType(JComActiveXObject.class));

      // After release, equality still holds for the wrapper itself and still distinguishes it from
      // a fresh JComObject, but calls fail.
      c.__release();
      assertEquals(c, c);
      assertNotEquals(c, new JComObject());
      fails("Object has been released", () -> c.JComCallMethod("Self", null));
   }

   @Test
   public void coercionGivesTheSameObject() throws JComException
   {
      Control c = create();
      c.JComSetProperty("Caption", args(new JComVariant("shared")));
      // The coerced wrapper is equal to the original and sees the Caption set through it.
      IControl i = (IControl) c.JComCoerceObjectToAnotherType(IControl.class);
      assertEquals(c, i);
      assertEquals("shared", i.JComGetProperty("Caption", null).getObject());
   }

   @Test
   public void stateIsSavedRestoredAndLoadedFromAFile() throws Exception
   {
      Control c = create();
      c.JComSetProperty("Caption", args(new JComVariant("saved")));
      c.JComSetProperty("Count", args(new JComVariant(3)));
      Control d = create();
      // Restoring saved state copies Caption and Count; Count is then read back as the string "3",
      // not the int 3.
      d.JComRestoreObjectState(c.JComSaveObjectState());
      assertEquals("saved", d.JComGetProperty("Caption", null).getObject());
      assertEquals("3", d.JComGetProperty("Count", null).getObject());

      File file = File.createTempFile("control", ".state");
      file.deleteOnExit();
      // A file of name=value lines, such as "Caption=from file", is loaded by
      // JComCreateObjectFromString, which takes the file path.
      Files.write(file.toPath(), "Caption=from file\n".getBytes("UTF-8"));
      Control e = (Control) JComObject.JComCreateObjectFromString(Control.class, file.getPath());
      assertEquals("from file", e.JComGetProperty("Caption", null).getObject());
      fails("File not found: " + file + ".missing",
            () -> JComObject.JComCreateObjectFromString(Control.class, file + ".missing"));
   }

   @Test
   public void eventsReachPublicListenersUntilTheLoopStops() throws Exception
   {
      Control c = create();
      Heard heard = new Heard(), removed = new Heard();
      c._JComAddEventListener(heard);
      c._JComAddEventListener(removed);
      // Removing a registered listener returns true, and that listener then gets nothing.
      assertTrue(c._JComRemoveEventListener(removed));
      fails("Listener class must be declared as public", () -> c._JComAddEventListener(new Hidden()));

      fire(c, new JComVariant("Changed"), new JComVariant("size"), new JComVariant(5));
      // Unheard has no matching listener method, and Fail's listener throws; the assertions below
      // expect neither to stop the Changed event that follows.
      fire(c, new JComVariant("Unheard"), new JComVariant(1));
      fire(c, new JComVariant("Fail"));
      fire(c, new JComVariant("Changed"), new JComVariant("after"), new JComVariant(6));
      assertEquals("size=5", heard.got.poll(5, TimeUnit.SECONDS));
      assertEquals("after=6", heard.got.poll(5, TimeUnit.SECONDS));
      assertTrue(removed.got.isEmpty());

      // Once the message loop stops, events are no longer delivered, and stopping it again fails.
      JComObject.JComStopWindowsMessageLoop();
      fire(c, new JComVariant("Changed"), new JComVariant("late"), new JComVariant(7));
      assertNull(heard.got.poll(300, TimeUnit.MILLISECONDS));
      fails("The message loop is not running", JComObject::JComStopWindowsMessageLoop);
   }

   @Test
   public void onlyOtherThreadsAreMultithreaded() throws Exception
   {
      // The test thread is not in multithreaded mode, but a newly started thread is.
      assertFalse(JComObject.JComModeMTA());
      boolean[] mta = new boolean[1];
      Thread t = new Thread(() -> mta[0] = JComObject.JComModeMTA());
      t.start();
      t.join();
      assertTrue(mta[0]);
   }
}
