/*
 * Carries a failed COM call's message, passed unchanged to Exception's constructor.
 */
package jalmero;

/**
 * Thrown when a COM call fails; the message holds the host's error text and the name concerned.
 */
public class JComException extends Exception 
{
   public JComException(String message)
   {
      super(message);
   }
}
