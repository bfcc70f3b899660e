/*
 * Mutable holder whose public long array field stays null until something assigns it.
 */
package jalmero.out;

public class JComLongArray
{
  public long[] array;
}
