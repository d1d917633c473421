/*
 * Stand-in for the browser's LiveConnect window, which the Java Plug-in hands to an applet. No
 * browser or plug-in runs here: the page stand-in (kxyhexedPage) extends this class, names the
 * applet it loads, and answers the applet's calls into the page.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class JSObject
{
    private static final Map<Applet, JSObject> windows = new WeakHashMap<> ();

    /**
     * The page that loads applet is its window from now on.
     */
    protected JSObject (Applet applet)
    {
        windows.put (applet, this);
    }

    /**
     * The window of the page that loaded applet, or null when no page did.
     */
    public static JSObject getWindow (Applet applet)
    {
        return windows.get (applet);
    }

    /**
     * Calls the page's script function methodName with args.
     */
    public abstract Object call (String methodName, Object [ ] args);
}
