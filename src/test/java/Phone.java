/*
 * Runs the tennis MIDlet in the headless emulator and lets tests act on it as a phone would. Keys
 * go straight to the canvas tennis.game. Waits poll the canvas's private fields through
 * reflection: state[0] for the screen, state[3] for the match phase and key[2] for the tick count.
 * Writes that must land between ticks go through hold, which locks the canvas. screen() paints the
 * canvas into a recording Graphics so that tests can check its text, boxes and images.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet as the emulator does, with no window, and drives its canvas with the
 * phone's key codes.
 */
final class Phone {
    /**
     * The negative codes are the device's codes for the arrows, centre and soft keys. STAR is
     * Canvas.KEY_STAR (42), and tests pass KEY_NUM digits such as 53 directly.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

    static void start() {
        System.setProperty("java.awt.headless", "true");
        // "--rms memory" keeps record stores in memory. "--appclassloader system" loads the MIDlet
        // with the tests' own class loader, so tennis.game and TennisCanvas statics here belong to
        // the running game.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "tennis"});
        waitFor(1);
    }

    /** Waits until the canvas shows screen: 0 loading, 1 menu, 2 match, 3 help/about, 4 music. */
    static void waitFor(int screen) {
        awaitState(0, screen, 15000);
        // One more tick makes sure the new screen has run before the caller acts.
        ticks(1);
    }

    /** From the menu: starts a match, passes the dialog if it shows, and waits for the first point. */
    static void startMatch() {
        press(FIRE);
        waitFor(2);
        // Presses at most four times: once for the confirm page and once for each control page. If
        // dialog_done is already set, it presses nothing.
        for (int page = 0; page < 4 && !field("dialog_done", Boolean.class); page++) {
            press(FIRE);
        }
        waitForPhase(0);
    }

    /** Waits until the match phase state[3] is phase: 0 play, 3 result, 5 out, 8 versus, 9 score. */
    static void waitForPhase(int phase) {
        awaitState(3, phase, 30000);
    }

    /** Waits up to ms milliseconds for state[index] to read value. */
    private static void awaitState(int index, int value, long ms) {
        // The state is checked before each sleep, so a value already reached returns at once.
        for (long end = System.currentTimeMillis() + ms; field("state", byte[].class)[index] != value; sleep(25)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state[" + index + "] never reached " + value);
            }
        }
    }

    /**
     * Runs change while the game loop waits for a paint that cannot start, so the loop sees the
     * change whole on its next tick.
     */
    static void hold(Runnable change) {
        synchronized (tennis.game) {
            // The 150 ms inside the lock gives the loop time to reach the paint it then waits on.
            sleep(150);
            change.run();
        }
    }

    /** Puts the live ball past the opponent's baseline (a point for the player) or the player's. */
    static void point(final boolean forPlayer) {
        hold(new Runnable() {
            public void run() {
                byte[] man = field("man", byte[].class);
                byte[] position = field("player_position", byte[].class);
                int[] accel = field("accel", int[].class);
                man[2] = man[3] = man[5] = man[6] = 0;
                // position[6] is a byte, so -20 and 100 fit. Shifted by 8 into accel[2], they give
                // -5120 and 25600.
                position[6] = (byte) (forPlayer ? -20 : 100);
                accel[0] = 0;
                accel[1] = -2560;
                accel[2] = position[6] << 8;
                accel[3] = accel[4] = accel[5] = 0;
            }
        });
        waitForPhase(9);
    }

    /** Presses and releases a key, each held across game ticks. */
    static void press(int keyCode) {
        // Two ticks with the key down let the loop see the press. Two after the release make a
        // following press count as new.
        tennis.game.keyPressed(keyCode);
        ticks(2);
        tennis.game.keyReleased(keyCode);
        ticks(2);
    }

    static void ticks(int n) {
        // Gives up without failing after 100 polls per tick, about 2 s each, so a stalled loop
        // cannot hang the test. Callers that need the tick check key[2] themselves.
        long end = field("key", long[].class)[2] + n;
        for (int i = 0; i < 100 * n && field("key", long[].class)[2] < end; i++) {
            sleep(20);
        }
    }

    /** Paints the canvas once and returns what it drew: its strings and its filled boxes. */
    static List<String> screen() {
        final List<String> drawn = new ArrayList<String>();
        tennis.game.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                drawn.add(s);
            }

            public void fillRect(int x, int y, int w, int h) {
                drawn.add("box " + x + "," + y + "," + w + "," + h);
            }

            public void drawImage(Image img, int x, int y, int anchor) {
                // indexOf gives -1 for an image not in images, which is recorded as "img -1".
                drawn.add("img " + Arrays.asList(field("images", Image[].class)).indexOf(img));
            }

            // Colours, lines, outlines, clips, fonts and rounded boxes are accepted but not
            // recorded.
            public void setColor(int rgb) {
            }

            public void setColor(int r, int g, int b) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void clipRect(int x, int y, int w, int h) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public void setFont(Font font) {
            }

            public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
            }
        });
        return drawn;
    }

    static <T> T field(String name, Class<T> type) {
        return field(tennis.game, name, type);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(TennisCanvas canvas, String name, Class<T> type) {
        try {
            // Field.get boxes primitive fields, so Boolean.class and Integer.class work for
            // boolean and int fields. Arrays come back as the game's own, not copies.
            return (T) declared(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(final String name, final Object value) {
        hold(new Runnable() {
            public void run() {
                try {
                    // Field.set unboxes the value, so set("help", -630) writes an int field.
                    declared(name).set(tennis.game, value);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    private static Field declared(String name) {
        try {
            // Finds only fields declared on TennisCanvas itself, private ones included.
            Field f = TennisCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
