/*
 * Drives the title menu and its screens, and checks what the game saves to its record store. The
 * selected item is read from the count of the canvas's ml field, screen changes are awaited with
 * Phone.waitFor, and saved settings are read back from the first byte of record 1 in TennisData4.
 * TennisCanvas.soundon is static, so within one JVM its value carries over from one MIDlet to the
 * next. Tests that depend on it set it first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuTest {

    @Before
    public void start() {
        Phone.start();
    }

    private static int item() {
        return Phone.field("ml", TextLines.class).count;
    }

    private static int flags() throws Exception {
        // With false the store is not created, and a missing store throws
        // RecordStoreNotFoundException. Bit 2 of this byte follows the sound-effect toggle.
        RecordStore store = RecordStore.openRecordStore("TennisData4", false);
        return store.getRecord(1)[0];
    }

    @Test
    public void leftAndRightStepThroughTheFourItemsWrappingRound() {
        // LEFT from the first item wraps to the last, index 3, which is "about".
        Phone.press(Phone.LEFT);
        assertEquals(3, item());
        assertTrue(Phone.screen().contains("关于"));
        // RIGHT from the last item wraps back to 0.
        Phone.press(Phone.RIGHT);
        assertEquals(0, item());
        // 54 and 52 are KEY_NUM6 and KEY_NUM4, which step like RIGHT and LEFT: 0 to 1, then 1 to 0
        // to 3.
        Phone.press(54);
        assertEquals(1, item());
        Phone.press(52);
        Phone.press(52);
        assertEquals(3, item());
    }

    @Test
    public void helpAndAboutScrollWithinTheirBoundsAndGoBack() {
        // Item 1 is help, shown on screen 3.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(3);
        assertTrue(Phone.screen().contains("【帮助】"));
        // UP at the top leaves the offset at 0, and each DOWN moves it by 15.
        Phone.press(Phone.UP);
        assertEquals(0, (int) Phone.field("help", Integer.class));
        Phone.press(Phone.DOWN);
        assertEquals(-15, (int) Phone.field("help", Integer.class));
        // -630 is the lowest help offset. DOWN there stays put, and UP moves back 15 to -615.
        Phone.set("help", -630);
        Phone.press(Phone.DOWN);
        assertEquals(-630, (int) Phone.field("help", Integer.class));
        Phone.press(Phone.UP);
        assertEquals(-615, (int) Phone.field("help", Integer.class));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(1);

        // The menu keeps item 1 after going back, so two RIGHTs reach item 3, "about".
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(3);
        assertTrue(Phone.screen().contains("示例索尼克-网球"));
        // The about page stops at -360 and scrolls by the same 15.
        Phone.set("offset", -360);
        Phone.press(Phone.DOWN);
        assertEquals(-360, (int) Phone.field("offset", Integer.class));
        Phone.press(Phone.UP);
        assertEquals(-345, (int) Phone.field("offset", Integer.class));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(1);
    }

    @Test
    public void musicSettingFlipsConfirmsAndGoesBack() {
        // Item 2 is the music setting on screen 4. It shows "on", and RIGHT turns it to "off".
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        assertTrue(Phone.screen().contains("开"));
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.screen().contains("关"));
        // KEY_NUM5 confirms the choice and returns to the menu, which clears the static soundon.
        Phone.press(53);
        Phone.waitFor(1);
        assertFalse(TennisCanvas.soundon);

        // Item 2 is still selected, so FIRE reopens the setting, and LEFT turns music back on.
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        Phone.press(Phone.LEFT);
        Phone.press(53);
        Phone.waitFor(1);
        assertTrue(TennisCanvas.soundon);

        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        // Right soft leaves the setting without confirming.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(1);
    }

    @Test
    public void starFlipsSoundEffectsAndTheChoiceIsSavedAndReadBack() throws Exception {
        // STAR flips sound effects straight from the menu and saves at once, clearing bit 2 of the
        // flag byte.
        Phone.press(Phone.STAR);
        assertTrue(Phone.screen().contains("  SE OFF"));
        assertEquals(0, flags() & 2);
        // A new canvas on the same MIDlet has se_on false right after construction, so the saved
        // choice is read back.
        TennisCanvas next = new TennisCanvas((tennis) MIDletBridge.getCurrentMIDlet());
        assertFalse(Phone.field(next, "se_on", Boolean.class));

        Phone.ticks(7);
        Phone.press(Phone.STAR);
        assertTrue(Phone.screen().contains("  SE ON"));
        assertEquals(2, flags() & 2);
    }

    @Test
    public void leftSoftOnTheExitPageOpensThePortalAndEndsTheMidlet() {
        // The portal request is checked through the text of emulator messages, which this listener
        // collects.
        final List<String> messages = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Phone.press(Phone.RIGHT_SOFT);
        // Right soft opens the exit page. Its left soft ("enter") requests the portal and ends the
        // MIDlet.
        assertTrue(Phone.screen().contains("进入"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.sleep(200);
        assertTrue(messages.toString(), messages.toString().contains("http://wap.portal.example/"));
        // A different current MIDlet shows that this one has ended.
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void hostPauseSavesRecordsStopsMusicAndResumeShowsThePauseOverlay() throws Exception {
        // soundon may have been left false by another test, so it is set first.
        TennisCanvas.soundon = true;
        Phone.startMatch();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(1);
        // The first match passed the dialog and has no music, so a second one is started to get a
        // player.
        Phone.startMatch();
        assertNotNull(Phone.field("player", Player.class));
        // With the store deleted, the flags() read below only passes if pauseApp writes the record
        // again.
        RecordStore.deleteRecordStore("TennisData4");

        // A host pause stops music and drops the player. It also saves a flag byte of 3: bit 2 for
        // sound effects plus bit 1.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull(Phone.field("player", Player.class));
        assertEquals(3, flags());
        // After startApp, the match comes back paused with the resume text for left soft.
        MIDletBridge.getMIDletAccess().startApp();
        Phone.ticks(2);
        assertTrue(Phone.field("pause", Boolean.class));
        assertTrue(Phone.screen().contains("左软键：继续"));
    }

    @Test
    public void aMatchStartedAfterTheDialogPlaysItsMusicUnlessMusicIsOff() {
        TennisCanvas.soundon = true;
        Phone.startMatch();
        // A match reached through the dialog starts no player.
        assertNull(Phone.field("player", Player.class));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(1);
        // dialog_done is now set, so startMatch presses nothing, and this match plays song 2.
        Phone.startMatch();
        Player player = Phone.field("player", Player.class);
        assertEquals(Player.STARTED, player.getState());
        assertEquals(2, (int) Phone.field("song_id", Integer.class));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(1);
        // With soundon false, no player is made.
        TennisCanvas.soundon = false;
        Phone.startMatch();
        assertNull(Phone.field("player", Player.class));
    }
}
