/*
 * Mutable holder whose public short array field stays null until something assigns it.
 */
package jalmero.out;

public class JComShortArray
{
  public short[] array;
}
