/*
 * A JComObject subtype that loads the native library when the class is initialized.
 */
package jalmero;

public class JComActiveXObject extends JComObject 
{
   static 
   {
      System.loadLibrary("JalmeRoLib18"); 
   }
}
