/*
 * Mutable holder whose public JComVariant array field stays null until something assigns it.
 */
package jalmero.out;

import jalmero.JComVariant;

public class JComVariantArray
{
  public JComVariant array[];
}
