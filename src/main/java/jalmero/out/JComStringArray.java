/*
 * Mutable holder whose public String array field stays null until something assigns it.
 */
package jalmero.out;

public class JComStringArray
{
  public String array[];
}
