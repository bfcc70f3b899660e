/*
 * Mutable holder whose public java.util.Date array field stays null until something assigns it.
 */
package jalmero.out;

import java.util.Date;

public class JComDateArray
{
  public Date array[];
}
