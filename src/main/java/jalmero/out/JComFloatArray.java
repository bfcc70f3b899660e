/*
 * Mutable holder whose public float array field stays null until something assigns it.
 */
package jalmero.out;

public class JComFloatArray
{
  public float[] array;
}
