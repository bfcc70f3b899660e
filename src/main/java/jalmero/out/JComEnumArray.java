/*
 * Mutable holder whose public JComEnumeration array field stays null until something assigns it.
 */
package jalmero.out;

import jalmero.JComEnumeration;

public class JComEnumArray
{
  public JComEnumeration[] array;
}
