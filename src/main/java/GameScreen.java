import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Loading screen shown while the MIDlet starts: black, with the loading text.
 */
final class GameScreen extends Canvas {

    public GameScreen() {
        setFullScreenMode(true);
    }

    /**
     * Paints the screen at once, before startApp moves on.
     */
    public void load() {
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.drawString("载入中……", getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
    }
}
