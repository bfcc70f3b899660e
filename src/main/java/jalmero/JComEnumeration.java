/*
 * Supplies the int that a variant stores for an enumeration value.
 */
package jalmero;

/**
 * A COM enumeration value; it is passed as its int value.
 */
public interface JComEnumeration 
{
   int getEnumeratedIntValue();
}
