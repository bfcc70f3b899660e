/*
 * Mutable holder whose public boolean array field stays null until something assigns it.
 */
package jalmero.out;

public class JComBooleanArray
{
  public boolean array[];
}
