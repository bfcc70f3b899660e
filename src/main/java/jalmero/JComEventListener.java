package jalmero;

/**
 * Marks a listener for COM events. A public method named as the event, taking its arguments, is
 * called for each event.
 */
public interface JComEventListener 
{
}
