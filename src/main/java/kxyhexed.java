/*
 * Applet hex editor that shows part of a byte buffer, held as hex digits, in two synchronized
 * rows: a hex row, and a text row where each byte takes two positions (a space and a character, or
 * a two-character escape). The page calls performConversion with a coded message, which loads
 * hexData and picks the ASCII or EBCDIC table; getValues later turns hexData back into text and a
 * status flag that the page reads through getValue1 to getValue3. Edits go through the nested
 * document, which mirrors them into hexData and then rebuilds both rows from it through
 * setCurHexText, with lastEvent telling it which kind of action is underway. hCurpos marks the
 * first byte shown; the slider, the arrow keys and inserts past the right edge move it, and
 * updateOffset redraws the offset ruler and slider to match.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.UnsupportedEncodingException;

import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import netscape.javascript.JSObject;

/**
 * Receives key and mouse events from its two editable rows and change events from the slider, so
 * all three listener interfaces route back into this one instance; the nested myTextField reads
 * and writes this instance's fields directly, so those fields form the shared editing state.
 */
public class kxyhexed extends JApplet
implements KeyListener, ChangeListener, MouseListener {

    /************************************************************
     *
     * Instance Variables
     *
     ************************************************************/
    private myTextField hexText = new myTextField (this, 72, this),
                        text = new myTextField (this, 72, this);
    /**
     * The offset ruler above the text and hex rows.
     */
    private JTextField  offsetRuler = new JTextField (72),
                        Status = new JTextField (60),
                        totalsz = new JTextField (7),
                        curpos = new JTextField (7),
                        curtxt = new JTextField (2),
                        curhex = new JTextField (2);

    // Last editing action: -1 none, 0 key released, 1 key pressed or copy,
    // 2 cut or delete, 3 arrow key, 4 paste
    private int lastEvent = -1,
                sliderMax = 100;

    /**
     * keyPressed sets b_BS when Backspace deletes from a nonzero caret, so the document's remove
     * steps the carets back; allText holds the last getValues result; scrollChange lets
     * stateChanged skip one slider event; once b_fatalError is set, setStatus returns at once and
     * the status fields stop updating.
     */
    private boolean allText, b_BS,
                    b_ascii = true,
                    scrollChange = false,
                    b_fatalError = false;

    private JTextField pastesrc = null;     // Source from which text is cut or copied
    private String pastetxt = null;         // Text that was cut or copied

    /**
     * normalizeSel sets these to the byte-aligned bounds of the last cut or copy; insertString
     * uses them to undo escapes in pasted text, and paste reports their difference as its hex
     * digit count.
     */
    private int pstart = 0, pend = 0;       // Start and end of selection

    /*
     * Translation table for escaped control characters
     */
    private String escapeChars = "\t\n\r",
                   escapeStrs = "\\t\\n\\r";

    private StringBuffer shortTxt = new StringBuffer("");

    /**
     * Whole buffer being edited, two hex digits per byte with no separators; hCurpos counts bytes,
     * so a row position p maps to hexData index hCurpos * 2 + p. hWidth is the scroll width in
     * bytes and hWidthx the same width in hex digits (82), while the rows show up to hWidthx + 2
     * digits.
     */
    StringBuffer hexData = new StringBuffer ("");

    // Assorted scanning and writing variables...
    int    hCurpos = 0,
           hWidth = 41,
           hWidthx = hWidth * 2;

    /**
     * A character's position in this string is the byte value it stands for: getHex looks
     * characters up with indexOf and getTextStr maps bytes back with charAt. ebcdicsymbols below
     * plays the same role when b_ascii is false. A character that appears more than once converts
     * to its first position.
     */
    String asciisymbols =
    "\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\t\n\u00b0\u00b0\r\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~",

                        // Translation table for EBCDIC codes.

                        ebcdicsymbols =
    "\u00b0\u00b0\u00b0\u00b0\u00b0\t\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\r\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\n\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 \u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0.<(+\u00b0&\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0!$*);\u00b0-/\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0|,%_>?\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0:#@'=\"\u00b0abcdefghi\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0jklmnopqr\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0~stuvwxyz\u00b0\u00b0\u00b0[\u00b0\u00b0\u00b0^\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0`\u00b0\u00b0\u00b0]\u00b0\u00b0{ABCDEFGHI\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0}JKLMNOPQR\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\\\u00b0STUVWXYZ\u00b0\u00b0\u00b0\u00b0\u00b0\u00b00123456789\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0";

    private int loc = 0;
    private String temp;
    private char resAscii;

    /*
     * Values returned to the page: converted text, hex data
     * and a status flag.
     */
    private String [ ] args = new String [ 3 ];

    private Font fontHeading, fontValue;
    private Color bgColor, bglb, bgdb;

    /**
     * Background colour components, replaced in init by the applet parameters bg_red, bg_green and
     * bg_blue when present; absent ones keep 255.
     */
    int    bgRed = 255,
           bgGreen = 255,
           bgBlue = 255;

    /**
     * Label text is padded with spaces so the headings line up in the monospaced heading font set
     * in init.
     */
    private JLabel totL  = new JLabel("               Total Bytes      ", SwingConstants.LEADING),
                   curL  = new JLabel("               Current Position ", SwingConstants.LEADING),
                   stat  = new JLabel(" Status        ", SwingConstants.LEADING),
                   sliderH  = new JLabel("               ", SwingConstants.LEADING),
                   asc  = new JLabel(" Text          ", SwingConstants.LEADING),
                   hex   = new JLabel(" Hexadecimal   ", SwingConstants.LEADING),
                   offsetHeading = new JLabel(" Offset        ", SwingConstants.LEADING),
                   curtxtL  = new JLabel("              Current text ", SwingConstants.LEADING),
                   curhexL  = new JLabel("              Current hex  ", SwingConstants.LEADING),
                   curtxtPad  = new JLabel("                               ", SwingConstants.LEADING),
                   curhexPad  = new JLabel("                               ", SwingConstants.LEADING),
                   offsetValue = new JLabel("0");

    private int asciiLength = 0;

    /**
     * Second character of the last message given to performConversion; "T" makes both rows
     * read-only.
     */
    private String  readOnly;

    /*************************************************************
     *
     * setStatus(String msg)
     *
     * Sets the status bar with an informative message
     *
     ************************************************************/
    public void setStatus (String msg)
    {
        // Refreshes the status bar and the current-byte readouts. The position always comes from
        // the text row's caret, whichever row the user is in, which works because both rows use
        // two positions per byte.
        int        curtxtpos = text.getCaretPosition(),
                   curhexpos = hexText.getCaretPosition(),
                   totalSz = hexData.length();

        // After a fatal error nothing more is shown, so the out-of-memory message stays visible.
        if (b_fatalError)
            return;

        // With the empty literal the bar is cleared, or gets a warning when hexData holds an odd
        // number of digits.
        if (msg == "")
        {
            if (hexData.length() % 2 == 1)
                msg = "Odd number of hexadecimal digits. Last digit will be lost.";

            Status.setText( msg );
        }
        else
        {
            Status.setText ( msg );
        }

        // Round an odd caret down to the start of its byte. For example, hCurpos 5 and text caret
        // 7 give 6, so curhexpos is 5 * 2 + 6 = 16 and the position readout shows byte 8.
        if (curtxtpos % 2 == 1)
            curtxtpos--;
        curhexpos = hCurpos * 2 + curtxtpos;

        // At least two digits remain from curhexpos, so a full byte can be shown and translated to
        // its character.
        if (curhexpos < totalSz - 1)
        {
            String curHex = hexData.substring (curhexpos, curhexpos + 2);
            curhex.setText (curHex);

            curtxt.setText (getTextStr (curHex, b_ascii, true));
        }
        else
        {
            // The caret is on the lone last digit of an odd-length buffer.
            if (curhexpos < totalSz)
            {
                // Odd number of digits - just show first digit

                curhex.setText (hexData.substring (curhexpos, curhexpos + 1));
                curtxt.setText ("");
            }
            else
            {
                curhex.setText ("");
                curtxt.setText ("");
            }
        }

        // Both counts are in bytes; an odd trailing digit is not counted in the total.
        totalsz.setText(String.valueOf(totalSz / 2));
        curpos.setText(String.valueOf(curhexpos / 2));

    } // setStatus

    /*************************************************************
     *
     * getHex(char c, boolean isAscii)
     *
     * Translates an input character to a hex string, per
     * the given arrays.
     *
     ************************************************************/
    public String getHex (char c, boolean isAscii)
    {
        // The character's position in the chosen table is its byte value, written as upper-case
        // hex padded to two digits: position 10 becomes "a", then "A", then "0A".
        int        idx = 0;
        String     chexEquiv = "";

        if (isAscii)
            idx = asciisymbols.indexOf( c );
        else
            idx = ebcdicsymbols.indexOf( c );

        // A character missing from the table gives -1, rendered "-1"; at two characters long it is
        // not padded, and insertString looks for that text to reject the input.
        chexEquiv = Integer.toString(idx, 16).toUpperCase();
        if (chexEquiv.length() == 1)
            chexEquiv = String.valueOf( '0' ) + chexEquiv;

        return chexEquiv;

    } // getHex

    /*************************************************************
     *
     * setHexTextStr ( String msg, boolean isAscii )
     *
     * Fills hexData with the hex codes of the characters after the
     * first ':', converted according to arrays
     *
     ************************************************************/
    public void setHexTextStr ( String msg, boolean isAscii )
    {
        try {
            // Replaces hexData rather than appending to it. Every character after the first ':' is
            // converted except '\r', which is dropped; with no ':' indexOf gives -1, the scan
            // starts at 0, and the whole string is converted.
            hexData.setLength(0);
            int len = msg.length();

            for (int i = msg.indexOf (':') + 1; i < len; i++)
            {
                char c = msg.charAt (i);
                if (c != '\r')
                {
                    hexData.append (getHex (c, isAscii));
                }
            }
        } catch (Throwable t) {
            // Any failure, memory or otherwise, is reported as out of memory and stops later
            // status updates.
            setStatus ("Out of memory");
            b_fatalError = true;
        }
    } // setHexTextStr

    public String getHexStr ( String msg, StringBuffer textStr, boolean isAscii )
    {
        // Builds two parallel strings from msg: the returned hex digits, two per character, and in
        // textStr the display form, also two positions per character, so a position in one is the
        // same position in the other. Tab, newline and carriage return become their backslash
        // escapes; other characters get a leading space.
        StringBuffer hexBuff = new StringBuffer("");
        textStr.setLength(0);

        int len = msg.length();

        for (int i = 0; i < len; i++)
        {
            char c = msg.charAt (i);
            hexBuff.append (getHex (c, isAscii));
            // The character at index i of escapeChars pairs with the two characters at 2i in
            // escapeStrs.
            int escOff = escapeChars.indexOf(c);
            if (escOff >= 0)
                textStr.append(escapeStrs.substring(escOff * 2,
                                                    escOff * 2 + 2));
            else
            {
                textStr.append(" ");
                textStr.append(c);
            }
        }
        return hexBuff.toString();
    } // getHexStr

    /**
     * Rebuilds both rows from hexData. setText on each field goes through the document's remove
     * and insertString, which change the field plainly only while lastEvent is -1 or 3, so code
     * editing hexData resets lastEvent to -1 before calling this.
     */
    public void setCurHexText()
    {
        // Fill hexText with hex data starting at hCurpos

        int endpos = hCurpos * 2 + hWidthx + 2;
        // endpos covers hWidthx + 2 digits from the first shown byte, clamped to the buffer end.
        // With hCurpos 3 and 50 digits in hexData, endpos is 6 + 84 = 90, clamped to 50, so digits
        // 6 to 49 are shown.
        if (endpos > hexData.length())
            endpos = hexData.length();

        // The text row is derived from the hex row's content, so the two always cover the same
        // bytes; an odd last digit appears in the hex row only.
        hexText.setText (hexData.substring(hCurpos * 2, endpos));

        // Fill text with translated data

        text.setText (getTextStr(hexText.getText (), b_ascii, true));

    } // setCurHexText

    /*************************************************************
     *
     * getTextStr ( String msg, boolean isAscii )
     *
     * returns a string of character values translated according to arrays
     *
     ************************************************************/
    public String getTextStr ( String msg, boolean isAscii, boolean forDisplay)
    {
        // Decodes pairs of hex digits into characters. With forDisplay true each byte takes two
        // positions, as getHexStr produces; with it false each byte is one character, the form
        // getValues returns to the page.
        StringBuffer txtStr = new StringBuffer("");

        try {
            int     len = msg.length(),
                    byteValue = 0;

            // A trailing odd digit is ignored.
            if (len % 2 == 1)
                len--;

            // Take two hex digits at a time. Force characters to lower case.
            for (int i = 0; i < len; i += 2)
            {
                // Digit values come from character arithmetic alone. "4a" gives 4 * 16 = 64, then
                // 64 + 10 = 74. Letters are compared from 'a', so the input is lowered first.
                char c1 = Character.toLowerCase (msg.charAt (i)),
                     c2 = Character.toLowerCase (msg.charAt (i + 1));

                if (c1 >= 'a')
                {
                    byteValue = (c1 - 'a' + 10) * 16; // Shift left one hex digit
                }
                else
                {
                    byteValue = (c1 - '0') * 16;      // Shift left one hex digit
                }

                // Now add the second digit

                if (c2 >= 'a')
                {
                    byteValue += (c2 - 'a' + 10);
                }
                else
                {
                    byteValue += (c2 - '0');
                }

                if (isAscii)
                {
                    // Only values below 127 index the ASCII table; 127 and above show the
                    // placeholder '°', which getValues treats as non-text.
                    if (byteValue < 127 && byteValue >= 0)
                    {
                        char c1Txt = asciisymbols.charAt (byteValue);

                        int esoff = escapeChars.indexOf(c1Txt);
                        if (esoff >= 0 && forDisplay)
                            txtStr.append(escapeStrs.substring(esoff * 2,
                                                               esoff * 2 + 2));
                        else
                        {
                            // With forDisplay each byte takes two positions, matching getHexStr.
                            // Without it each byte is a single raw character, the form returned to
                            // the page.
                            if (forDisplay)
                                txtStr.append(" ");
                            txtStr.append( c1Txt );
                        }
                    }
                    else
                    {
                        if (forDisplay)
                            txtStr.append(" ");
                        txtStr.append( "°" );
                    }
                }
                else
                {
                    // The EBCDIC table is indexed with the full byte value.
                    char c1Txt = ebcdicsymbols.charAt (byteValue);

                    int esoff = escapeChars.indexOf(c1Txt);
                    if (esoff >= 0 && forDisplay)
                        txtStr.append(escapeStrs.substring(esoff * 2,
                                                           esoff * 2 + 2));
                    else
                    {
                        if (forDisplay)
                            txtStr.append(" ");
                        txtStr.append( c1Txt );
                    }
                }
            }

            return txtStr.toString ();

        } catch (Throwable t) {
            // On failure the fatal error is flagged and the method returns null.
            setStatus ("Out of memory");
            b_fatalError = true;
        }
        return null;

    } // getTextStr

    /*************************************************************
     *
     * init ()
     *
     ************************************************************/
    public void init ()
    {
        /*
         * Locate the browser window from which we were loaded.
         * Used to call back into the page.
         */
        try
        {
            // If the lookup throws, the error is printed and documentWindow stays null, so the
            // LoadCheck call at the end of init is skipped.
            documentWindow = JSObject.getWindow (this);

        }
        catch (Exception ex)
        {
            System.out.println ("Error: " + ex);
        }

        Status.setHorizontalAlignment (SwingConstants.LEFT);
        offsetRuler.setHorizontalAlignment (SwingConstants.LEFT);
        curpos.setHorizontalAlignment (SwingConstants.RIGHT);
        totalsz.setHorizontalAlignment (SwingConstants.RIGHT);

        // Each colour parameter is parsed as a decimal integer; absent ones keep the white
        // default.
        if (getParameter ("bg_red") != null)
            bgRed = Integer.parseInt(getParameter ("bg_red"));

        if (getParameter ("bg_green") != null)
            bgGreen = Integer.parseInt(getParameter ("bg_green"));

        if (getParameter ("bg_blue") != null)
            bgBlue = Integer.parseInt(getParameter ("bg_blue"));

        bgColor = new Color (bgRed, bgGreen, bgBlue);

        bglb = new Color (225, 225, 255);
        bgdb = new Color (51, 102, 153);    // Delft blue

        fontHeading = new Font("Monospaced", Font.BOLD, 14);
        fontValue = new Font("Monospaced", Font.PLAIN, 12);

        // slider is declared at the end of the class, but all field initializers run before init,
        // so it already exists here.
        slider.setBackground (bglb);

        curtxtL.setFont (fontHeading);
        curhexL.setFont (fontHeading);
        curtxtPad.setFont (fontHeading);
        curhexPad.setFont (fontHeading);

        totL.setFont (fontHeading);
        curL.setFont (fontHeading);

        curhex.setEditable( false );    // Current hex & current text are ro
        curhex.enableInputMethods( false );
        curhex.setEnabled( false );

        curhex.setFont (fontHeading);
        curhex.setBackground (bglb);

        totalsz.setEditable( false );   // Total bytes - read-only
        totalsz.enableInputMethods( false );
        totalsz.setEnabled( false );
        totalsz.setFont (fontHeading);
        totalsz.setBackground (bglb);

        curtxt.setEditable( false );    // Current text - read-only
        curtxt.enableInputMethods( false );
        curtxt.setEnabled( false );
        curtxt.setFont (fontHeading);
        curtxt.setBackground (bglb);

        curpos.setEditable( false );    // Current position - read-only
        curpos.enableInputMethods( false );
        curpos.setEnabled( false );
        curpos.setFont (fontHeading);
        curpos.setBackground (bglb);

        Status.setEditable( false );    // Status bar - read only
        Status.enableInputMethods( false );
        stat.setFont (fontHeading);

        offsetRuler.setEditable( false );  // Offset ruler - read only
        offsetRuler.enableInputMethods( false );
        offsetRuler.setEnabled( false );
        offsetRuler.setFont (fontHeading);

        asc.setFont (fontHeading);
        hex.setFont (fontHeading);
        offsetHeading.setFont (fontHeading);
        sliderH.setFont (fontHeading);

        text.setFont (fontHeading);
        hexText.setFont (fontHeading);

        // Set Initial colors

        hexText.setBackground (Color.white);
        text.setBackground (Color.white);

        offsetRuler.setBackground (bgColor);

        Status.setBackground (bglb);        // Status bar background is light blue

        offsetRuler.setForeground (bgdb);   // Offset ruler is DelftBlue

        stat.setForeground (bgdb);          // Status is DelftBlue
        asc.setForeground (bgdb);
        sliderH.setForeground (bgdb);
        hex.setForeground (bgdb);
        offsetHeading.setForeground (bgdb);

        // Set Initial state

        args [2] = "1";

        Container cp = getContentPane ();

        JPanel
                rowSlider = new JPanel(),
                rowOffset = new JPanel(),
                rowtext = new JPanel(),
                rowhex = new JPanel(),
                rowButton = new JPanel(),
                rowHIDDEN = new JPanel(),
                rowAll = new JPanel(),
                rowCurrent = new JPanel(),

                rowTotal = new JPanel(),
                rowStatus = new JPanel(),
                rowValue = new JPanel();

        rowSlider.setLayout (new BoxLayout(rowSlider, BoxLayout.X_AXIS));
        rowSlider.add(sliderH);
        rowSlider.add(slider);

        rowOffset.setLayout (new BoxLayout(rowOffset, BoxLayout.X_AXIS));
        rowOffset.add(offsetHeading);
        rowOffset.add(offsetRuler);

        rowtext.setLayout (new BoxLayout(rowtext, BoxLayout.X_AXIS));
        rowtext.add(asc);
        rowtext.add(text);

        rowhex.setLayout (new BoxLayout(rowhex, BoxLayout.X_AXIS));
        rowhex.add(hex);
        rowhex.add(hexText);

        rowButton.setLayout (new BoxLayout(rowButton, BoxLayout.X_AXIS));

        rowHIDDEN.setLayout (new BoxLayout(rowHIDDEN, BoxLayout.X_AXIS));

        rowAll.setLayout (new BoxLayout(rowAll, BoxLayout.X_AXIS));

        rowCurrent.setLayout (new BoxLayout(rowCurrent, BoxLayout.X_AXIS));
        rowCurrent.add(curL, 0);
        rowCurrent.add(curpos, 1);
        rowCurrent.add(curtxtL, 2);
        rowCurrent.add(curtxt, 3);
        rowCurrent.add(curtxtPad, 4);   // Big blank area - size isn't set

        rowTotal.setLayout (new BoxLayout(rowTotal, BoxLayout.X_AXIS));

        rowTotal.add(totL, 0);
        rowTotal.add(totalsz, 1);
        rowTotal.add(curhexL, 2);
        rowTotal.add(curhex, 3);
        rowTotal.add(curhexPad, 4);   // Big blank area - size isn't set

        rowStatus.setLayout (new BoxLayout(rowStatus, BoxLayout.X_AXIS));

        rowStatus.add(stat);
        rowStatus.add(Status);

        rowValue.setLayout (new BoxLayout(rowValue, BoxLayout.X_AXIS));

        cp.setBackground (bgColor);

        rowSlider.setBackground (bgColor);
        rowOffset.setBackground (bgColor);
        rowtext.setBackground (bgColor);
        rowhex.setBackground (bgColor);
        rowButton.setBackground (bgColor);
        rowHIDDEN.setBackground (bgColor);
        rowAll.setBackground (bgColor);
        rowCurrent.setBackground (bgColor);
        rowStatus.setBackground (bgColor);
        rowTotal.setBackground (bgColor);
        rowValue.setBackground (bgColor);

        // Eleven equal-height rows in one column; ten panels are added below, so the last grid
        // cell stays empty.
        cp.setLayout (new GridLayout (11, 1));

        cp.add (rowHIDDEN, 0);             // 0 - empty spacer row
        cp.add (rowSlider, 1);             // 1 - slider
        cp.add (rowOffset, 2);             // 2 - offset headings
        cp.add (rowtext, 3);               // 3 - result text
        cp.add (rowhex, 4);                // 4 - hex text
        cp.add (rowButton, 5);             // 5 - empty row

        cp.add (rowCurrent, 6);            // current text
        cp.add (rowTotal, 7);              // current hex
        cp.add (rowAll, 8);                // empty row
        cp.add (rowStatus, 9);             // status bar

        text.addMouseListener (this);     // Allows repositioning cursor on a mouse click
        hexText.addMouseListener (this);  // Allows repositioning cursor on a mouse click

        text.addKeyListener (this);       // Allows repositioning cursor on keypress
        hexText.addKeyListener (this);    // Allows repositioning cursor on keypress

        // Slider moves change hCurpos through stateChanged.
        slider.addChangeListener (this);

        // Fills the readouts for the still-empty buffer.
        setStatus ("");

        // args[1] stays null until getValues fills it.
        args [ 0 ] = "0";

        // Call the page's LoadCheck function, when the page's window was found

        if (documentWindow != null)
            documentWindow.call ("LoadCheck", args);

    } // init

    /**
     * Redraws the offset ruler and the slider range and position. All of the work sits inside the
     * changeText test, so a false first argument leaves everything as it was. noSlider keeps the
     * slider value when the slider itself caused the change.
     */
    public void updateOffset (boolean changeText, boolean noSlider)
    {
        /*
         * Display offsets every 10 bytes
         */

        int     j;

        if (changeText)
        {
            StringBuffer strBuff = new StringBuffer("");

            // Pad up to the first offset that is a multiple of 10
            j = hCurpos;
            // Ruler labels sit at byte offsets that are multiples of 10, two columns per byte like
            // the rows. With hCurpos 13, seven blank pairs bring j to 20.
            while (j % 10 != 0)
            {
                j++;
                strBuff.append("  ");
            }

            while (j - hCurpos < hWidth)
            {
                if (j % 10 == 0)
                {
                    strBuff.append("|");
                    strBuff.append(String.valueOf(j));
                }
                // Pads so the next label starts at column (j + 10 - hCurpos) * 2. Continuing the
                // example, after "|20" the buffer holds 17 characters, so 20 - (17 - 14) = 17
                // blanks are added, reaching 34, which is (30 - 13) * 2.
                for (int k = 20 - (strBuff.length() - (j - hCurpos) * 2);
                     k > 0; k--)
                {
                    strBuff.append(" ");    // Fill with blanks
                }
                j += 10;
            }
            offsetRuler.setText (strBuff.toString ());
            offsetRuler.setCaretPosition (0);

            // One slider step per hWidthx hex digits, plus one: 200 digits give 200 / 82 + 1 = 3.
            sliderMax = (hexData.length() / hWidthx + 1);
            // Marks the event that setMaximum fires, when the maximum changes, as programmatic so
            // stateChanged ignores it.
            scrollChange = slider.getMaximum () != sliderMax;
            slider.setMaximum (sliderMax);
            if (!noSlider)
            {
                int sliderValue = 0;
                // Maps the first shown byte to a slider value, hCurpos / (digits / 2) * sliderMax.
                // With hCurpos 50, 200 digits and sliderMax 3, that is 50 / 200 * 6 = 1.5,
                // truncated to 1.
                if (hexData.length() > 0)
                    sliderValue = (int)(hCurpos / (float)hexData.length() * (2.0 * sliderMax));

                // Marks the event that setValue fires, when the value changes, as programmatic so
                // stateChanged ignores it.
                scrollChange = slider.getValue () != sliderValue;
                slider.setValue (sliderValue);
            }
        }
    }

    /*************************************************************
     *
     * keyReleased ( KeyEvent e )
     *
     * Keep the other field's caret in step after an arrow key
     *
     ************************************************************/
    public void keyReleased (KeyEvent e)
    {
        // Marks the key as finished: while lastEvent is 0 the document ignores removals and
        // discards the next insert.
        lastEvent = 0;
        int keyCode = e.getKeyCode ();
        if (keyCode == KeyEvent.VK_RIGHT ||
            keyCode == KeyEvent.VK_LEFT)
        {

            setStatus ("");

            JTextField srcField = (JTextField) e.getSource();
            JTextField dstField = null;

            int  offset = srcField.getCaretPosition();

            if (srcField == text) dstField = hexText;
            else if (srcField == hexText) dstField = text;
            else return; // Should never happen

            // The caret is copied only when it fits inside the other row; the visible scroll of
            // the two rows is then aligned.
            if (offset >= 0 && offset < dstField.getText().length())
                dstField.setCaretPosition(offset);

            dstField.setScrollOffset(srcField.getScrollOffset());
        }

        updateOffset(false, false);

    }  // end of keyReleased method

    public void keyTyped (KeyEvent e) {}

    public void keyPressed (KeyEvent e)
    {
        boolean noSlider = false;
        // Every key press clears the Backspace flag and starts at lastEvent 1, which lets
        // insertString mirror typed characters into hexData.
        b_BS = false;
        lastEvent = 1;

        int keyCode = e.getKeyCode ();

        JTextField srcField = (JTextField) e.getSource(),
                   dstField = null;

        int  offset = srcField.getCaretPosition();

        // Delete leaves lastEvent at 2 so the document's remove mirrors the deletion into hexData.
        if (keyCode == KeyEvent.VK_DELETE)
            lastEvent = 2;

        if (keyCode == KeyEvent.VK_BACK_SPACE)
        {
            // Backspace at offset 0 keeps lastEvent 1, so the document ignores any removal that
            // follows. In both cases the method ends here without refreshing the status.
            if (offset > 0)
            {
                lastEvent = 2;  // Handled like a cut
                b_BS = true;
            }

            return;
        }

        /*
         * Arrow keys: move both cursors by one byte and scroll the
         * view when the cursor reaches either edge.
         */

        if (keyCode == KeyEvent.VK_RIGHT ||
            keyCode == KeyEvent.VK_LEFT)
        {
            // lastEvent 3 lets the rows change plainly while the carets move.
            lastEvent = 3;

            setStatus ("");

            if (srcField == text) dstField = hexText;
            else if (srcField == hexText) dstField = text;
            else return; // Should never happen

            int  nString = 0,
                 nHex = 0,
                 direction = 0;

            // Carets move in whole bytes of two positions, so an odd caret is first moved back to
            // its byte start.
            if (offset % 2 == 1) offset--;

            // Set direction of movement

            if (keyCode == KeyEvent.VK_RIGHT) direction = 1;
            else direction = -1;

            nString = offset + direction;      // New caret position in the source field

            nHex = offset + direction * 2;     // New caret position in the other field

            // Left at the start scrolls back one byte when hCurpos allows it; the carets stay at
            // 0.
            if (offset == 0 && direction == -1)
            {
                if (hCurpos != 0)
                {
                    hCurpos--;
                    setCurHexText();
                    dstField.setCaretPosition (0);
                    noSlider = true;
                }
                srcField.setCaretPosition (0);
            }
            else
            {
                // Right at position hWidthx (82) scrolls forward one byte unless the shown bytes
                // already end exactly at the end of hexData. Both carets then go to hWidthx - 1,
                // or to the row length if that is shorter.
                if (offset == hWidthx && direction == 1)
                {
                    if ((hCurpos + hWidth) * 2 != hexData.length())
                    {
                        hCurpos++;
                        setCurHexText();
                        int     cpOffset = hWidthx - 1;
                        int     nLeng = srcField.getText().length();

                        if (nLeng < cpOffset) cpOffset = nLeng;

                        srcField.setCaretPosition (cpOffset);

                        cpOffset = hWidthx - 1;
                        nLeng = dstField.getText().length();

                        if (nLeng < cpOffset) cpOffset = nLeng;

                        dstField.setCaretPosition (cpOffset);
                        noSlider = true;

                    }
                }
                else
                {
                    // Otherwise each caret moves only if its target lies within the source row's
                    // length.
                    if (nString <= srcField.getText().length()) srcField.setCaretPosition (nString);
                    if (nHex <= srcField.getText().length()) dstField.setCaretPosition (nHex);
                }
            }
        }

        // updateOffset receives noSlider as changeText, so the ruler and slider are redrawn only
        // when this key scrolled the view.
        setStatus ("");
        updateOffset(noSlider, false);

        return;
    } // keyPressed

    public String getValue1()
    {
        // Converted text from the last getValues, "Out of memory." after a failed one, or "0"
        // before the first.
        return args[0];
    }

    public String getValue2()
    {
        // Hex digits from the last getValues; null until then.
        return args[1];
    }

    public String getValue3()
    {
        // "1" all text, "0" some bytes are not text, "2" conversion failed.
        return args[2];
    }

    public void getValues()
    {
        // Prepares the three results for the page. An odd trailing digit is removed from hexData
        // itself, not only from the returned copy.
        int len = hexData.length();
        String txtStr = null;

        try {
            if (len % 2 == 1)
                hexData.setLength(len - 1);

            args[1] = hexData.toString();
            // forDisplay false gives one raw character per byte.
            txtStr = getTextStr(args[1], b_ascii, false);

            allText = true;
            // The content counts as text only if no byte decoded to the placeholder '°' and none
            // is a carriage return.
            if (txtStr.indexOf('°') >= 0 ||
                txtStr.indexOf('\r') >= 0) allText = false;

            args [0] = txtStr;

            if (allText)
                args [2] = "1";
            else
                args [2] = "0";
        } catch (Throwable t) {
            // A null result from getTextStr also ends here, through the indexOf call.
            args [2] = "2";
            args [0] = "Out of memory.";
        }

        return;
    } // getValues

    public void performConversion (String htmlMsg)
    {
        // Each call starts from ASCII and from lastEvent -1, so setCurHexText below rewrites both
        // rows directly.
        b_ascii = true;
        lastEvent = -1;     // No pending edit, so the rows are rebuilt

        /*
         * Message: <mode><readonly><codepage>:<data>
         * mode 'D' means the data is text to convert, otherwise it is hex;
         * readonly 'T' makes both fields read-only.
         */

        try {
            // A message of one character or none only clears the two rows; hexData is left as it
            // was.
            if (htmlMsg != null && htmlMsg.length() > 1)
            {
                readOnly = htmlMsg.substring (1, 2);
                /*
                 * Determine if we should make the resulting window read-only
                 */

                if (readOnly.equals("T"))
                {
                    text.setEditable( false );
                    hexText.setEditable( false );
                }
                else
                {
                    text.setEditable( true );
                    hexText.setEditable( true );
                }

                String codepage;

                // The digits between index 2 and the first ':' name the code page. A missing ':'
                // or a non-digit throws, and the outer catch reports that as out of memory.
                int codePgnbr = Integer.parseInt (htmlMsg.substring (2, htmlMsg.indexOf (':')));

                codepage = htmlMsg.substring (2, htmlMsg.indexOf (':'));
                // Pads the number to three digits and adds "cp", so "37" becomes "cp037", which is
                // then looked up as a charset name.
                if (codepage.length() < 3)
                    codepage = "0" + codepage;

                codepage = "cp" + codepage;

                // Check whether the code page maps 0x20 to a space
                try
                {
                    byte [ ] b = new byte [ ] { (byte) 32};

                    // A code page that decodes byte 32 as a space is taken as ASCII based,
                    // otherwise as EBCDIC. new String throws UnsupportedEncodingException when the
                    // JVM has no such charset; code pages outside the list below then stay ASCII.
                    String space = new String(b, codepage);
                    if (space.equals (" "))
                        b_ascii = true;
                    else
                        b_ascii = false;
                }
                catch (UnsupportedEncodingException e)
                {
                    // Code pages treated as EBCDIC when the JVM lacks them

                    if (codePgnbr == 37 ||
                        codePgnbr == 258 ||
                        codePgnbr == 273 ||
                        codePgnbr == 280 ||
                        codePgnbr== 281 ||
                        codePgnbr == 285 ||
                        codePgnbr == 290 ||
                        codePgnbr == 297 ||
                        codePgnbr == 1047 ||
                        codePgnbr == 500)
                        b_ascii = false;
                }

                // Load the Hex Areas
                if (htmlMsg.charAt (0) != 'D')
                {
                    // Hex mode: the message is appended to hexData, and then everything in hexData
                    // up to and including its first ':' is deleted.
                    hexData.append (htmlMsg);

                    // Strip off the codepage designation

                    int idx = 0;
                    while (true)
                    {
                        // Stops at the first ':'; with none, idx reaches the length and the delete
                        // removes the whole buffer.
                        if (idx >= hexData.length() ||
                            hexData.charAt (idx) == ':')
                            break;
                        idx++;
                    }

                    hexData.delete (0, idx + 1);

                } else
                {
                    // Text mode: hexData is rebuilt from the characters after the ':' using the
                    // table just chosen.
                    setHexTextStr(htmlMsg, b_ascii);
                }

                // Shows the data from its first byte, with both carets and both scroll offsets at
                // the start.
                hCurpos = 0;
                setCurHexText();

                text.setCaretPosition (0);
                hexText.setCaretPosition (0);
                text.requestFocus ();
                text.setScrollOffset (0);
                hexText.setScrollOffset (0);

                setStatus ("");

                updateOffset(true, false);
            }
            else
            {
                hexText.setText ("");
                text.setText ("");
            }
        } catch (Throwable t) {
            // b_fatalError is set after the message, so that message is the last one shown.
            System.out.println("Exception:" + t);
            t.printStackTrace();
            setStatus ("Out of memory");
            b_fatalError = true;
        }

    } // performConversion

    /**
     * Moves the view when the user releases the slider. Events fired while it is being dragged
     * only refresh the status and ruler.
     */
    public void stateChanged(ChangeEvent e)
    {
        JSlider source = (JSlider) e.getSource();
        int value;
        // Skips an event caused by updateOffset setting the maximum or the value.
        if ( scrollChange )
        {
            // The flag covers one event and is cleared as that event is skipped.
            scrollChange = false;
            return;
        }
        if ( !source.getValueIsAdjusting() )
        {
            value = source.getValue();
            int dataLine = hexData.length() / 2;

            // Maps the slider value back to a byte, value / sliderMax * bytes, less one, clamped
            // to the buffer. With value 1, sliderMax 3 and 100 bytes, 33.3 truncates to 33, giving
            // hCurpos 32.
            hCurpos = (int)(value / (float)(sliderMax) * (dataLine)) - 1;
            if (hCurpos >= dataLine) hCurpos = dataLine - 1;
            if (hCurpos < 0) hCurpos = 0;

            lastEvent = -1;     // No pending edit, so the rows are rebuilt
            setCurHexText();

            text.setCaretPosition( 0 );
            hexText.setCaretPosition( 0 );
            hexText.setScrollOffset( 0 );
            text.setScrollOffset( 0 );
            offsetRuler.setScrollOffset( 0 );
        }

        // noSlider true keeps the slider where the user left it while the ruler is redrawn.
        setStatus ("");
        updateOffset(true, true);
    }

    /*************************************************************
     *
     * mouseReleased ( MouseEvent e )
     *
     * Call mouse click routine if button is released
     *
     ************************************************************/
    public void mouseReleased( MouseEvent e )
    {
        // A release runs the same caret sync as a click, which also covers a press that dragged
        // before releasing.
        mouseClicked( e );

    } // mouseReleased

    public void mouseClicked( MouseEvent e )
    {
        JTextField srcField = null,
                   dstField = null;

        Object obj = e.getSource ();

        // We have mouse actions only on the textfields. We move the
        // other field's cursor to match.

        if (obj instanceof JTextField)
        {
            srcField = (JTextField) obj;
            if (srcField == text) dstField = hexText;
            else if (srcField == hexText) dstField = text;
            else return; // Should never happen

            // A caret beyond the other row's length is reduced by one before being copied. For
            // example, a hex row of 5 digits ending in a lone digit pairs with a 4-position text
            // row, so caret 5 becomes 4.
            int        offset = srcField.getCaretPosition();

            if (offset > dstField.getText().length())
                offset--;

            dstField.setCaretPosition (offset);

            setStatus ("");

        } // Object obj
    } // mouseClicked

    public void mousePressed( MouseEvent e )
    {
    } // mousePressed

    public void mouseEntered( MouseEvent e )
    {
    } // mouseEntered

    public void mouseExited( MouseEvent e )
    {
    } // mouseExited

    /*************************************************************
     *
     * myTextField - text field whose edits are mirrored into hexData
     *
     ************************************************************/
    public static class myTextField extends JTextField
    {
        /*************************************************************
         *
         * myDocument
         *
         ************************************************************/
        public static class myDocument extends PlainDocument
        {
            /**
             * m_f is the field this document belongs to, the same object as owner, and is compared
             * with app.text and app.hexText to tell which row an edit came from. m_cp is set
             * through setcp because it is null when the constructor runs.
             */
            private myTextField m_f;
            private kxyhexed m_cp;
            private final myTextField owner;

            public void setcp (kxyhexed cp) {
                m_cp = cp;
            }

            public myDocument (myTextField field, kxyhexed cp, myTextField txtField)
            {
                super();
                owner = field;
                m_cp = cp;
                m_f = txtField;
            }

            public void remove(int offs, int leng)
            {
                // owner.app is read at edit time, after the field's constructor has assigned it.
                kxyhexed app = owner.app;
                int nKeyLen = 0;
                int nSubKey = offs;
                int nCurPos = 0;
                int nCurTxtPos = 0;

                // Removals during a key press, after a key release or during a paste leave the row
                // as it is.
                if (app.lastEvent == 0 ||
                    app.lastEvent == 1 ||
                    app.lastEvent == 4) return;


                // -1 and 3 are programmatic rewrites and caret moves, which change the row without
                // touching hexData; a failed removal is ignored.
                if (app.lastEvent == -1 ||
                    app.lastEvent == 3)
                {
                    try {
                        super.remove (offs, leng);
                    } catch (Exception e) {}
                    return;
                }

                // Only lastEvent 2 gets here: a cut, Delete, Backspace, or the clearing of a
                // selection before a paste. Resetting it to -1 first lets setCurHexText below
                // rewrite the rows plainly.
                app.lastEvent = -1;

                nKeyLen = leng;

                // Set up our pointers to the appropriate text field
                // but don't assume they have the cursor.
                // Do basic sanity checking on the length of the key

                myTextField f1 = null, f2 = null;
                if (m_f == app.text)
                {
                    f1 = app.text;
                    f2 = app.hexText;
                }
                else
                {
                    if (m_f == app.hexText)
                    {
                        f1 = app.hexText;
                        f2 = app.text;
                    }
                    else
                    {
                        // A field that is neither row is edited normally.
                        try {
                            super.remove (offs, leng);
                        } catch (Exception e) {}
                        return;
                    }
                }

                int nDeleted = 0;

                nSubKey = offs;
                nKeyLen = leng;

                // In the text row each byte is two positions, so the range is widened to whole
                // bytes and clamped to the row: offs 5 and leng 2 become start 4 and length 4. Hex
                // row ranges are used as given.
                if (f1 == app.text)
                {
                    // Widen the range to whole bytes
                    if (offs % 2 == 1)
                    {
                        nSubKey--;
                        nKeyLen++;
                    }

                    if (nKeyLen % 2 == 1)
                        nKeyLen++;
                    if (nSubKey + nKeyLen > f1.getText().length())
                        nKeyLen = f1.getText().length() - nSubKey;

                }

                // Remove the deleted characters from hexData too

                nDeleted = nSubKey + app.hCurpos * 2;

                // Row positions match hexData digits shifted by the shown start: with hCurpos 10,
                // start 4 and length 4, digits 24 to 27 are deleted.
                app.hexData.delete (nDeleted, nDeleted + nKeyLen);

                nCurPos = f1.getCaretPosition(); // After deletion
                // Make a copy of nCurPos because we may change it below
                nCurTxtPos =  nCurPos;

                // The rows are replaced from hexData instead of having the characters removed, so
                // both rows come from one source.
                app.setCurHexText();

                // The following check is done after setCurHexText because we might
                // want to reset nCurPos, which points to the data from the previous
                // page.

                if (nCurPos > app.hexText.getText().length() )
                    nCurPos = app.hexText.getText().length();
                else if (app.b_BS)
                {
                    // Backspace moves the hex caret back one digit, or two when the text row was
                    // edited, never below 0.
                    nCurPos--;
                    if (f1 == app.text) nCurPos--;     // A byte in text is two hex digits
                    if (nCurPos < 0) nCurPos = 0;
                }

                if (nCurTxtPos > app.text.getText().length() )
                    nCurTxtPos = app.text.getText().length();
                else if (app.b_BS)
                {
                    // The text caret steps back a whole byte.
                    nCurTxtPos -= 2;
                    if (nCurTxtPos < 0) nCurTxtPos = 0;
                }

                app.hexText.setCaretPosition( nCurPos );
                app.text.setCaretPosition( nCurTxtPos );

                f2.setScrollOffset (f1.getScrollOffset());   // Make the non-active pane match

                app.updateOffset (false, false);
                app.setStatus ("");

            } // Remove

            /*************************************************************
             *
             * InsertString(int offset, String str, AttributeSet a)
             *
             ************************************************************/
            public void insertString(int offset, String keyStr, AttributeSet a)
            throws BadLocationException
            {
                // owner.app is read at edit time, after the field's constructor has assigned it.
                kxyhexed app = owner.app;
                boolean noSlider = false;
                try {
                    int    keyLeng = 0;

                    char c = 0;

                    String     hexStr = "";

                    // Null text and any insert that carries attributes are discarded.
                    if (keyStr == null) return;

                    if (a != null) return;

                    // Caret moves insert plainly.
                    if (app.lastEvent == 3)
                    {
                        super.insertString(offset, keyStr, a);
                        return;
                    }
                    keyLeng = keyStr.length();

                    // Every character must appear in the ASCII table, even for EBCDIC data and for
                    // programmatic rewrites; one miss rejects the whole string and resets
                    // lastEvent.
                    for (int i = 0; i < keyLeng; i++)
                    {
                        c = keyStr.charAt(i);
                        int loc = app.asciisymbols.indexOf(c);
                        if (loc < 0)
                        {
                            app.setStatus("Invalid character(s) entered.");
                            app.lastEvent = -1;
                            return;
                        }
                    }

                    // Text that arrives after a key release is dropped once.
                    if (app.lastEvent == 0)
                    {
                        app.lastEvent = -1;
                        return;
                    }

                    if (app.lastEvent == 1 || app.lastEvent == 4) // key press or paste
                    {
                        // Text cut or copied from the text field, and still what is pasted: turn
                        // the escape sequences back into characters

                        if (app.lastEvent == 4 && app.pastesrc == app.text &&
                            keyStr.equals (app.pastetxt))
                        {
                            StringBuffer strBuff = new StringBuffer("");
                            int  j = 0;

                            // Walks the pasted display form, two positions per byte, over the
                            // saved selection bounds. At even positions a padding space is skipped
                            // and a backslash escape becomes its control character; odd positions
                            // are copied. The four characters space, 'A', backslash, 't' become
                            // 'A' followed by a tab.
                            for (int i = app.pstart; i < app.pend; i++)
                            {
                                if (i % 2 == 1)
                                    strBuff.append(keyStr.charAt(j)); // Direct copy
                                else
                                {
                                    char c1 = keyStr.charAt(j);

                                    // See if we're dealing with an escape sequence

                                    if (c1 == '\\')
                                    {
                                        // The escape's index in escapeStrs divided by two gives
                                        // its character in escapeChars; j and i then skip the
                                        // second character of the pair.
                                        strBuff.append (
                                            app.escapeChars.charAt (
                                        app.escapeStrs.indexOf(keyStr.substring (j, j + 2)) / 2));
                                        j++;
                                        i++;
                                    }
                                }
                                j++;
                            }

                            keyStr = strBuff.toString();
                        }

                        // Set up our pointers to the appropriate text field
                        // but don't assume they have the cursor.

                        if (m_f == m_cp.text)
                        {
                            StringBuffer strBuff = new StringBuffer("");

                            // hexStr holds two digits per character, and a character outside the
                            // active table shows up in it as "-1".
                            hexStr = app.getHexStr (keyStr, strBuff, m_cp.b_ascii);

                            if  (hexStr.indexOf ("-1") < 0 && keyStr.indexOf('°') < 0)   // Skip characters without a code
                            {
                                int        curpos = offset;

                                // Align to the start of the byte

                                if (curpos % 2 == 1)
                                    curpos -= 1;

                                // Inserts at the byte under the caret: with hCurpos 10 and caret
                                // 7, curpos is 6 and the digits go in at index 26.
                                app.hexData.insert (curpos + app.hCurpos * 2, hexStr);

                                // The caret lands after the new digits, and past hWidthx the view
                                // scrolls by the overflow in bytes. Caret 82 plus one character
                                // gives 84, so hCurpos rises by 1 and the caret goes to 82.
                                offset = curpos + hexStr.length() + curpos % 2;
                                if (offset > app.hWidthx)
                                {
                                    app.hCurpos += (offset - app.hWidthx) / 2;
                                    offset = app.hWidthx;
                                    noSlider = true;
                                }
                            } else {
                                app.setStatus ("Invalid character entered.");
                            }

                            // Reset before setCurHexText so its setText calls edit the rows
                            // plainly.
                            app.lastEvent = -1;

                            app.setCurHexText();    // Read entirety from the corrected hexData

                            // Both carets take the same value, since positions match across the
                            // two rows.
                            app.hexText.setCaretPosition (offset);
                            app.text.setCaretPosition (offset);

                            app.hexText.setScrollOffset (app.text.getScrollOffset());

                            app.updateOffset(noSlider, false);

                        }
                        else if (m_f == m_cp.hexText)
                        {
                            // Now add the key if validity check passes
                            char c1 = 0;

                            // Hex row: only 0 to 9 and a to f, in either case, are accepted; any
                            // other character rejects the whole string.
                            int nKeyLen = keyStr.length();
                            for (int i = 0; i < nKeyLen; i++)
                            {
                                c1 = Character.toLowerCase (keyStr.charAt(i));

                                /*
                                 * Start out with a cheap & easy validity
                                 * check.
                                 */

                                if ((c1 < '0' || c1 > '9') &&
                                    (c1 < 'a' || c1 > 'f'))
                                {
                                    app.setStatus("Invalid hex character " + keyStr.charAt(i) + " entered.");
                                    return;
                                }
                            }

                            app.lastEvent = -1;

                            int n = offset + app.hCurpos * 2;
                            // Digits go in upper case at the hexData position matching the caret,
                            // without byte alignment, so one typed digit shifts every later digit
                            // by half a byte.
                            app.hexData.insert (n, keyStr.toUpperCase());

                            offset += keyStr.length();
                            // The hex row's threshold is hWidthx + 1: caret 83 plus one digit
                            // gives 84, so hCurpos rises by (84 - 82) / 2 = 1 and the caret goes
                            // to 82.
                            if (offset > app.hWidthx + 1)
                            {
                                app.hCurpos += (offset - app.hWidthx) / 2;
                                offset = app.hWidthx;
                                noSlider = true;
                            }

                            app.setCurHexText();    // Read entirety from the corrected hexData

                            app.hexText.setCaretPosition (offset);
                            n = offset;
                            // The text row may be one position shorter when the hex row ends in a
                            // lone digit.
                            if (n > app.text.getText().length())
                                n--;

                            app.text.setCaretPosition( n);

                            app.hexText.setScrollOffset (app.text.getScrollOffset());

                            app.updateOffset(noSlider, false);

                        }
                        else
                        {
                            super.insertString(offset, keyStr, a);   // Update
                        }

                        app.setStatus ("");
                    }
                    else if (app.lastEvent != 2)
                    {
                        // Outside key presses and pastes, inserts are applied plainly, except
                        // during lastEvent 2, when they are dropped.
                        super.insertString(offset, keyStr, a);
                    }
                    // Every insert that completes leaves lastEvent at -1.
                    app.lastEvent = -1;
                } catch (Throwable t) {
                    app.setStatus ("Out of memory");
                    app.b_fatalError = true;
                }
            } // InsertString
        }  //myDocument

        private kxyhexed cp;

        public myTextField( kxyhexed app, int columns , kxyhexed cp )
        {
            // super(columns) calls createDefaultModel before app and cp are assigned, so the
            // document is created with a null cp and receives it through setcp below. The document
            // reads owner.app only when an edit happens, by which time it is set.
            super( columns );
            this.app = app;
            this.cp = cp;
            ((myDocument)getDocument()).setcp (cp);

        } // myTextField contructor

        protected Document createDefaultModel()
        {
            // Each myTextField gets its own myDocument, with this field as both owner and m_f.
            return new myDocument (this, cp, this);
        }

        /**
         * Set once in the constructor; the document reaches the applet's shared state through it.
         */
        private final kxyhexed app;


        /**
         * Widens any selection, in either row, to whole bytes, then records the bounds and
         * selected text for a later paste. A selection from 3 to 8 becomes 2 to 8: the start moves
         * back one and the length 5 grows to 6.
         */
        private void normalizeSel()
        {
            /*
             * Normalize the selection to whole bytes
             */
            app.pstart = getSelectionStart();
            app.pend = getSelectionEnd();
            int len = app.pend - app.pstart;

            if (app.pstart % 2 == 1)
            {
                app.pstart--;
                len++;
            }

            if (len % 2 == 1)
                len++;

            if (app.pstart + len > getText().length())
                len = getText().length() - app.pstart;

            app.pend = app.pstart + len;

            setSelectionStart (app.pstart);
            setSelectionEnd (app.pend);
            app.pastetxt = getSelectedText ();
        }

        public void cut()
        {
            normalizeSel();

            app.pastesrc = this;  // Remember where the clipboard data came from
            // lastEvent 2 makes the removal done by super.cut delete the bytes from hexData and
            // rebuild the rows.
            app.lastEvent = 2;

            super.cut();
            app.setStatus (app.pend - app.pstart + " hex digits cut to clipboard");
        }

        public void copy()
        {
            normalizeSel();
            app.setStatus (app.pend - app.pstart + " hex digits copied to clipboard");

            app.pastesrc = this;  // Remember where the clipboard data came from
            // Copy leaves the row unchanged; lastEvent 1 is the same state as a key press.
            app.lastEvent = 1;

            super.copy();
        }

        public void paste()
        {
            if (getSelectionStart() != getSelectionEnd())
            {
                // Remove the selected area, leaving the caret at its start, so the paste goes there
                int start = getSelectionStart();

                // Setting the caret at the end and then moving it to the start keeps the same
                // selection, with the caret at its start.
                setCaretPosition (getSelectionEnd());
                moveCaretPosition (start);
                app.lastEvent = 2;    // Will shift data left and reposition cursor
                replaceSelection ("");
            }

            // lastEvent 4 makes insertString mirror the clipboard text. When that text came
            // unchanged from this applet's text row, insertString also turns its escapes back into
            // characters.
            app.lastEvent = 4;    // Inserted by insertString
            super.paste();
            // The count comes from the bounds of the last cut or copy, not from the pasted text.
            app.setStatus (app.pend - app.pstart + " hex digits pasted from clipboard");
        }

    } // myTextField

    private JSObject documentWindow;              // Reference object to the browser window

    private JButton button = new JButton ("Return result to form");
    /**
     * Initialized after sliderMax, so it starts with the range 0 to 100; updateOffset resets the
     * maximum once data is loaded.
     */
    private JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, sliderMax, 0);

    /*****************************************************************************************
     *
     * End of class
     *
     *****************************************************************************************/

} // end of kxyhexed class
