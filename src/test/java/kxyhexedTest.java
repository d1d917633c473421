/*
 * Drives the kxyhexed applet through kxyhexedPage as a page script and a user would, and checks
 * what its fields and getters show. load builds the page on the Swing thread and picks the
 * applet's fields out by their place in its layout. Each test then runs its events and assertions
 * inside edt. A test that loads a second page calls close first, so the frame field always holds
 * the open window for the @After disposal. Messages have the form D or H, then F or T, a code
 * page, a colon and the payload, and bytes builds the hex kind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Each test loads kxyhexed through the page stand-in and drives it as the page and a person do.
 */
public class kxyhexedTest
{
    /**
     * Set by load and replaced on each reload; close disposes whichever frame is current.
     */
    private JFrame frame;
    private kxyhexed app;
    private JSlider slider;
    private kxyhexed.myTextField text, hex;
    private JTextField ruler, curpos, curtxt, totalsz, curhex, status;

    /**
     * Lets a step throw checked exceptions, which Runnable cannot.
     */
    private interface action
    {
        void run () throws Exception;
    }

    /**
     * Runs a step on the Swing thread and hands back its failure.
     */
    private static void edt (action a) throws Throwable
    {
        // invokeAndWait blocks until the step ends and wraps whatever it throws in
        // InvocationTargetException. Unwrapping that lets an AssertionError reach JUnit as a plain
        // failure, while checked exceptions arrive inside the RuntimeException added below.
        try
        {
            SwingUtilities.invokeAndWait (() -> {
                try
                {
                    a.run ();
                }
                catch (Exception e)
                {
                    throw new RuntimeException (e);
                }
            });
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause ();
        }
    }

    /**
     * Takes child i of the row-th container in the content pane, so the indices in load depend on
     * the applet's component order.
     */
    private Component at (int row, int i)
    {
        return ((Container) app.getContentPane ().getComponent (row)).getComponent (i);
    }

    /**
     * Loads a page whose message is args[0]; further args are name=value params.
     */
    private void load (String... args) throws Throwable
    {
        edt (() -> {
            // The page constructor sets the stub and runs init before show packs and shows the
            // frame, so the lookups below happen on a laid-out applet.
            kxyhexedPage page = new kxyhexedPage (new kxyhexed (), args);
            frame = page.show ();
            app = page.applet;
            slider = (JSlider) at (1, 1);
            ruler = (JTextField) at (2, 1);
            text = (kxyhexed.myTextField) at (3, 1);
            hex = (kxyhexed.myTextField) at (4, 1);
            curpos = (JTextField) at (6, 1);
            curtxt = (JTextField) at (6, 3);
            totalsz = (JTextField) at (7, 1);
            curhex = (JTextField) at (7, 3);
            status = (JTextField) at (9, 1);
        });
    }

    @After
    public void close () throws Throwable
    {
        edt (() -> frame.dispose ());
    }

    private static void key (JTextField f, int code, char c)
    {
        // Sends the events straight to the field, bypassing focus, all with the same time stamp.
        long t = System.currentTimeMillis ();
        f.dispatchEvent (new KeyEvent (f, KeyEvent.KEY_PRESSED, t, 0, code, c));
        // Keys such as arrows and Delete pass CHAR_UNDEFINED and so produce only press and
        // release, with no typed event.
        if (c != KeyEvent.CHAR_UNDEFINED)
            f.dispatchEvent (new KeyEvent (f, KeyEvent.KEY_TYPED, t, 0, KeyEvent.VK_UNDEFINED, c));
        f.dispatchEvent (new KeyEvent (f, KeyEvent.KEY_RELEASED, t, 0, code, c));
    }

    private static void press (JTextField f, int code, int times)
    {
        for (int i = 0; i < times; i++)
            key (f, code, KeyEvent.CHAR_UNDEFINED);
    }

    private String data ()
    {
        // getValues has to run first, because the getters return what it last gathered.
        app.getValues ();
        return app.getValue2 ();
    }

    /**
     * Hex message of the byte values from to to - 1.
     */
    private static String bytes (int from, int to)
    {
        // For example bytes (0x30, 0x33) gives "HF1252:303132".
        StringBuilder b = new StringBuilder ("HF1252:");
        for (int i = from; i < to; i++)
            b.append (String.format ("%02X", i));
        return b.toString ();
    }

    /************************************************************
     *
     * One test a job
     *
     ************************************************************/
    @Test
    public void loadsWithBackgroundParamsAndCallsLoadCheck () throws Throwable
    {
        // Each byte takes two characters in the text row, so "Hi" shows as " H i". The caret
        // starts on byte 0, 'H', whose hex is 48.
        load ("DF1252:Hi", "bg_red=200", "bg_green=100", "bg_blue=50");
        edt (() -> {
            assertEquals (new Color (200, 100, 50), app.getContentPane ().getBackground ());
            assertEquals (" H i", text.getText ());
            assertEquals ("2", totalsz.getText ());
            assertEquals ("0", curpos.getText ());
            assertEquals ("48", curhex.getText ());
        });
        close ();
        load ("DF1252:Hi");
        edt (() -> assertEquals (Color.white, app.getContentPane ().getBackground ()));
    }

    @Test
    public void textUsesAsciiOrEbcdicTableByCodePage () throws Throwable
    {
        // The tab shows as the two characters \t in both code pages, but its hex changes with the
        // page: 09 under 1252 and 05 under 37.
        load ("DF1252:A\tb");
        edt (() -> {
            assertEquals ("410962", hex.getText ());
            assertEquals (" A\\t b", text.getText ());
            app.performConversion ("DF37:A\tb");
            assertEquals ("C10582", hex.getText ());
            assertEquals (" A\\t b", text.getText ());
        });
    }

    @Test
    public void hexWithOddDigitsWarnsAndShowsDegreeSign () throws Throwable
    {
        // 41 becomes " A" and 00 becomes a degree sign, while the hex row keeps the lone trailing
        // 7.
        load ("HF1252:41007");
        edt (() -> {
            assertEquals ("41007", hex.getText ());
            assertEquals (" A \u00b0", text.getText ());
            assertEquals ("Odd number of hexadecimal digits. Last digit will be lost.",
                          status.getText ());
        });
    }

    @Test
    public void readOnlyFlagLocksBothRows () throws Throwable
    {
        load ("DT1252:Hi");
        edt (() -> {
            assertFalse (text.isEditable ());
            assertFalse (hex.isEditable ());
        });
    }

    @Test
    public void shortMessageClearsBothRows () throws Throwable
    {
        load ("DF1252:Hi");
        edt (() -> {
            // The keystroke first makes the rows differ from the loaded data, so the blank rows
            // after "D" show that the short message cleared them.
            key (text, KeyEvent.VK_X, 'x');
            app.performConversion ("D");
            assertEquals ("", text.getText ());
            assertEquals ("", hex.getText ());
        });
    }

    @Test
    public void valuesDropOddDigitAndFlagBytesWithoutSymbolOrCr () throws Throwable
    {
        // getValue3 is expected to be "1" for plain letters but "0" once 0D or 7F is present. The
        // odd final digit of 480D1 is dropped from getValue2.
        load ("DF1252:Hi");
        edt (() -> {
            app.getValues ();
            assertEquals ("Hi", app.getValue1 ());
            assertEquals ("4869", app.getValue2 ());
            assertEquals ("1", app.getValue3 ());
            app.performConversion ("HF1252:480D1");
            assertEquals ("480D", data ());
            assertEquals ("0", app.getValue3 ());
            app.performConversion ("HF1252:487F");
            app.getValues ();
            assertEquals ("H\u00b0", app.getValue1 ());
            assertEquals ("0", app.getValue3 ());
        });
    }

    @Test
    public void typedTextGoesInAtByteStartAndScrollsAtRightEnd () throws Throwable
    {
        load ("DF1252:Hello");
        edt (() -> {
            // Position 3 lies inside byte 1 (" e" spans 2 to 3), so 'x' goes in before 'e'.
            text.setCaretPosition (3);
            key (text, KeyEvent.VK_X, 'x');
            assertEquals ("4878656C6C6F", data ());
            key (text, KeyEvent.VK_UNDEFINED, '\u00e9');
            assertEquals ("Invalid character(s) entered.", status.getText ());
            assertEquals ("4878656C6C6F", data ());
        });
        close ();
        // 42 bytes, 0x30 through 0x59; caret 82 is byte 41, 'Y', so x lands between 58 and 59. The
        // view then starts one byte later, while the caret keeps its place.
        load (bytes (0x30, 0x30 + 42));
        edt (() -> {
            text.setCaretPosition (82);
            key (text, KeyEvent.VK_X, 'x');
            assertTrue (data ().endsWith ("587859"));
            assertTrue (hex.getText ().startsWith ("31"));
            assertEquals (82, text.getCaretPosition ());
        });
        close ();
        // Caret 84 is byte 42, so x and y become bytes 42 and 43, hex digits 84 to 87.
        load (bytes (0, 81));
        edt (() -> {
            text.setCaretPosition (84);
            key (text, KeyEvent.VK_X, 'x');     // Scrolls, and the slider gets a third step
            key (text, KeyEvent.VK_Y, 'y');
            assertEquals ("7879", data ().substring (84, 88));
        });
    }

    @Test
    public void typedHexGoesInUpperCaseAndOtherCharactersAreRefused () throws Throwable
    {
        load ("HF1252:4869");
        edt (() -> {
            // Hex caret 1 sits between 4 and 8, so the typed digit splits the first byte.
            hex.setCaretPosition (1);
            key (hex, KeyEvent.VK_A, 'a');
            assertEquals ("4A869", hex.getText ());
            key (hex, KeyEvent.VK_G, 'g');
            assertEquals ("Invalid hex character g entered.", status.getText ());
            assertEquals ("4A869", hex.getText ());
        });
    }

    @Test
    public void deleteTakesBytesInTextAndDigitsInHex () throws Throwable
    {
        load ("DF1252:Hello");
        edt (() -> {
            // Delete at position 3 removes byte 1, 'e'. Backspace at 4, the start of the second l,
            // then removes the first l.
            text.setCaretPosition (3);
            key (text, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
            assertEquals ("486C6C6F", data ());
            text.setCaretPosition (4);
            key (text, KeyEvent.VK_BACK_SPACE, '\b');
            assertEquals ("486C6F", data ());
            // Backspace removes the 6 before the caret, and Delete removes the C after it, leaving
            // 486F.
            hex.setCaretPosition (3);
            key (hex, KeyEvent.VK_BACK_SPACE, '\b');
            key (hex, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
            assertEquals ("486F", hex.getText ());
        });
    }

    @Test
    public void cutCopyPasteWidenToBytesAndPasteReplacesSelection () throws Throwable
    {
        load ("DF1252:a\tbc");
        edt (() -> {
            // Characters 1 to 5 touch bytes 0 to 2 (a, \t, b), so the selection widens to 610962,
            // which is six digits.
            text.select (1, 5);
            text.copy ();
            assertEquals ("6 hex digits copied to clipboard", status.getText ());
            text.setCaretPosition (8);
            text.paste ();
            assertEquals ("61096263610962", data ());
            assertEquals ("6 hex digits pasted from clipboard", status.getText ());
            // Characters 5 to 6 lie inside byte 2, 'b', so the whole byte 62 is cut.
            text.select (5, 6);
            text.cut ();
            assertEquals ("610963610962", data ());
            assertEquals ("2 hex digits cut to clipboard", status.getText ());
            // Pasting over byte 0 swaps 61 for the 62 on the clipboard.
            text.select (0, 2);
            text.paste ();
            assertEquals ("620963610962", data ());
            // Digit 3 belongs to byte 1, so the cut takes 09 and not just the 9.
            hex.select (3, 4);
            hex.cut ();
            assertEquals ("6263610962", data ());
            hex.setCaretPosition (4);
            hex.paste ();
            assertEquals ("626309610962", data ());
        });
        close ();
        load (bytes (0x30, 0x30 + 42));
        edt (() -> {
            // The copy is overwritten by plain text, so the paste below takes "XYZ" as characters.
            // They replace bytes 39 and 40 (57 and 58) with 58 59 5A, and byte 41, 59, stays at
            // the end.
            text.select (0, 6);
            text.copy ();
            Toolkit.getDefaultToolkit ().getSystemClipboard ()
                   .setContents (new StringSelection ("XYZ"), null);
            text.select (78, 82);
            text.paste ();
            assertEquals (bytes (0x30, 0x57).substring (7) + "58595A59", data ());
        });
    }

    @Test
    public void arrowsMoveBothCaretsAndScrollAtEdges () throws Throwable
    {
        // The first move takes both carets to 2, one byte on. 41 more moves reach byte 42 and
        // scroll the view by one byte, so the tick for byte 10 now sits at view byte 9, column 18.
        load (bytes (0, 100));
        edt (() -> {
            press (text, KeyEvent.VK_RIGHT, 1);
            assertEquals (2, text.getCaretPosition ());
            assertEquals (2, hex.getCaretPosition ());
            press (hex, KeyEvent.VK_RIGHT, 41);
            assertTrue (hex.getText ().startsWith ("01"));
            assertEquals ("                  |10", ruler.getText ().substring (0, 21));
            text.setCaretPosition (0);
            press (text, KeyEvent.VK_LEFT, 1);
            assertTrue (hex.getText ().startsWith ("00"));
            assertTrue (ruler.getText ().startsWith ("|0 "));
        });
    }

    @Test
    public void clickInOneRowMovesTheOtherCaret () throws Throwable
    {
        load ("DF1252:Hello");
        edt (() -> {
            // Clicks at the left edge of hex character 5, halfway down, which is inside byte 2, as
            // curpos expects.
            Rectangle r = hex.modelToView2D (5).getBounds ();
            int [ ] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED,
                            MouseEvent.MOUSE_CLICKED };
            for (int id : ids)
                hex.dispatchEvent (new MouseEvent (hex, id, System.currentTimeMillis (),
                                                   InputEvent.BUTTON1_DOWN_MASK, r.x,
                                                   r.y + r.height / 2, 1, false,
                                                   MouseEvent.BUTTON1));
            assertEquals (5, hex.getCaretPosition ());
            assertEquals (5, text.getCaretPosition ());
            assertEquals ("2", curpos.getText ());
        });
    }

    @Test
    public void sliderMovesTheViewAfterKeys () throws Throwable
    {
        load (bytes (0, 100));
        edt (() -> {
            // With the slider at 2, the view is expected to start at byte 65 (0x41, " A"). That
            // puts tick 70 at column (70 - 65) * 2 = 10, with the caret at 0 and curpos showing
            // 65.
            press (text, KeyEvent.VK_RIGHT, 1);
            slider.setValue (2);
            assertTrue (hex.getText ().startsWith ("41"));
            assertTrue (text.getText ().startsWith (" A"));
            assertTrue (ruler.getText ().startsWith ("          |70"));
            assertEquals (0, text.getCaretPosition ());
            assertEquals ("65", curpos.getText ());
        });
    }

    @Test
    public void statusFieldsShowTheByteAtTheCaret () throws Throwable
    {
        // Two whole bytes plus a lone digit 4; totalsz counts only the whole bytes.
        load ("HF1252:48694");
        edt (() -> {
            press (text, KeyEvent.VK_RIGHT, 1);
            assertEquals ("1", curpos.getText ());
            assertEquals ("2", totalsz.getText ());
            assertEquals (" i", curtxt.getText ());
            assertEquals ("69", curhex.getText ());
            // Stepping from 4 moves the caret onto the lone digit, which has a hex value but no
            // character.
            text.setCaretPosition (4);
            press (text, KeyEvent.VK_RIGHT, 1);
            assertEquals ("4", curhex.getText ());
            assertEquals ("", curtxt.getText ());
        });
    }

    /************************************************************
     *
     * Error paths
     *
     ************************************************************/
    @Test
    public void badCodePageIsFatalAndMissingEbcdicPageFallsBack () throws Throwable
    {
        // Code page 258 is expected to give C1 for 'A' and 9999 to give 41. After the non-numeric
        // page, the status stays on its message even when a key is typed.
        load ("DF258:A");
        edt (() -> {
            assertEquals ("C1", hex.getText ());
            app.performConversion ("DF9999:A");
            assertEquals ("41", hex.getText ());
            app.performConversion ("DFabc:A");
            assertEquals ("Out of memory", status.getText ());
            key (text, KeyEvent.VK_X, 'x');
            assertEquals ("Out of memory", status.getText ());
        });
    }
}
