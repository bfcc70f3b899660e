/*
 * Mutable holder whose public JComRecord array field stays null until something assigns it.
 */
package jalmero.out;

import jalmero.JComRecord;

public class JComRecordArray
{
  public JComRecord array[];
}
