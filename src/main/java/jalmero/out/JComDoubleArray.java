/*
 * Mutable holder whose public double array field stays null until something assigns it.
 */
package jalmero.out;

public class JComDoubleArray
{
  public double[] array;
}
