/*
 * Supplies the base for full-screen canvases: the constructor keeps the MIDlet and turns on
 * full-screen mode, shutdown ends the MIDlet through that kept reference, and drawMessage splits a
 * comma-separated string into centred lines that step down by the current font height.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas tied to its MIDlet. The game draws its own soft-key labels, so the whole
 * screen is its own.
 */
abstract class BaseCanvas extends Canvas {
    protected MIDlet midlet;

    protected BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /**
     * Ends the MIDlet.
     */
    public void shutdown() {
        midlet.notifyDestroyed();
    }

    /**
     * Draws a message centred on the 120-px play area, one line for each comma-separated part.
     */
    public static void drawMessage(Graphics g, String message) {
        int y = 20;
        int start = 0;
        while (start < message.length()) {
            int end = message.indexOf(',', start);
            if (end < 0) {
                end = message.length();
            }
            g.drawString(message.substring(start, end), 60, y, Graphics.TOP | Graphics.HCENTER);
            y += g.getFont().getHeight();
            // Skips past the comma. A trailing comma ends the loop because start then equals the
            // length, and two commas in a row draw an empty line.
            start = end + 1;
        }
    }
}
