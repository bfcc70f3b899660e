/*
 * Mutable holder whose public char array field stays null until something assigns it.
 */
package jalmero.out;

public class JComCharArray
{
  public char[] array;
}
