package stub;

import jalmero.JComObject;

/**
 * The caller's wrapper for stub.Control's interface stub.IControl.
 */
public class IControl extends JComObject
{
}
