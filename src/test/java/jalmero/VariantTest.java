/*
 * Checks that JComVariant returns what it was given. This covers scalars, enumerations,
 * one-dimensional and rectangular multi-dimensional arrays, and records, each round-tripped with
 * the type it reports. It also checks that a released variant is empty and can be set again.
 * Arrays are compared element by element, and records are compared field by field on a copy.
 */
package jalmero;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;
import java.util.function.Predicate;

import org.junit.Test;

public class VariantTest
{
   /**
    * Record round-trip sample: public instance fields of several types; the static field is not
    * among those checked on the copy.
    */
   public static class Sample extends JComRecord
   {
      public int count;
      public double ratio;
      public String label;
      public boolean active;
      public Date when;
      public static int ignored = 7;
   }

   /**
    * Gives a method reference a Predicate type so it can sit in the Object[] table below.
    */
   static Predicate<JComVariant> p(Predicate<JComVariant> is) { return is; }

   @Test
   public void scalarsComeBackAsGiven()
   {
      Date when = new Date(1700000000123L);
      BigDecimal price = new BigDecimal("-12345.678900");
      Object[][] cases = {
         { new JComVariant((byte) -5), (byte) -5, "-5", p(JComVariant::isByte) },
         { new JComVariant(42), 42, "42", p(JComVariant::isInt) },
         { new JComVariant(1.5f), 1.5f, "1.5", p(JComVariant::isFloat) },
         { new JComVariant(2.25), 2.25, "2.25", p(JComVariant::isDouble) },
         { new JComVariant("text"), "text", "text", p(JComVariant::isString) },
         { new JComVariant(when), when, when.toString(), p(JComVariant::isDate) },
         { new JComVariant(true), true, "true", p(JComVariant::isBoolean) },
         { new JComVariant(price), price, price.toString(), p(JComVariant::isDecimal) },
      };
      // Each row holds a variant, the value getObject must return, the expected toString text and
      // the type check it must pass.
      for (Object[] c : cases)
      {
         JComVariant v = (JComVariant) c[0];
         assertEquals(c[1], v.getObject());
         assertEquals(c[2], v.toString());
         assertTrue(((Predicate<JComVariant>) c[3]).test(v));
      }
      assertNull(new JComVariant().getObject());

      // An enumeration is stored as its int value, giving a VARIANT_INT4 holding 11.
      JComVariant shade = new JComVariant((JComEnumeration) () -> 11);
      assertEquals(JComVariant.VARIANT_INT4, shade.getType());
      assertEquals(11, shade.getObject());

      JComVariant v = new JComVariant();
      // Setters retype the same variant in place, replacing its earlier value.
      v.setShort((short) -300);
      assertTrue(v.isShort());
      assertEquals((short) -300, v.getObject());
      // Currency is given and returned as a raw long.
      v.setCurrency(1234567L);
      assertTrue(v.isCurrency());
      assertEquals(1234567L, v.getObject());
      // A file time holds a Date but reports VARIANT_FILETIME and is read back with getFileTime.
      v.setFileTime(when);
      assertEquals(JComVariant.VARIANT_FILETIME, v.getType());
      assertEquals(when, v.getFileTime());
   }

   static void same(Object array, JComVariant v)
   {
      // Wrapping both sides in Object[] makes deepEquals compare primitive arrays element by
      // element instead of by reference.
      assertTrue(Objects.deepEquals(new Object[] { array }, new Object[] { v.getObject() }));
   }

   @Test
   public void oneDimensionalArraysComeBackAsGiven()
   {
      int[] ints = { 1, -2, 3 };
      Date[] dates = { new Date(0), new Date(86400000L * 365) };
      // The null element must survive the round trip.
      String[] words = { "a", null, "c" };
      same(ints, new JComVariant(ints));
      same(new byte[] { -1, 2 }, new JComVariant(new byte[] { -1, 2 }));
      same(new short[] { 300 }, new JComVariant(new short[] { 300 }));
      same(new float[] { 0.5f, 2 }, new JComVariant(new float[] { 0.5f, 2 }));
      same(new double[] { 1e300 }, new JComVariant(new double[] { 1e300 }));
      same(words, new JComVariant(words));
      same(dates, new JComVariant(dates));
      assertTrue(new JComVariant(ints).isIntArray());
      assertFalse(new JComVariant(dates).isMultiDimensionalArray());

      JComVariant v = new JComVariant();
      v.setBooleanArray(new boolean[] { true, false });
      same(new boolean[] { true, false }, v);
      // Long.MIN_VALUE checks that the full long range comes back unchanged.
      v.setCurrencyArray(new long[] { Long.MIN_VALUE, 5 });
      same(new long[] { Long.MIN_VALUE, 5 }, v);
      v.setVariantArray(new JComVariant[] { new JComVariant(7), new JComVariant("x") });
      // A variant array comes back as JComVariant[], each element unwrapped separately.
      JComVariant[] back = (JComVariant[]) v.getObject();
      assertEquals(7, back[0].getObject());
      assertEquals("x", back[1].getObject());
   }

   @Test
   public void multiDimensionalArraysKeepTheirShape() throws JComException
   {
      int[][] grid = { { 1, 2, 3 }, { 4, 5, 6 } };
      double[][][] cube = { { { 1, 2 }, { 3, 4 } }, { { 5, 6 }, { 7, 8 } } };
      JComVariant v = new JComVariant();

      // The array's shape is kept: 2 rows of 3 give 2 dimensions and the same int[][].
      v.setMultiDimensionalArray(grid);
      assertEquals(2, v.getNumberOfArrayDimensions());
      assertTrue(v.isIntArray());
      assertArrayEquals(grid, (int[][]) v.getMultiDimensionalArray());
      v.setMultiDimensionalArray(cube);
      assertEquals(3, v.getNumberOfArrayDimensions());
      assertArrayEquals(cube, (double[][][]) v.getMultiDimensionalArray());
      // A scalar reports 0 dimensions.
      assertEquals(0, new JComVariant(1).getNumberOfArrayDimensions());

      // Both a long[][] and a ragged int[][], whose rows of 2 and 1 cannot form a rectangle, must
      // throw JComException.
      for (Object refused : new Object[] { new long[2][2], new int[][] { { 1, 2 }, { 3 } } })
      {
         try
         {
            v.setMultiDimensionalArray(refused);
            fail("accepted " + refused);
         }
         catch (JComException expected) {}
      }
   }

   @Test
   public void recordFieldsComeBack() throws JComException
   {
      // a JComObject registers the class loader through which record classes are loaded
      new JComObject();
      Sample s = new Sample();
      s.count = 3;
      s.ratio = 0.25;
      s.label = "three";
      s.active = true;
      s.when = new Date(1234567890000L);

      JComVariant v = new JComVariant(s);
      assertTrue(v.isRecord());
      assertEquals(Sample.class, v.getRecordClass());
      Sample back = (Sample) v.getObject();
      // getObject builds a new Sample instead of returning the one passed in.
      assertNotSame(s, back);
      assertEquals(3, back.count);
      assertEquals(0.25, back.ratio, 0);
      assertEquals("three", back.label);
      assertTrue(back.active);
      assertEquals(s.when, back.when);
   }

   @Test
   public void releasedVariantIsEmptyAndReusable()
   {
      JComVariant v = new JComVariant(new String[] { "gone" });
      // Release empties the variant to VARIANT_EMPTY, which reads as null.
      v.release();
      assertEquals(JComVariant.VARIANT_EMPTY, v.getType());
      assertNull(v.getObject());
      v.setString("again");
      assertEquals("again", v.getObject());
      // A second release on an already empty variant is harmless.
      v.release();
      v.release();
      assertNull(v.getObject());
   }
}
