/*
 * Checks that the MIDlet starts into the title menu showing money $ 0, and that right soft on the
 * exit page ends it.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Before
    public void start() {
        Phone.start();
    }

    @Test
    public void startsAndReachesTheMenu() {
        List<String> menu = Phone.screen();
        assertTrue(menu.toString(), menu.contains("开始游戏"));
        assertTrue(menu.toString(), menu.contains("$ 0"));
    }

    @Test
    public void rightSoftOpensTheExitPageAndRightSoftThereEndsTheMidlet() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.screen().contains("更多精彩游戏"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(midlet instanceof tennis);
        // A new current MIDlet shows that the tennis MIDlet has ended.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
