package jalmero;

/**
 * Base of COM record classes. A record class has public fields and a public no-arg constructor;
 * its Java class name is the record's type name.
 */
public class JComRecord 
{
}
