/*
 * Stand-in for the web page and the browser that embed kxyhexed. No browser here runs applets, so
 * this class loads the applet as the Java Plug-in does (stub, window, init) and plays the page's
 * script: LoadCheck hands the message to performConversion, and the form's button takes back the
 * result.
 *
 * Start: java --limit-modules java.se,jdk.charsets -cp target/classes kxyhexedPage <message>
 *        [name=value ...]
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

public class kxyhexedPage extends JSObject implements AppletStub
{
    final kxyhexed applet;

    private final String message;

    private final Map<String, String> params = new HashMap<> ();

    /*************************************************************
     *
     * main (String [ ] args)
     *
     * The first argument is the page's message, each further
     * name=value argument an applet <param>.
     *
     ************************************************************/
    public static void main (final String [ ] args) throws Exception
    {
        SwingUtilities.invokeAndWait (() -> new kxyhexedPage (new kxyhexed (), args).show ());
    }

    /**
     * Loads applet into this page and calls its init (). Callers run it on the Swing thread.
     */
    kxyhexedPage (kxyhexed applet, String [ ] args)
    {
        super (applet);
        this.applet = applet;
        message = args.length > 0 ? args [ 0 ] : "";
        for (int i = 1; i < args.length; i++)
        {
            int eq = args [ i ].indexOf ('=');
            params.put (args [ i ].substring (0, eq), args [ i ].substring (eq + 1));
        }
        applet.setStub (this);
        applet.init ();
    }

    /**
     * Shows the applet and the form's button in a window that ends the program when closed.
     */
    JFrame show ()
    {
        JFrame frame = new JFrame ("kxyhexed");
        JButton button = new JButton ("Return result to form");

        button.addActionListener (e -> {
            applet.getValues ();
            System.out.println ("Text:   " + applet.getValue1 ());
            System.out.println ("Hex:    " + applet.getValue2 ());
            System.out.println ("Status: " + applet.getValue3 ());
        });
        frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
        frame.add (applet, BorderLayout.CENTER);
        frame.add (button, BorderLayout.SOUTH);
        frame.pack ();
        frame.setVisible (true);
        return frame;
    }

    /*************************************************************
     *
     * call (String methodName, Object [ ] args)
     *
     * The page's script functions
     *
     ************************************************************/
    public Object call (String methodName, Object [ ] args)
    {
        if (methodName.equals ("LoadCheck"))
            applet.performConversion (message);
        return null;
    }

    public String getParameter (String name)
    {
        return params.get (name);
    }

    public boolean isActive ()
    {
        return true;
    }

    public URL getDocumentBase ()
    {
        return null;
    }

    public URL getCodeBase ()
    {
        return null;
    }

    public AppletContext getAppletContext ()
    {
        return null;
    }

    public void appletResize (int width, int height)
    {
    }
}
