/*
 * Mutable holder whose public int array field stays null until something assigns it.
 */
package jalmero.out;

public class JComIntArray
{
  public int[] array;
}
