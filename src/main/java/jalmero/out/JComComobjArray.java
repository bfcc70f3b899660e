/*
 * Mutable holder whose public JComObject array field stays null until something assigns it.
 */
package jalmero.out;

import jalmero.JComObject;

public class JComComobjArray
{
  public JComObject array[];
}
