/*
 * Mutable holder whose public byte array field stays null until something assigns it.
 */
package jalmero.out;

public class JComByteArray
{
  public byte array[];
}
