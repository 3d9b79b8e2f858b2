/*
 * Plays matches in the running game and checks the scoring, the score panel it paints and the
 * pause keys. Each test starts a fresh MIDlet through Phone.start, then either presses keys or
 * writes game arrays under Phone.hold so that a point ends in a known way. The byte array data
 * holds the score. Indexes 0 and 1 are the player's and the opponent's points, from 0 to 4, and
 * index 2 counts the player's games. Index 4 reads 1 once the player has taken a game. Between
 * steps the tests wait on the match phase, because each point passes through its phases on game
 * ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MatchTest {

    @Before
    public void start() {
        Phone.start();
    }

    /**
     * Returns the game's own array, not a copy, so the writes in score() change the live score.
     */
    private static byte[] data() {
        return Phone.field("data", byte[].class);
    }

    private static void score(final int player, final int opponent) {
        // Both writes happen under Phone.hold, so the loop reads the two sides' points together.
        Phone.hold(new Runnable() {
            public void run() {
                data()[0] = (byte) player;
                data()[1] = (byte) opponent;
            }
        });
    }

    /** Takes two games in a row for one side, each from 40-0, up to the match result. */
    private static void winTwoGames(boolean player) {
        for (int game = 0; game < 2; game++) {
            // 40-0 is index 3 against 0, so one more point wins the game.
            score(player ? 3 : 0, player ? 0 : 3);
            Phone.point(player);
            // After the first game, play resumes (phase 0). The second game ends the two-game
            // stage, so that wait is for the result phase 3.
            Phone.waitForPhase(game == 0 ? 0 : 3);
        }
    }

    @Test
    public void dialogPagesBackToTheMenuThenConfirmedThroughToPlay() {
        // FIRE on the first menu item opens the match screen. Its first page asks "start the
        // match?" and offers OK and back.
        Phone.press(Phone.FIRE);
        Phone.waitFor(2);
        List<String> page = Phone.screen();
        assertTrue(page.toString(), page.contains("开始比赛吗？") && page.contains("确定") && page.contains("返回"));
        // Right soft takes the back choice and returns to the menu, screen 1.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(1);

        Phone.press(Phone.FIRE);
        Phone.waitFor(2);
        // The second FIRE confirms. The pages after it explain the controls and no longer offer
        // back.
        Phone.press(Phone.FIRE);
        page = Phone.screen();
        assertTrue(page.toString(), page.contains("<发球>") && !page.contains("返回"));
        // 53 is KEY_NUM5. Like LEFT_SOFT and FIRE below, it turns the page.
        Phone.press(53);
        assertTrue(Phone.screen().contains("<普通回球>"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.screen().contains("<扣杀/高吊>"));
        // FIRE on the last page ends the dialog and sets dialog_done, the flag that
        // Phone.startMatch checks.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.field("dialog_done", Boolean.class));
        assertTrue(Phone.screen().contains("标题"));
    }

    @Test
    public void aServedPointChangesTheScoreAndDrawsTheScorePanel() {
        Phone.startMatch();
        Phone.press(Phone.FIRE);
        Phone.waitForPhase(9);
        // Only the sum is fixed, because the served rally may go either way. The two dot checks
        // below follow whichever side scored.
        assertEquals(1, data()[0] + data()[1]);
        List<String> panel = Phone.screen();
        // This box is drawn whoever scored.
        assertTrue(panel.contains("box 4,7,113,41"));
        // "15" shows a dot at the foot of the 1 that "0" lacks; the separator sits between.
        assertEquals(data()[0] == 1, panel.contains("box 24,35,3,3"));
        assertEquals(data()[1] == 1, panel.contains("box 84,35,3,3"));
        assertTrue(panel.contains("box 56,23,3,3"));
    }

    @Test
    public void deuceAdvantageAndBackToDeuce() {
        Phone.startMatch();
        // From 40-40, a point for the player gives index 4 (advantage) and does not end the game,
        // so data[4] stays 0.
        score(3, 3);
        Phone.point(true);
        assertEquals(4, data()[0]);
        assertEquals(0, data()[4]);
        // A and D for the player, 4 and 0 for the opponent.
        List<String> panel = Phone.screen();
        assertTrue(panel.contains("box 12,23,3,3") && panel.contains("box 32,15,3,3") && panel.contains("box 80,15,3,3"));
        // The next point can only be forced once play has resumed.
        Phone.waitForPhase(0);
        Phone.point(false);
        // The opponent's point takes both sides back to 3 rather than raising the opponent to 4.
        assertEquals(3, data()[0]);
        assertEquals(3, data()[1]);
        assertTrue(Phone.screen().contains("img 66"));
    }

    @Test
    public void aGameIsWonAtFourAgainstFewerThanThree() {
        Phone.startMatch();
        // 0-2 plus a point for the opponent makes 0-3. Three points do not take a game.
        score(0, 2);
        Phone.point(false);
        assertEquals(0, data()[4]);
        Phone.waitForPhase(0);
        // At 3-2 the player's point makes 4 against 2, which wins the game and shows image 63.
        score(3, 2);
        Phone.point(true);
        assertEquals(1, data()[4]);
        assertTrue(Phone.screen().contains("img 63"));
        // Once play resumes, the player's games have risen to 1 and both point counts are back to
        // 0.
        Phone.waitForPhase(0);
        assertEquals(1, data()[2]);
        assertEquals(0, data()[0] + data()[1]);
    }

    @Test
    public void twoGamesWinAStageThenALostMatchPaysItsPrize() throws Exception {
        Phone.startMatch();
        winTwoGames(true);
        assertTrue(Phone.screen().contains("img 61"));
        // The versus phase 8 follows the stage result, and by then se[0] has moved on to 1.
        Phone.waitForPhase(8);
        assertEquals(1, Phone.field("se", byte[].class)[0]);
        List<String> versus = Phone.screen();
        assertTrue(versus.contains("img 59") && versus.contains("img 47"));

        Phone.waitForPhase(0);
        // The opponent then takes two games. That ends the match as a loss (image 62) and returns
        // to the menu.
        winTwoGames(false);
        assertTrue(Phone.screen().contains("img 62"));
        Phone.waitFor(1);
        // The money from the match shows on the menu even though the match was lost.
        assertTrue(Phone.screen().contains("$ 10000"));
        RecordStore store = RecordStore.openRecordStore("TennisData4", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Skips the flag byte that MenuTest.flags reads. The int after it reads 1.
        record.read();
        assertEquals(1, record.readInt());
    }

    @Test
    public void aBallOutOnItsFirstBounceIsThePointOfTheOtherSide() {
        Phone.startMatch();
        Phone.hold(new Runnable() {
            public void run() {
                byte[] man = Phone.field("man", byte[].class);
                int[] accel = Phone.field("accel", int[].class);
                // These four are zeroed just as in Phone.point.
                man[2] = man[3] = man[5] = man[6] = 0;
                // The player's shot lands wide of the opponent's court.
                accel[0] = 40 << 8;
                // The values use the same shift by 8 as Phone.point: 40 << 8 is 10240 and 20 << 8
                // is 5120.
                accel[1] = -256;
                accel[2] = 20 << 8;
                accel[3] = 0;
                accel[4] = 512;
                accel[5] = -1024;
            }
        });
        // Phase 5 is the out call, with image 65. The point then goes to the opponent in phase 9.
        Phone.waitForPhase(5);
        assertTrue(Phone.screen().contains("img 65"));
        Phone.waitForPhase(9);
        assertEquals(0, data()[0]);
        assertEquals(1, data()[1]);
    }

    @Test
    public void leftSoftPausesAndResumesRightSoftGoesBackToTheTitle() {
        Phone.startMatch();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.field("pause", Boolean.class));
        assertTrue(Phone.screen().contains("左软键：继续"));
        // key[2] counts game ticks. It still rises while paused, so the loop keeps running.
        long ticks = Phone.field("key", long[].class)[2];
        // clone() is needed because field() returns the live array, and without it the later check
        // would compare the array with itself.
        int[] ball = Phone.field("accel", int[].class).clone();
        Phone.ticks(3);
        assertTrue(Phone.field("key", long[].class)[2] > ticks);
        // accel[1] has not changed over three ticks, so the pause freezes the ball.
        assertEquals(ball[1], Phone.field("accel", int[].class)[1]);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(Phone.field("pause", Boolean.class));
        assertFalse(Phone.screen().contains("左软键：继续"));

        // Right soft during a match goes back to the title menu, screen 1.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(1);
        assertTrue(Phone.screen().contains("开始游戏"));
    }
}
