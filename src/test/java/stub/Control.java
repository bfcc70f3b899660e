package stub;

import jalmero.JComActiveXObject;

/**
 * The caller's wrapper for the stand-in host's ActiveX control, ProgID stub.Control.
 */
public class Control extends JComActiveXObject
{
}
